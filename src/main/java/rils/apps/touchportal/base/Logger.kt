/*
 * Sends log lines to logcat and, while isActive, also appends timestamped copies to logFile. Each
 * write opens the file, appends one line and closes it. sanitize empties the file once it passes
 * about 1 MB. Assigning logFile creates the file and its parent folders; the initial value skips
 * that setter.
 */
package rils.apps.touchportal.base

import android.util.Log

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    val timeFormatter = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    /**
     * Uses the English locale so month names are the same on every device; it is used only by
     * logTimeStamp.
     */
    val dateTimeStampFormatter = SimpleDateFormat("dd MMMM yyyy HH:mm:ss.SSS", Locale.ENGLISH)
    var isActive = false
    var logFile: File = File("log.txt")
        set(value) {
            if (!value.exists()) {
                value.parentFile?.mkdirs()
                value.createNewFile()
            }
            field = value
        }

    fun logError(tag: String, msg: String) {
        logInternal(tag, msg, "ERROR")
    }

    fun log(tag: String, msg: String) {
        logInternal(tag, msg, "LOG")
    }

    fun logWarning(tag: String, msg: String) {
        logInternal(tag, msg, "WARN")
    }

    /**
     * When active, builds "time - [LEVEL] (tag) text" and cuts it to 300 characters for both
     * logcat and the file. When inactive, logs to logcat only, with no time and no cut.
     */
    private fun logInternal(tag: String, text: String, logLevel: String) {
        if (isActive) {
            val logText = "${timeFormatter.format(Date())} - [$logLevel] ($tag) $text"
            Log.i("TP_LOG", logText.take(300))
            val writer: BufferedWriter
            try {
                // Append mode, so each call adds one line after the existing content.
                writer = BufferedWriter(FileWriter(logFile, true))
                writer.append(logText.take(300))
                writer.newLine()
                writer.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            Log.i("TP_LOG", "[$logLevel] ($tag) $text")
        }
    }

    /**
     * truncate the log file
     */
    fun sanitize() {
        if (logFile.exists()) {
            // Integer division, so emptying starts at 1025 KB, which is 1,049,600 bytes.
            val fileSizeInKB = logFile.length() / 1024
            if (fileSizeInKB > 1024) {
                try {
                    // Opening a PrintWriter on the path truncates the file to zero length; the
                    // notice that follows then becomes its first line when logging is active.
                    PrintWriter(logFile.absolutePath).close()
                    logInternal("Log Grooming", "Emptied log", "LOG")
                } catch (ex: Exception) {
                    Log.e("TP_LOG", "Failed to truncate the log")
                }
            }
        }
    }

    /**
     * Only flips isActive; the log file is neither created nor touched here.
     */
    fun setEnableLogging(isEnabled: Boolean) {
        isActive = isEnabled
        if (!isActive) {
            Log.i("TP_LOG", "Logging is turned off")
        } else {
            Log.i("TP_LOG", "Logging is turned on")
        }
    }

    /**
     * Unlike logInternal, writes nothing at all when inactive, and the line is not cut to 300
     * characters.
     */
    fun logTimeStamp(tag: String) {
        if (isActive) {
            val logText = "${timeFormatter.format(Date())} - [Log] ($tag) ${dateTimeStampFormatter.format(Date())}"
            Log.i("TP_LOG", logText)
            try {
                val writer = BufferedWriter(FileWriter(logFile, true))
                writer.append(logText)
                writer.newLine()
                writer.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
