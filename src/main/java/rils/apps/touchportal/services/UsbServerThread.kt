/*
 * Listens on the port given by Connection.getUsbConnectionPort and accepts desktop connections one
 * at a time. Each accepted socket gets a new IncomingUsbRequestThread, and the previous thread is
 * killed, so this server drives at most one connection. A missing or failing server socket is
 * rebuilt by recreate. kill clears the running flag first so that the resulting accept failure
 * ends the loop instead of rebuilding. sendMessage queues onto the current connection thread, or
 * reports code 1 to the listener when there is none.
 */
package rils.apps.touchportal.services

import android.content.Context

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.random.Random

import rils.apps.touchportal.Connection
import rils.apps.touchportal.CurrentState
import rils.apps.touchportal.base.Logger

class UsbServerThread(private val context: Context, private val listener: Listener?): Thread() {

    private val isRunning = AtomicBoolean(true)
    private var serverSocket: ServerSocket? = null
    private var communicationSocket: Socket? = null

    private var communicationThread: IncomingUsbRequestThread? = null
    /**
     * Counts EADDRINUSE failures in recreate; only the first four are logged.
     */
    private var countConnectionErrorAddressInUse = 0

    /**
     * Tags log lines so messages from separate server instances can be told apart.
     */
    private val uniqueId = Random.nextInt(1000000)

    /**
     * If binding fails here, serverSocket stays null and run goes to recreate.
     */
    init {
        try {
            Logger.log("USB", "($uniqueId) trying to connect to desktop on port ${Connection.getUsbConnectionPort(context)}")
            serverSocket = ServerSocket(Connection.getUsbConnectionPort(context))
        } catch (e: IOException){
            Logger.logError("USB", "($uniqueId) Could not create server socket for USB communication (1): ${e.message}")
        } catch (e: Exception){
            Logger.logError("USB", "($uniqueId) Could not create server socket for USB communication (2): ${e.message}")
        }
    }


    override fun run () {

        Logger.log("USB", "Recreating connection... ($uniqueId)")

        while (isRunning.get()) {
            try {
                if (serverSocket != null) {
                    // Blocks until a client connects or the socket is closed.
                    communicationSocket = serverSocket!!.accept()

                    // Kill the old connection before starting its replacement.
                    communicationThread?.let {
                        //killit!
                        communicationThread?.kill()
                    }

                    communicationSocket?.let {
                        communicationThread = IncomingUsbRequestThread(it, context, CurrentState.pageInfo)
                        communicationThread?.start()
                    }
                }

                // With no server socket, wait briefly and try to rebuild it.
                if (serverSocket == null){
                    sleep(300)
                    recreate()
                }
            } catch (e: SocketTimeoutException){
                Logger.logError("USB", "Server Socket ($uniqueId) time out: ${e.message}")
            } catch (e: SocketException){
                Logger.logError("USB", "Server Socket ($uniqueId) error (we will try to recreate the connection): ${e.message}")
                // kill() closes the socket to end accept; then nothing is recreated.
                if (isRunning.get()) recreate()
            } catch (e: IOException) {
                Logger.logError("USB", "Error to client from server ($uniqueId) socket: ${e.message}")

            } catch (e: InterruptedException) {
            } catch (e: Exception) {
                Logger.logError("USB", "Error ($uniqueId): ${e.message}")
            }
        }
        // Closes whatever sockets remain once the flag is cleared.
        kill()
    }

    /**
     * Closes the connection socket and kills its thread, then replaces the server socket,
     * rereading the port each time. The socket is created unbound so reuseAddress can be set
     * before bind, letting a recently closed port be bound again.
     */
    private fun recreate() {
        Logger.log("USB", "Recreating connection... ($uniqueId)")

        try {
            if (communicationSocket != null){
                communicationSocket!!.close()
            }
        } catch (e: Exception){
            Logger.log("USB", "Warning, communication socket cannot be closed: ${e.message}")
        }

        communicationSocket = null

        try {
            if (communicationThread != null){
                communicationThread!!.kill()
            }
        } catch (e: Exception){
            Logger.log("USB", "Warning, communication socket cannot be closed: ${e.message}")
        }
        communicationThread = null

        try {
            // Waits 1.5 s before and after closing the old server socket.
            Thread.sleep(1500)
            if (serverSocket!=null) serverSocket!!.close()
            val port = Connection.getUsbConnectionPort(context)
            Logger.log("USB", "Recreating connection using port $port")
            Thread.sleep(1500)

            serverSocket = ServerSocket()
            serverSocket!!.reuseAddress = true
            serverSocket!!.bind(InetSocketAddress(port))

            Logger.log("USB", "Recreating connection done")
        } catch (e: Exception){
            // If bind fails, serverSocket holds an unbound socket; its next accept throws a
            // SocketException, so run calls recreate again.
            if (e.message != null && e.message!!.contains("EADDRINUSE")){
                countConnectionErrorAddressInUse++
                if (countConnectionErrorAddressInUse < 5){
                    Logger.logError("USB", "Could not recreate sockets (1): ${e.message}")
                }
            } else {
                Logger.logError("USB", "Could not recreate sockets (2): ${e.message}")
            }

        }
    }

    /**
     * Closing communicationSocket makes the connection thread see a closed socket and kill itself
     * on its next pass.
     */
    fun kill () {
        Logger.log("USB", "Killing server socket ($uniqueId): ")
        isRunning.set(false)
        try {
            if (communicationSocket != null){
                communicationSocket!!.close()
            }
        } catch (e: IOException){}

        communicationSocket = null

        try {
            if (serverSocket != null){
                serverSocket!!.close()
            }
        } catch (e: Exception){}

        serverSocket = null
    }

    /**
     * Code 1 means no connection is active.
     */
    fun sendMessage(msg: String) {
        if (communicationSocket != null && communicationThread != null){
            communicationThread!!.addMessageToQueue(msg)
        } else {
            listener?.onSendMessageFail(msg, 1)
        }

    }

    interface Listener {
        fun onSendMessageFail(msg: String, code: Int)
    }
}
