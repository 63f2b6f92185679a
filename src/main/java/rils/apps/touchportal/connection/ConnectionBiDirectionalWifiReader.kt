/*
 * Runs a dedicated thread that reads UTF-8 text from a stream line by line. It joins lines until
 * the buffer parses as JSON, then hands each complete, trimmed JSON line to the listener through
 * onMessage. Socket and TLS read failures and end of stream become onConnectionLost codes: 1 for a
 * reset, 2 for other socket or TLS errors, 3 for end of stream. Each of these also stops the loop
 * through kill(). Two volatile flags are shared with whichever thread calls kill(): isRunning for
 * the outer loop and partial for the message being assembled.
 */
package rils.apps.touchportal.connection

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.SocketException
import java.nio.charset.Charset

import javax.net.ssl.SSLException

import org.json.JSONException
import org.json.JSONObject

import rils.apps.touchportal.base.Logger

class ConnectionBiDirectionalWifiReader(val inStream: InputStream, val listener: ConnectionInComingMessagesListener)
    : Thread() {

    /**
     * Checked only between messages, so kill() takes effect after the current readLine returns; it
     * does not interrupt a blocked read.
     */
    @Volatile var isRunning = true
    /**
     * True while the current message is still being assembled; cleared after a successful parse or
     * by kill().
     */
    @Volatile var partial = true

    override fun run() {
        Logger.log("Communication", "BiDirectional communication handler started.")
        val reader: BufferedReader = BufferedReader(InputStreamReader(inStream, Charset.forName("UTF8")))

        while (isRunning) {
            partial = true
            // The buffer and retry count start fresh for each message, so text from a dropped
            // message never carries into the next one.
            var data: String = ""
            var tries = 0

            while (partial) {
                try {
                    // readLine strips the line terminator, so successive reads are joined
                    // directly, letting an object split across lines be parsed as one; at end of
                    // stream it returns null, which string concatenation appends as the text
                    // "null".
                    data += reader.readLine()
                } catch (ob: OutOfMemoryError) {
                    Logger.log("Communication", "Out of memory issue (String) - skipping communication request...")
                    break
                } catch (e: SocketException) {
                    Logger.log("Communication", "Connection failed... " + e.message)

                    // A reset reports code 1 and any other socket failure code 2; either way the
                    // thread stops itself and returns without reading again.
                    if(e.message != null && e.message!!.contains("Connection reset")) {
                        listener.onConnectionLost(1)
                        this@ConnectionBiDirectionalWifiReader.kill()
                        return
                    }else {
                        listener.onConnectionLost(2)
                        this@ConnectionBiDirectionalWifiReader.kill()
                        return
                    }
                } catch(e: SSLException) {
                    if(e.message != null &&  e.message!!.contains("Connection reset")) {
                        listener.onConnectionLost(1)
                        this@ConnectionBiDirectionalWifiReader.kill()
                        return
                    }else {
                        listener.onConnectionLost(2)
                        this@ConnectionBiDirectionalWifiReader.kill()
                        return
                    }
                } catch (e: IOException) {
                    // Reached only for IOExceptions other than SocketException and SSLException,
                    // which are subclasses caught first; here the listener is not notified and the
                    // thread just stops.
                    Logger.log("Communication", "Failed reading data from communication...")
                    e.printStackTrace()
                    this@ConnectionBiDirectionalWifiReader.kill()
                    return
                } catch (e: Exception) {
                    // Other exceptions leave data unchanged and the inner loop continues, so the
                    // same buffer is checked again before the next read.
                    Logger.log("Communication", "Failed reading data from communication... Unknown error: " + e.message)
                    e.printStackTrace()
                }

                if (data.isNotEmpty()) {
                    // "null" or "nullnull" means the reads hit end of stream with nothing else
                    // buffered, so code 3 is reported and the thread stops.
                    if (data != "null" && data != "nullnull") {
                        try {
                            val myLines = data.lines()
                            for(line in myLines) {
                                if(!line.isBlank()) {
                                    // Throws if the line is not complete JSON yet
                                    JSONObject(line.trim())
                                    listener.onMessage(line.trim())
                                }
                            }
                            partial = false
                        } catch (e: JSONException) {
                            Logger.log("Communication",
                                "Broken data found (1), trying to fix this... " + tries + " tries - " + data.length + " - " + e.message
                            )
                            // Each failure waits longer before the next readLine appends more
                            // text: tries 1 to 8 sleep 51, 101, ... 401 ms, about 1.8 s in total;
                            // a ninth failure drops the buffer and the outer loop starts a new
                            // message.
                            if (tries < 8) {
                                tries++
                                sleep((tries * 50).toLong() + 1)
                            } else {
                                Logger.log("Communication", "Broken data found (3), too many tries... Skipping this communication request.")
                                break
                            }

                        } catch (e: StringIndexOutOfBoundsException) {
                            // Does not count against tries; after a 20 ms pause the loop reads
                            // another line onto the same buffer.
                            Logger.log("Communication", "Broken data found (2), trying to fix this... " + tries + " tries - " + data.length)
                            sleep(20)
                        } catch (ob: OutOfMemoryError) {
                            // Drops the current buffer; the outer loop then starts over with an
                            // empty one.
                            Logger.log("Communication", "Out of memory issue (JSON) - skipping communication request...")
                            break
                        }

                    } else {
                        listener.onConnectionLost(3)
                        this@ConnectionBiDirectionalWifiReader.kill()
                        return
                    }
                }
            }
        }
        Logger.log("Communication", "Reader Natural End reached...")
    }

    /**
     * Can be called from another thread or from run() itself; clearing partial too makes both
     * loops exit at their next check.
     */
    fun kill() {
        Logger.log("Communication", "Reader Kill initiated...")
        this.partial = false
        this.isRunning = false
    }

}
