/*
 * Reader callbacks: complete JSON lines arrive via onMessage, failures as loss codes.
 */
package rils.apps.touchportal.connection

interface ConnectionInComingMessagesListener {
    fun onConnectionLost(code: Int)
    fun onMessage(msg: String)
}
