/*
 * Probes a single ip and port for the desktop service on its own thread. It opens a TLS client
 * socket using certificate material from raw resources, then lets a
 * ConnectionBiDirectionalWifiReader wait for the first JSON message. A message containing
 * "requestAuth" is answered with a discovery message and reported through onScanSuccess. Any other
 * message, a lost connection, or an exception during setup is reported through onScanFailed. Each
 * of these outcomes calls kill(), which closes the socket and writer, stops the reader and ends
 * run()'s wait loop.
 */
package rils.apps.touchportal.connection

import android.content.Context
import android.os.Build

import java.io.InputStream
import java.io.PrintWriter
import java.net.InetAddress
import java.net.SocketTimeoutException

import javax.net.ssl.SSLSocket

import org.json.JSONObject

import rils.apps.touchportal.R
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.base.Logger

class ConnectionScanning(val ip: String, val port: Int, val context: Context, val listener: Listener)
    : Thread() {

    /**
     * The socket, writer and reader are created in connect() and released and set to null by
     * kill().
     */
    var socket: SSLSocket? = null
    var writer: PrintWriter? = null
    var reader: ConnectionBiDirectionalWifiReader? = null
    val TAG = "Scanning"

    val discoverMessage = JSONObject()
    val closeMessage = JSONObject()
    @Volatile var isRunning = false

    init {
        discoverMessage.put("type", "discovery")

        closeMessage.put("type", "close")

        // Set before the thread starts, so run()'s wait loop keeps the thread alive until kill()
        // clears it.
        this.isRunning = true
    }

    override fun run() {

        // connect() returns once the reader thread has started; the answer arrives on the reader's
        // thread, so this loop only polls every 100 ms until kill().
        this.connect()

        while(isRunning) {
            sleep(100)
        }
    }

    fun connect() {
        sleep(1)
        Logger.log(TAG, "Scanning for Touch Portal on $ip on port $port...")

        try {
            val keyStoreInput: InputStream
            val caInput: InputStream
            // Devices at JELLY_BEAN_MR1 or newer load one key store and CA resource pair, older
            // devices the _v1 variants.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                keyStoreInput = this.context.resources.openRawResource(R.raw.test_image2_good)
            } else {
                keyStoreInput = this.context.resources.openRawResource(R.raw.test_image2_good_v1)
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                caInput = this.context.resources.openRawResource(R.raw.test_image_bad)
            } else {
                caInput = this.context.resources.openRawResource(R.raw.test_image_bad_v1)
            }

            // A socket is attempted only when getTheThing() returns a value; that value is passed
            // to getSocketWithCert together with both resource streams.
            val theThing = ToolUtil.getTheThing()
            if(theThing != null) {
                this.socket = SecureSocketApi.getSocketWithCert(InetAddress.getByName(ip), port, keyStoreInput, caInput, theThing, 2000)
                if(this.socket != null) {
                    // A zero read timeout lets reads block indefinitely, so the reader waits
                    // however long the desktop takes to reply.
                    this.socket!!.soTimeout = 0
                    this.socket!!.useClientMode = true

                    this.writer = PrintWriter(this.socket!!.getOutputStream())
                    val inputStream = this.socket!!.getInputStream()
                    val myCallback = object : ConnectionInComingMessagesListener {
                        override fun onMessage(msg: String) {
                            // The first message decides the outcome: one containing requestAuth
                            // marks the host as found, and the discovery reply is sent before the
                            // scan is torn down.
                            if(msg.contains("requestAuth")){
                                if(this@ConnectionScanning.writer != null) {
                                    // flush() pushes the line out at once instead of leaving it in
                                    // the PrintWriter's buffer.
                                    this@ConnectionScanning.writer!!.println(discoverMessage.toString())
                                    this@ConnectionScanning.writer!!.flush()
                                }
                                Logger.log(TAG, "Discovered: $msg ($ip)")
                                this@ConnectionScanning.listener.onScanSuccess(ip)
                                // kill() runs here on the reader's thread, which then returns from
                                // onMessage and finds its own flags cleared, so its loops end.
                                this@ConnectionScanning.kill()
                            } else {
                                Logger.log(TAG, "Unknown response to discovery: $msg ($ip)")
                                this@ConnectionScanning.listener.onScanFailed(ip)
                                this@ConnectionScanning.kill()
                            }
                        }

                        // Any loss code, whatever its value, counts as a failed scan for this
                        // address.
                        override fun onConnectionLost(code: Int) {
                            Logger.log(TAG, "Connection failed ($code): ($ip)")
                            this@ConnectionScanning.listener.onScanFailed(ip)
                            this@ConnectionScanning.kill()
                        }

                    }
                    this@ConnectionScanning.reader = ConnectionBiDirectionalWifiReader(inputStream, myCallback)
                    this@ConnectionScanning.reader!!.start()

                }
            }

        } catch (e: SocketTimeoutException) {
            // Timeouts and any other setup failure, such as resource or socket errors, are
            // reported the same way and end the thread.
            listener.onScanFailed(ip)
            this@ConnectionScanning.kill()
        } catch (e: Exception) {
            listener.onScanFailed(ip)
            this@ConnectionScanning.kill()
        }
    }

    interface Listener {
        fun onScanSuccess(ip: String)
        fun onScanFailed(ip: String)
    }

    /**
     * Each resource is closed only if present and then set to null, so a repeated call only clears
     * isRunning again.
     */
    fun kill() {
        if(this.socket != null) {
            this.socket!!.close()
        }
        this.socket = null

        if(this.writer != null) {
            this.writer!!.close()
        }
        this.writer = null

        if(this.reader != null) {
            this.reader!!.kill()
        }
        this.reader = null

        this.isRunning = false
    }
}
