package rils.apps.touchportal.connection

/**
 * Connection lifecycle states. The comments say what each state waits for.
 */
enum class ConnectionState {
    STATE_NOT_CONNECTED,                        // Nothing active, waiting for user input
    STATE_AUTHENTICATING,                       // Attempting to connect and auth with Desktop, waiting for response
    STATE_CONNECTED,                            // Connection established
    STATE_NOT_CONNECTED_WAIT_FOR_USER_INPUT

}
