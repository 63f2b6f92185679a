/*
 * Reads one incoming message from a socket and forwards the raw text to
 * Connection.handleRawResponse once it looks complete. Completeness is tested by parsing the part
 * after the first "=" as a JSON object or array, chosen by the prefix before it. Bytes are
 * accumulated and decoded again as UTF-8 on each pass, with short sleeps between passes. The loop
 * stops on a successful parse, an empty-package marker, running out of memory, or a run of passes
 * without new text.
 */
package rils.apps.touchportal.services

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.Socket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rils.apps.touchportal.Connection
import rils.apps.touchportal.base.Logger

class IncomingRequestThread(
    val incomingSocket: Socket,
    val context: Context
) : Thread() {

    companion object {
        /**
         * ATTEMPTS bounds the passes after the last new text, while ATTEMPTS_MAX only triggers a
         * warning log and never stops the loop.
         */
        const val ATTEMPTS = 16
        const val ATTEMPTS_MAX = 64
    }

    override fun run() {
        incomingSocket.tcpNoDelay = true
        var incomingText = ""
        var attempt = 0
        Log.i("Communication", "Incoming communication data start")
        var overallProcessingCounter = 0
        val stream = BufferedInputStream(incomingSocket.getInputStream())
        val incomingBytes = ByteArrayOutputStream()
        // A pass that brings new text resets attempt, so the loop ends by a successful parse, a
        // return, or ATTEMPTS passes in a row without new text.
        while (attempt < ATTEMPTS) {
            overallProcessingCounter++
            var paused = true
            var readcount = 0
            val lengthBefore = incomingText.length
            // Spins without sleeping until bytes arrive or the poll limit is passed, so this wait
            // costs CPU rather than time; the sleeps further down do the actual waiting.
            while (paused) {
                while (stream.available() > 0) {
                    val temp = ByteArray(stream.available())
                    stream.read(temp, 0, temp.size)
                    try {
                        // Decoded whole, so a character split between reads stays whole.
                        incomingBytes.write(temp)
                        // Decodes the whole buffer on every read, so the work grows with the
                        // message size; running out of memory ends the thread without passing
                        // anything on.
                        incomingText = incomingBytes.toString("UTF-8")
                        paused = false
                    } catch (e: OutOfMemoryError) {
                        Logger.log("TP_TEST", "Out of Memory when trying incoming data string")
                        return
                    }
                }
                // give up waiting after 100 empty polls
                readcount++
                if (readcount > 100) {
                    Logger.log("TP_TEST", "INCOMING corrupt, no data, safeguard kicked in")
                    paused = false
                }
            }
            // Set to 1 and then raised to 2 just below, so after the last new text up to 14 passes
            // without new text can run before attempt reaches 16.
            if (incomingText.length > lengthBefore) {
                attempt = 1
            }
            if (overallProcessingCounter > ATTEMPTS_MAX) {
                Logger.log(
                    "Communication",
                    "Communication is very bad, needed $ATTEMPTS_MAX overall retries to get data. Please fix network."
                )
            }
            attempt++
            if (incomingText.length < 10) {
                when {
                    incomingText.isNotBlank() -> {
                        if (incomingText.startsWith("upkg=[]", true)) {
                            Logger.log("TP_TEST", "INCOMING end empty package detected")
                            return
                        } else {
                            Logger.log("Communication", "Slowdown in communication...: $incomingText")
                            sleep(200)
                        }
                    }
                    else -> sleep(100)
                }
            } else {
                //incoming data string should be rather longer
                try {
                    // The prefix before the first "=" picks the JSON type: "ufp={...}" parses as
                    // an object and "upkg=[...]" as an array. Without an "=", indexOf gives -1 and
                    // substring(0, -1) throws StringIndexOutOfBoundsException, which is caught
                    // below and retried after 20 ms.
                    val indexDivide = incomingText.indexOf("=")
                    val notation = incomingText.substring(0, indexDivide)
                    val data = incomingText.substring(indexDivide + 1)
                    if (notation.contains("ufp") || notation.contains("rfp") || notation.contains("ui") || notation.contains("cval") || notation.contains("ub")) {
                        // The parsed value is discarded: parsing only checks that the text is
                        // complete, and the raw text is what gets passed on.
                        JSONObject(data)
                    } else {
                        JSONArray(data)
                    }
                    // Leaves the loop as soon as the text parses; otherwise a catch below waits,
                    // and the next pass reads more.
                    break
                } catch (e: JSONException) {
                    Logger.log(
                        "Communication",
                        "Broken data found (1), trying to fix this... $attempt tries - ${incomingText.length}"
                    )
                    when {
                        // Unparseable text is retried after a wait: while attempt is below 8 the
                        // wait is 1 ms, after that 20 ms.
                        attempt < ATTEMPTS / 2 -> sleep(1)
                        else -> sleep(20)
                    }
                } catch (e: StringIndexOutOfBoundsException) {
                    Logger.log(
                        "Communication",
                        "Broken data found (2), trying to fix this... $attempt tries - ${incomingText.length}"
                    )
                    sleep(20)
                } catch (e: OutOfMemoryError) {
                    Logger.log("Communication", "Out of memory issue")
                    return
                }
            }
        }

        // The loop ends with attempt at ATTEMPTS when it runs out of passes; even then the text is
        // still passed on below unless it is blank.
        if (attempt == ATTEMPTS) {
            Logger.log(
                "Communication",
                "Broken data found (3), No more tries. Network connection not reliable."
            )
        }
        // Blank text is dropped at this point rather than passed on.
        if (incomingText.isBlank()) {
            Log.i("TP_TEST", "INCOMING end EMPTY")
            return
        }

        // The full text, notation prefix included, is handed over, not the parsed JSON.
        Connection.handleRawResponse(context, incomingText)
    }

}
