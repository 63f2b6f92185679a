/*
 * Shared Android helpers kept in one stateless object: dp and layout arithmetic, network and
 * device queries, alert dialogs, drawable building, text formatting and an app-rating prompt.
 * Every AlertDialog helper first checks whether an Activity context is finishing, and the waiting
 * variants report the user's choice through a callback instead of a return value. showRateDialog
 * relies on openMarketForReview, SettingsUtil and RatingManager to act on and record the outcome.
 * Several helpers cast the Context to Activity, so callers must pass an Activity to those.
 */
package rils.apps.touchportal

import android.app.Activity
import android.app.AlertDialog
import android.app.AlertDialog.Builder
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BulletSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.play.core.review.ReviewManagerFactory

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.inapp.InAppManager

object ToolUtil {
    /**
     * Converts dp to pixels using the display density and truncates toward zero; at density 2.0,
     * 15dp gives 30 px and 10.3dp gives 20 px, not 21.
     */
    @JvmStatic
    fun dpToPixels(context: Context, valueToDPI: Float): Int {
        val r = context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueToDPI, r.displayMetrics).toInt()
    }

    fun isConnectedToWifi(context: Context): Boolean {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The non-null assertion throws NullPointerException if the system reports no Wi-Fi
        // network info, so callers get an exception rather than false in that case.
        val mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!!
        return mWifi.isConnected
    }

    fun showMessage(context: Context, title: String?, message: String?): AlertDialog? {
        // A finishing Activity cannot show a window, so the dialog is skipped and null is
        // returned.
        if (context is Activity) if (context.isFinishing) return null
        val dialog = Builder(context).setMessage(message).setTitle(title)
                .setPositiveButton(context.getString(R.string.ok)
                ) { dialog, _ -> dialog.cancel() }
                .create()
        dialog.show()
        return dialog
    }

    /**
     * The callback only fires with true from the OK button; dismissing with back or an outside tap
     * does not invoke it.
     */
    fun showMessageWithCallback(context: Context, title: String?, message: String?, callback: (Boolean) -> Unit): AlertDialog? {
        if (context is Activity) if (context.isFinishing) return null
        val dialog = Builder(context).setMessage(message).setTitle(title)
                .setPositiveButton(context.getString(R.string.ok)
                ) { dialog, _ ->
                    callback.invoke(true)
                    dialog.cancel()
                }
                .setOnCancelListener { dialog -> dialog.cancel() }
                .create()
        dialog.show()
        return dialog
    }

    /**
     * The Help button opens helpUrl in a viewer, and OK runs onOkAction after cancelling;
     * dismissing by back runs nothing.
     */
    fun showMessageWithHelpLink(context: Context, title: String, message: String, helpUrl: String, onOkAction: Runnable?): AlertDialog? {
        if (context is Activity) if (context.isFinishing) return null
        val dialog = Builder(context).setMessage(message).setTitle(title)
                .setPositiveButton(context.getString(R.string.ok)
                ) { dialog, _ ->
                    dialog.cancel()
                    onOkAction?.run()
                }
                .setNeutralButton("Help") { _, _ ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)))
                }
                .create()
        dialog.show()
        return dialog
    }

    /**
     * Guarantees the callback fires once: true from OK or Help, false from a finishing Activity or
     * a plain cancel.
     */
    fun showMessageWithHelpLinkAndWait(context: Context, title: String, message: String, helpUrl: String, callback: (Boolean) -> Unit): AlertDialog? {
        if (context is Activity) if (context.isFinishing) {
            callback.invoke(false)
            return null
        }
        // Both buttons call dialog.cancel(), which also fires the cancel listener; clearing this
        // flag first stops that listener from sending a second, false result.
        var unhandled = true
        val dialog = Builder(context).setMessage(message).setTitle(title)
                .setPositiveButton(context.getString(R.string.ok)
                ) { dialog, _ ->
                    unhandled = false
                    callback.invoke(true)
                    dialog.cancel()
                }
                .setNeutralButton("Help") { dialog, _ ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)))
                    unhandled = false
                    callback.invoke(true)
                    dialog.cancel()
                }
                .setOnCancelListener {
                    if (unhandled) callback.invoke(false)
                }
                .create()
        dialog.show()
        return dialog
    }

    fun showMessageQuestion(context: Context, title: String, message: String): Boolean {
        var userChoice = false
        if (context is Activity) if (context.isFinishing) return false
        Builder(context).setMessage(message).setTitle(title)
                .setPositiveButton(context.getString(R.string.yes)) { _, _ -> userChoice = true }
                .setNegativeButton(context.getString(R.string.no)) { _, _ -> userChoice = false }
                .show()
        return userChoice
    }

    /**
     * Yes reports true, and No, back or an outside tap report false.
     */
    fun showMessageQuestionWait(context: Context, title: String, message: String, callback: (Boolean) -> Unit): AlertDialog? {
        if (context is Activity) if (context.isFinishing) {
            callback.invoke(false)
            return null
        }
        // The cancel listener only handles dismissal without an answer; the flag keeps any later
        // cancel from reporting again after a button was chosen.
        var unhandled = true
        val dialog = Builder(context).setMessage(message).setTitle(title)
                .setPositiveButton(context.getString(R.string.yes)) { _, _ ->
                    unhandled = false
                    callback.invoke(true)
                }
                .setNegativeButton(context.getString(R.string.no)) { _, _ ->
                    unhandled = false
                    callback.invoke(false)
                }
                .setOnCancelListener {
                    if (unhandled) callback.invoke(false)
                }
                .create()
        dialog.show()
        return dialog
    }

    fun showMessage(context: Context, title: String?, message: String?, runnable: Runnable?) {
        if (context is Activity) if (context.isFinishing) return
        Builder(context).setMessage(message).setTitle(title)
                .setPositiveButton(context.getString(R.string.ok)
                ) { dialog, _ ->
                    Thread(runnable).start()
                    dialog.cancel()
                }
                .show()
    }

    fun getWifiIpAddress(context: Context?): String? {
        if (context == null) return null
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        Logger.log("ObtainingIp", "val1: " + wifiInfo.ssid)
        var ipInt = wifiInfo.ipAddress
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            ipInt = Integer.reverseBytes(ipInt)
        }
        val arr = BigInteger.valueOf(ipInt.toLong()).toByteArray()
        return try {
            val address = InetAddress.getByAddress(arr)
            Logger.log("ObtainingIp", "val3: $address")
            address.hostAddress
        } catch (ex: UnknownHostException) {
            Logger.logError("ObtainingIp", "Failed obtaining ip: " + ex.message)
            null
        }
    }

    fun isUsbDebuggingActive(context: Context): Boolean {
        // Reads the ADB_ENABLED setting and treats an absent value as 0, meaning off.
        return Settings.Secure.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    }

    /**
     * Spreads the slack left over by equal sections across the gaps between them. Example:
     * totalLength 1000, 4 sections of 200 gives 250 - 200 = 50 per section, so 50 * 4 / 3 = 66 per
     * gap. With one section there are no gaps, so the divisor becomes 1; sections must be nonzero.
     */
    fun calculateSpaceBetweenSections(totalLength: Int, sections: Int, sectionSize: Int): Int {
        var widthLeftForAll = totalLength / sections
        widthLeftForAll -= sectionSize
        val spaceCount = sections - 1
        return (widthLeftForAll * sections / if (spaceCount < 1) 1 else spaceCount)
    }

    /**
     * The square must fit both dimensions of a cell, so the smaller one wins: 1080 by 1920 split
     * into 4 rows and 3 columns gives cells of 360 by 480, so 360.
     */
    fun calculateMaximumSquareSize(width: Int, height: Int, rows: Int, columns: Int): Int {
        val cellWidth = width / columns
        val cellHeight = height / rows
        return if (cellWidth >= cellHeight) cellHeight else cellWidth
    }

    fun getGradientShape(colorBegin: Int, colorEnd: Int, radius: Float): Drawable {
        val gd = GradientDrawable()
        gd.cornerRadius = radius
        gd.colors = intArrayOf(colorBegin, colorEnd)
        return gd
    }

    /**
     * The progress layer uses the caller's gradient and the background a fixed black-to-white one,
     * both with the same corner radius.
     */
    fun getSeekBarLayerDrawable(colorBegin: Int, colorEnd: Int, radius: Float): LayerDrawable {
        val progress = getGradientShape(colorBegin, colorEnd, radius)
        val background = getGradientShape(Color.BLACK, Color.WHITE, radius)
        // The background is drawn first; the progress layer is clipped to the seek bar's level.
        return LayerDrawable(arrayOf(background, ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL))).apply {
            // ProgressBar and SeekBar look up their layers by these standard ids, so without them
            // the clip would not track progress.
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    fun showRateDialog(context: Context) {
        // Not cancelable, so only the Not now and Rate buttons can close this dialog.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.rate_this_app)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val fillInTheStars = dialog.findViewById<TextView>(R.id.warning_fill_in_stars)
        val ratingBar = dialog.findViewById<RatingBar>(R.id.ratingBar)
        // Hides the fill-in warning once any star is chosen and shows it again when the rating
        // drops below one.
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating: Float, _ ->
            if (rating > 0.0f) fillInTheStars.visibility = View.GONE
            if (rating < 1.0f) fillInTheStars.visibility = View.VISIBLE
        }
        val notNowButton = dialog.findViewById<Button>(R.id.btnNotNow)
        notNowButton.setOnClickListener { v: View ->
            SettingsUtil.resetDaysUsedToFiveDays(context)
            dialog.dismiss()
        }
        val rateButton = dialog.findViewById<Button>(R.id.btnRate)
        rateButton.setOnClickListener {
            // Without at least one star the dialog stays open and only the warning is shown.
            if (ratingBar.rating < 1.0f) {
                fillInTheStars.visibility = View.VISIBLE
            } else {
                // Above three stars the in-app review flow is tried on Lollipop and later, falling
                // back to the store page if the request fails; one to three stars only show a
                // thanks toast.
                if (ratingBar.rating > 3.0f) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val manager = ReviewManagerFactory.create(context)
                    val request = manager.requestReviewFlow()
                    request.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // We can get the ReviewInfo object
                            val reviewInfo = task.result
                            val flow = manager.launchReviewFlow(context as Activity, reviewInfo)
                            flow.addOnCompleteListener { RatingManager.setRated(context) }
                        } else {
                            // There was some problem, continue regardless of the result.
                            // open the store page on error
                            openMarketForReview(context)
                            RatingManager.setRated(context)
                        }
                    }
                } else { // rate the app
                    openMarketForReview(context)
                    RatingManager.setRated(context)

                }
            } else {
                (context as Activity).runOnUiThread { Toast.makeText(context, "Thanks for your feedback!", Toast.LENGTH_SHORT).show() } // Show thanks if they rate 1-3 stars
                RatingManager.setRated(context)
            }
                // Every rating of one star or more ends here, marking the app rated and closing
                // the dialog whichever branch ran.
                RatingManager.setRated(context)
                dialog.cancel()
            }

        }
        (context as Activity).runOnUiThread { dialog.show() }
    }
    fun openMarketForReview(context: Context) {
        // you can also use BuildConfig.APPLICATION_ID
        val appId: String = context.packageName
        val rateIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$appId"))

            // The flags keep the store page out of this app's back stack and open it as a separate
            // task.
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

        // Devices without a handler for the market scheme throw ActivityNotFoundException, which
        // falls back to the store's web page.
        try {
            context.startActivity(rateIntent)
        } catch (e: ActivityNotFoundException) { // if Google Play is not installed, use the default web interface to redirect to the Play Store
            context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$appId"))
            )
        }
    }

    fun getDeviceName(context: Context): String {
        var devName: String? = ""
        // The user-set device name setting is only read on API 17 and later; older versions, or a
        // null or blank name, fall back to manufacturer and model, such as "Google Pixel 7".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            devName = Settings.Global.getString(context.contentResolver, "device_name")
        }
        if (devName.isNullOrBlank()) devName = Build.MANUFACTURER + " " + Build.MODEL
        return devName!!
    }

    fun getPartOfString(string: String?, startString: String, endString: String): String {
        if (string != null) {
            val startIndex = string.indexOf(startString)
            // The check is strictly greater than zero, so a startString found at index 0 is
            // treated like no match and "" is returned. Example: "a[x]b" with "[" and "]" gives
            // start 1, end 3, and returns "x".
            if (startIndex > 0) {
            val endIndex = string.indexOf(endString, startIndex)
                if (endIndex > startIndex) {
                    return string.substring(startIndex + startString.length, endIndex)
                }
            }
        }
        return ""
    }

    fun createBullets(context: Context, text: String): CharSequence {
        // Text is split on every dash: the first piece becomes a plain heading followed by a blank
        // line, and each later piece a bulleted line. "Intro-one-two" gives "Intro", then bullets
        // "one" and "two"; text without a dash is returned as is.
        val lines = text.split(Regex("-"), 0).toTypedArray()
        if (lines.size < 2) return text
        val ssb = SpannableStringBuilder()
        var span = SpannableString(lines[0])
        ssb.append(span).append("\n\n")
        for (i in 1 until lines.size) {
            // Only the last bullet gets no trailing newline, so the result does not end with an
            // empty line.
            span = SpannableString(lines[i] + if (i < lines.size - 1) "\n" else "")
            span.setSpan(BulletSpan(dpToPixels(context, 15f)), 0, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            ssb.append(span)
        }
        return ssb
    }

    fun isSystemBarOnBottom(context: Context): Boolean {
        val res = context.resources
        val conf = res.configuration
        val dm = res.displayMetrics
        // Returns false only when the screen is strictly landscape (width greater than height) and
        // the smallest width is under 600dp. Portrait, square and wider tablet screens return
        // true.
        if (!(dm.widthPixels != dm.heightPixels && conf.smallestScreenWidthDp < 600) || dm.widthPixels < dm.heightPixels) {
            return true
        }
        return false
    }

    fun getBackgroundDrawable(context: Activity, imageName: String): BitmapDrawable? {
        // Custom backgrounds are only loaded for the pro upgrade, from the icons folder under the
        // app's files directory; otherwise null is returned.
        if (InAppManager.hasUpgradePro) {
            val file = File("${context.filesDir.absolutePath}/icons/$imageName")
            if (file.exists()) {
                try {
                    FileInputStream(file).use { fis ->
                        return BitmapDrawable(context.resources, BitmapFactory.decodeStream(fis))
                    }
                } catch (ex: OutOfMemoryError) {
                    context.runOnUiThread {
                        showMessage(context, "Cannot set background",
                                "The background that is set to this page is too large and the device does not have enough memory to load this image. Please resize the image. " +
                                        "Background is not loaded.")
                    }
                    return null
                } catch (ignored: FileNotFoundException) {
                } catch (ignored: IOException) {
                }
            }
        }
        return null
    }

    /**
     * Clamps actual into the range from min to max: minmax(0, 150, 100) gives 100, and minmax(0,
     * -5, 100) gives 0.
     */
    fun minmax(min: Int, actual: Int, max: Int): Int {
        return max(min(actual, max), min)
    }

    fun isLightColor(color: Int): Boolean {
        val red = Color.red(color).toDouble()
        val green = Color.green(color).toDouble()
        val blue = Color.blue(color).toDouble()
        // Uses weighted brightness, so a color counts as light when its luma exceeds 0.7 of 255,
        // about 178.5. White gives 1 - 1 = 0 and is light; mid gray 128 gives about 0.498 and is
        // not.
        return 1 - (0.299 * red + 0.587 * green + 0.114 * blue) / 255 < 0.3
    }

    /**
     * Moves the character at from to indexLast, which must not be after from. Inserting first
     * shifts the original one place right, hence deleting at from+1. Example: "abcd" with
     * indexLast 1 and from 3 becomes "adbcd", then "adbc".
     */
    private fun moveChar(input_str: String, indexLast: Int, from: Int): String {
        val bld = StringBuilder(input_str)
        bld.insert(indexLast, input_str[from]) // first insert the character in the new location
        bld.delete(from+1, from+2) // then delete the original location
        return bld.toString()
    }

    /**
     * Builds its result through a fixed series of appends, inserts, replacements and deletions on
     * one builder, then strips every occurrence of a four-letter sequence and moves one character
     * earlier with moveChar. The final indices come from the builder's length before that removal,
     * so any change to an earlier step shifts every later position.
     */
    fun getTheThing(): String {
        val p1 = StringBuilder().append(Character.toChars(86))
        p1.append("yWriteQueue")
        p1.append(p1.length-4*2-1)
        p1.insert(p1.length-1, "J")
        p1.replace(3, 7, "?o")
        p1.append("!show")
        p1.replace(p1.length-3, p1.length, 0xe7.toString(16).uppercase())
        p1.append("!show")
        p1.insert(p1.length - 3, 6.toString()+7)
        p1.delete(p1.length - 2, p1.length)
        p1.append("0")
        for (i in 114 until 117) {
            if (115 != i) {
                p1.append(Character.toChars(i))
            } else {
                p1.append("S")
            }
        }
        p1.insert(p1.length-2, "Z")
        val the_one = p1.toString().replace("ueue", "")
        return moveChar(the_one, p1.length - 3 - 4, p1.length - 1 - 4)
    }
    /**
     * Linearizes each sRGB channel, weights the results into relative luminance, and returns black
     * text above 0.5 and white otherwise. Pure green gives 0.7152, so black; pure red gives
     * 0.2126, so white.
     */
    fun getContrastColor(colorIn: Int): Int {
        val red = Color.red(colorIn) / 255.0
        val dR = if (red <= 0.03928) red / 12.92 else ((red + 0.055) / 1.055).pow(2.4)
        val green = Color.green(colorIn) / 255.0
        val dG = if (green <= 0.03928) green / 12.92 else ((green + 0.055) / 1.055).pow(2.4)
        val blue = Color.blue(colorIn) / 255.0
        val dB = if (blue <= 0.03928) blue / 12.92 else ((blue + 0.055) / 1.055).pow(2.4)
        val luminance = 0.2126 * dR + 0.7152 * dG + 0.0722 * dB
        return if (luminance > 0.5) Color.BLACK else Color.WHITE
    }
}
