/*
 * Nine named connection outcomes; each value carries only its name and ordinal.
 */
package rils.apps.touchportal.connection

enum class ConnectionError {
    NONE,
    TIMEOUT,
    HANDSHAKE_FAILURE,
    PINGPONG_TIMEOUT,
    CONNECTION_RESET,
    AUTH_REJECTED,
    MAIN_ALREADY_TAKEN,
    UNKNOWN_ERROR,
    WRONG_PORT
}
