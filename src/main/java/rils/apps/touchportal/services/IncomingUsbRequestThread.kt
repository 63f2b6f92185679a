/*
 * Serves one accepted desktop socket. Its loop gathers incoming bytes until they form a complete
 * message, answers pings, and hands each "key=value" line to Connection.handleRawResponse.
 * Outgoing text goes into a synchronized queue. addMessageToQueue fills the queue from any thread,
 * and trySendingFromQueue drains it on this thread after each loop pass, one line per message. A
 * request for the current page, built from pageInfo, is the first message queued. kill stops the
 * loop and closes the streams and socket; it runs when the socket is closed or on an IOException.
 */
package rils.apps.touchportal.services

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.net.Socket
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import rils.apps.touchportal.Api
import rils.apps.touchportal.Connection
import rils.apps.touchportal.PageInfo
import rils.apps.touchportal.R
import rils.apps.touchportal.SettingsUtil
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.connection.RequestRefreshPageModel

class IncomingUsbRequestThread(val incomingSocket: Socket, val ctx: Context, val pageInfo: PageInfo): Thread() {

    /**
     * Checked once per loop pass, so after kill the current read or sleep still finishes before
     * the loop ends.
     */
    var isRunning = true
    lateinit var inputStream: BufferedInputStream
    lateinit var outputStream: BufferedOutputStream

    /**
     * Synchronized because UsbServerThread.sendMessage adds to it from another thread while this
     * thread removes from it.
     */
    private val messages = Collections.synchronizedList(ArrayList<String>())

    val isSendingOut = AtomicBoolean(false)
    /**
     * Time the last keepalive was queued; see trySendingFromQueue.
     */
    var lastPing: Long = System.currentTimeMillis()

    override fun run() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(ctx)
        if (incomingSocket == null || incomingSocket.isClosed)
            return

        try {
            incomingSocket.tcpNoDelay = true
        } catch (e: Exception){
            //do nothing
        }

        try {
            val inputStr = incomingSocket.getInputStream()
            val outputStr = incomingSocket.getOutputStream()

            if (inputStr == null || outputStr == null){
                kill()
                return
            }

            inputStream = BufferedInputStream(inputStr)
            outputStream = BufferedOutputStream(outputStr)

            // Queued before the loop, so it goes out on the first pass's trySendingFromQueue.
            messages.add(Api.getRequestCurrentPageMessage(ctx, RequestRefreshPageModel(pageInfo, false)).toJsonString())
            Communicator.closeAllConnectionErrorAlertDialogs()

            while (isRunning){
                // Read from the InputStream
                if (incomingSocket.isClosed){
                    kill()
                    break
                }

                if (inputStream.available() > 0) {
                    var inputText = ""
                    val inputBytes = ByteArrayOutputStream()
                    var tries = 0
                    // Up to 8 rounds, each draining whatever has arrived and then testing whether
                    // the gathered text parses. For example, a JSON message split over two TCP
                    // chunks fails the test in round 1, sleeps 20 ms, and then parses in round 2.
                    while (tries < 8){
                        while (inputStream.available() > 0) {
                            val bytes = ByteArray(inputStream.available())
                            inputStream.read(bytes, 0, bytes.size)
                            try {
                                // Decoded whole, so a character split between reads stays whole.
                                inputBytes.write(bytes)
                                // inputText is rebuilt from all bytes so far, not only the latest
                                // chunk.
                                inputText = inputBytes.toString("UTF-8")
                            }catch (e: OutOfMemoryError){
                                //memory fail: the outer handler tells the user
                                throw e
                            }
                        }

                        // Counts rounds, including those that only waited for text shorter than 6
                        // characters.
                        tries++
                        if (inputText.length < 6) {
                            sleep(50)
                            continue
                        }

                        //making sure the inputText is good, trying to fix up coming json text
                        try {
                            // The text before the first "=" is the key. Its value must parse as a
                            // JSONObject for the listed key substrings and as a JSONArray
                            // otherwise; the result is thrown away and only tells whether the
                            // message is complete. Text with no "=" makes substring(0, -1) throw
                            // StringIndexOutOfBoundsException, which counts as a failed round.
                            if (!inputText.contains("pingtp")){
                                val splitPoint = inputText.indexOf("=")
                                val key = inputText.substring(0, splitPoint)
                                val value = inputText.substring(splitPoint + 1)

                                if (key.contains("ufp") || key.contains("rfp") || key.contains("ui") || key.contains("cval") || key.contains("ub")){
                                    JSONObject(value)
                                } else {
                                    JSONArray(value)
                                }
                            }

                            // Reached by text containing "pingtp" or by a value that parsed.
                            break

                        } catch (e: JSONException){
                            Logger.log("(USB) Communication", "Broken data found (1), trying to fix this... $tries tries - ${inputText.length}")
                            sleep(20)
                        } catch (e: StringIndexOutOfBoundsException){
                            Logger.log("(USB) Communication", "Broken data found (2), trying to fix this... $tries tries - ${inputText.length}")
                            sleep(20)
                        } catch (e: Exception){
                            Logger.log("(USB) Communication", "Broken data found (3), trying to fix this... $tries tries - ${inputText.length}")
                            sleep(20)
                        } catch (e: OutOfMemoryError){
                            Logger.log("(USB) Communication", "Broken data found (4), Out of MEmory... $tries tries - ${inputText.length}")
                            sleep(20)
                        } catch (e: StackOverflowError){
                            sleep(20)
                        }
                    }

                    // After all rounds the text is still handled below as it stands.
                    if (tries == 8){
                        //broken input, try to ignore this
                        Logger.log("(USB) Communication", "Broken data found (5), No more tries. Network connection not reliable. - ${inputText.take(100)}")
                    }

                    // continue also skips trySendingFromQueue for this pass.
                    if (inputText.trim().isBlank()) {
                        continue
                    }

                    if (inputText.trim()== "pingtp"){
                        addMessageToQueue("pongtp")
                        continue
                    }
                    // ctx must be an Activity here, or the cast throws.
                    if (inputText.contains("TPNotAllowedTP")){
                        (ctx as Activity).runOnUiThread {
                            showSecureConnectionNotAllowed()
                        }
                    } else {
                        // One read may carry several messages, one per line.
                        inputText.lines().forEach {
                            if (it.isBlank())
                                return@forEach

                            val firstPositionOfEqualSign = it.indexOf("=")
                            if (firstPositionOfEqualSign == -1){
                                //unknown message
                                if (it.trim() == "pingtp"){
                                    addMessageToQueue("pongtp")
                                }
                                return@forEach
                            }

                            // Only lines whose first "=" sits at index 0 to 6 are passed on.
                            // "ufp={...}" (index 3) goes through, and a line with a longer key is
                            // dropped.
                            if (firstPositionOfEqualSign <= 6) {
                                Connection.handleRawResponse(ctx, it)
                            }
                        }
                    }
                } else {
                    // Caps idle polling at about ten checks per second.
                    sleep(100)
                }
                trySendingFromQueue()
            }
        } catch (e: OutOfMemoryError){
            (ctx as Activity).runOnUiThread {
                // The loop ends here without calling kill.
                showOutOfMemoryMessage()
            }

        } catch (e: IOException) {
            Log.e("TP", "Error in USB communication (IO): " + e.message)
            //Socket failure
            kill()
        }
    }

    private fun showSecureConnectionNotAllowed() {
        ToolUtil.showMessage(ctx, ctx.getString(R.string.title_secure_connection_not_allowed), ctx.getString(R.string.body_secure_connection_not_allowed, SettingsUtil.getAppIdCode(ctx)))
    }

    private fun showOutOfMemoryMessage() {
        ToolUtil.showMessage(ctx, "Out of Memory", "Touch Portal cannot access enough memory to process your page or button. Usually this happens when large images are used. Please check if you buttons or pages have any big images and remove them.")
    }

    /**
     * Safe to call before the loop starts; queued text is sent only from this thread's loop.
     */
    fun addMessageToQueue(msg: String){
        messages.add(msg)
    }

    /**
     * Sends the head of the queue as one println line, flushes, and then calls itself, so one call
     * drains the whole queue. The flag is cleared before each recursion so the next level can pass
     * the guard.
     */
    private fun trySendingFromQueue() {
        if (isSendingOut.get())
            return

        isSendingOut.set(true)
        if (messages.size > 0){
            val first = messages.removeAt(0)

            val printWriter = PrintWriter(this.outputStream)
            printWriter.println(first)

            printWriter.flush()
            isSendingOut.set(false)

            trySendingFromQueue()
        } else {
            // With the queue empty for more than 10000 ms since the last keepalive, "pongtp" is
            // queued and goes out on the next call.
            if (lastPing + 10000 < System.currentTimeMillis()){
                addMessageToQueue("pongtp")
                lastPing = System.currentTimeMillis()
            }

            isSendingOut.set(false)
        }
    }

    /**
     * Each close has its own try, so one failure does not stop the rest; unsent messages are
     * dropped.
     */
    fun kill() {
        isRunning = false
        try {
            inputStream.close()
        } catch (e: Exception){}

        try {
            outputStream.close()
        } catch (e: Exception){}

        try {
            incomingSocket.close()
        } catch (e: Exception){}

        try {
            messages.clear()
        }catch (e: Exception){}
    }
}
