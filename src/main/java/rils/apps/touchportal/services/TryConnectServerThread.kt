/*
 * Probes one address and port for the desktop server. It connects with a 500 ms timeout, sends
 * "pingtp", waits one second and reads whatever has arrived. It then reports a single companion
 * code through Listener.onResult. A reply containing "pongtp" gives RESULT_FOUND_SERVER, any other
 * reply or none gives RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL, and connection failures give
 * RESULT_NOT_FOUND or RESULT_ERROR_OCCURED.
 */
package rils.apps.touchportal.services

import java.io.BufferedInputStream
import java.io.IOException
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException

import rils.apps.touchportal.base.Logger

class TryConnectServerThread(private val ipAddress: String, private val port: Int, private val listener: Listener) : Thread() {

    companion object {
        const val RESULT_FOUND_SERVER = 1
        const val RESULT_NOT_FOUND = 2
        const val RESULT_ERROR_OCCURED = 3
        const val RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL = 4
    }

    override fun run() {
        super.run()

        val socket = Socket()
        try {
            // An out-of-range port returns without any listener call; the finally block still
            // closes the socket.
            if (port < 1 || port > 65535)
                return

            val socketAddress: SocketAddress = InetSocketAddress(ipAddress, port)
            // A refused or unreachable host throws a SocketException subclass, which is reported
            // as RESULT_NOT_FOUND.
            socket.connect(socketAddress, 500)

            val printWriter = PrintWriter(socket.getOutputStream())
            printWriter.println("pingtp")
            printWriter.flush()

            try {
                // A reply arriving after this fixed one-second wait is not read.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            val inputStream = BufferedInputStream(socket.getInputStream())

            var inputText = ""
            while (inputStream.available() > 0) {
                // Reads in chunks of at most 1024 bytes until nothing more is available.
                var bytes: ByteArray = if (inputStream.available() < 1024) {
                    ByteArray(inputStream.available())
                } else {
                    ByteArray(1024)
                }
                inputStream.read(bytes, 0, bytes.size)
                inputText += String(bytes, Charsets.UTF_8)
            }

            socket.close()

            if (!inputText.contains("pongtp")){
                listener.onResult(RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL)
                return
            }
        } catch (e: SocketException){
            Logger.log("Scanning", "Failed (1) ($ipAddress) because: ${e.message}")
            listener.onResult(RESULT_NOT_FOUND)
            return
        } catch (e: SocketTimeoutException){
            Logger.log("Scanning", "Failed (2) ($ipAddress) because: ${e.message}")
            listener.onResult(RESULT_NOT_FOUND)
            return
        } catch (e: IOException){
            Logger.log("Scanning", "Failed (3) ($ipAddress) because: ${e.message}")
            listener.onResult(RESULT_ERROR_OCCURED)
            return
        } catch (e: Exception){
            Logger.log("Scanning", "Failed (4) ($ipAddress) because: ${e.message}")
            listener.onResult(RESULT_ERROR_OCCURED)
            return
        } finally {
            socket.close()
        }

        // Only reached without an exception and with "pongtp" in the reply.
        listener.onResult(RESULT_FOUND_SERVER)

    }

    interface Listener {
        fun onResult(resultCode: Int)
    }
}
