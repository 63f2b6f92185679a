/*
 * Reads the connection settings (transport type, desktop IP address, WiFi and USB ports) from the
 * default shared preferences, and turns raw messages from the desktop companion into local
 * broadcasts. An incoming string of the form "type=payload" enters through handleRawResponse,
 * which picks a broadcast action from the type. Update packages go on to handleUpdateMessage,
 * which folds a JSON array of button changes into one ACTION_UPDATE_BUTTON intent. Icon payloads
 * go to onNewIcon or onNewAlteredIcon. The two port getters fall back to built-in defaults and
 * show a message on the UI thread when the stored port is not a number, so on that path they need
 * an Activity context.
 */
package rils.apps.touchportal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException

import rils.apps.touchportal.base.Logger

/**
 * A singleton that holds no per-connection state; every method reads preferences or sends
 * broadcasts through the given context. The only mutable member is desktopVersion.
 */
object Connection {
    /**
     * Stores the last know ip address of the desktop companion
     */
    const val PREF_IP_ADDRESS = "Settings_Connection_IpAddress"

    /**
     * Stores the last know network port of the desktop companion
     */
    const val PREF_PORT_WIFI = "Settings_Connection_Port_2"
    /**
     * The same WiFi default is kept twice: as a String, used as the preference default, and as an
     * Int, used when parsing fails. Both must change together.
     */
    const val DEFAULT_PORT_TWO_STRING = "12135"
    val DEFAULT_PORT_TWO = 12135
    const val PREF_PORT_USB = "Settings_Connection_Port_Usb"
    /**
     * The USB default follows the same String/Int pairing as the WiFi port.
     */
    const val DEFAULT_PORT_USB_STRING = "13145"
    val DEFAULT_PORT_USB = 13145
    /**
     * The stored value is one of the name strings below ("WiFi" or "USB"), not the integer codes.
     * getCurrentCommunicationType is what turns the name into 1 or 2.
     */
    const val PREF_CONNECTION_TYPE = "Settings_connection_type"
    const val COMMUNICATION_THROUGH_WIFI_NAME = "WiFi"
    const val COMMUNICATION_THROUGH_USB_NAME = "USB"
    const val COMMUNICATION_THROUGH_WIFI = 1
    val COMMUNICATION_THROUGH_USB = 2
    val COMMUNICATION_PRIMARY = "Primary"
    val COMMUNICATION_SECONDARY = "Secondary"
    /**
     * Mutable and shared by every caller of this object; nothing in this object reads it or
     * changes it after initialization.
     */
    var desktopVersion = 100000

    @JvmStatic
    fun isUsingWifi(context: Context?): Boolean {
        // A missing preference reads as "WiFi", so a fresh install counts as WiFi. A stored value
        // that is neither name makes both this method and isUsingUsb return false.
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PREF_CONNECTION_TYPE, COMMUNICATION_THROUGH_WIFI_NAME)?.equals(COMMUNICATION_THROUGH_WIFI_NAME) ?: false
    }

    /**
     * True only when the stored name is exactly "USB"; the missing-key default "WiFi" gives false.
     */
    fun isUsingUsb(context: Context?): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PREF_CONNECTION_TYPE, COMMUNICATION_THROUGH_WIFI_NAME)?.equals(COMMUNICATION_THROUGH_USB_NAME) ?: false

    }

    @JvmStatic
    fun getCurrentCommunicationType(context: Context?): Int {
        // Unlike the two boolean checks, this always picks one of them: any value other than
        // "USB", including a missing or unknown one, maps to COMMUNICATION_THROUGH_WIFI (1).
        return if (PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_CONNECTION_TYPE, COMMUNICATION_THROUGH_WIFI_NAME)?.equals(COMMUNICATION_THROUGH_USB_NAME) == true
        ) {
            COMMUNICATION_THROUGH_USB
        } else {
            COMMUNICATION_THROUGH_WIFI
        }
    }

    /**
     * Returns the last know ip address of the desktop companion
     */
    @JvmStatic
    fun getIp(context: Context): String {
        // If no address was ever stored, this returns the empty default "" rather than null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_IP_ADDRESS, "").toString()
    }

    /**
     * Stores the last know ip address of the desktop companion
     */
    @JvmStatic
    fun setIp(context: Context?, newIp: String?) {
        // apply() updates the in-memory preferences at once, so a following getIp sees the new
        // value, while the disk write happens in the background. Passing a null newIp removes the
        // key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_IP_ADDRESS, newIp).apply()
    }

    fun getConnectionPortWifi(context: Context?): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return try {
            // The stored text is trimmed before parsing, so " 12135 " gives 12135, and a null
            // preference gives DEFAULT_PORT_TWO. Only non-numeric text such as "12a" raises
            // NumberFormatException; a numeric value outside the port range, such as 70000, is
            // returned as is.
            prefs.getString(PREF_PORT_WIFI, DEFAULT_PORT_TWO_STRING)?.trim()?.toInt() ?: DEFAULT_PORT_TWO
        } catch (nfe: NumberFormatException) {
            (context as Activity).runOnUiThread {
                ToolUtil.showMessage(
                    context,
                    context.resources.getString(R.string.Msg_cannot_connect_wrong_port_number_title),
                    context.resources.getString(R.string.Msg_cannot_connect_wrong_port_number_body)
                )
            }
            // After the message is queued, the caller still gets a usable port and carries on with
            // the default.
            DEFAULT_PORT_TWO
        }
    }

    @JvmStatic
    fun getUsbConnectionPort(context: Context?): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return try {
            // The default string is used when the key is absent, so the !! below only fails if a
            // null was stored.
            val connectionPortAsString = prefs.getString(PREF_PORT_USB, DEFAULT_PORT_USB_STRING)
            // This trim removes every character up to and including the space (control characters
            // as well), e.g. "\t13145\n" becomes "13145".
            connectionPortAsString!!.trim { it <= ' ' }.toInt()
        } catch (nfe: NumberFormatException) {
            (context as Activity?)!!.runOnUiThread {
                // This check runs inside the UI-thread lambda, after the cast has already required
                // a non-null Activity.
                if (context != null) {
                    ToolUtil.showMessage(
                        context,
                        context.resources.getString(R.string.Msg_cannot_connect_wrong_port_number_title),
                        context.resources.getString(R.string.Msg_cannot_connect_wrong_port_number_body)
                    )
                }
            }
            // Same fallback as the WiFi getter: the message is shown and the default USB port is
            // returned.
            DEFAULT_PORT_USB
        }
    }


    /**
     * All elements feed one shared intent, and it is broadcast once after the loop. A later
     * element that writes the same extra key overwrites an earlier one. An empty array sends
     * nothing.
     */
    fun handleUpdateMessage(ctx: Context, json: JSONArray) {
        val broadcaster = LocalBroadcastManager.getInstance(ctx)
        val intent = Intent("ACTION_UPDATE_BUTTON")
        if (json.length() > 0) {
            val count = json.length()
            // -1 marks that no element supplied coordinates. Otherwise the values come from the
            // last element that got far enough to read them.
            var btnX = -1
            var btnY = -1
            var pageTitle = ""
            for (i in 0 until count) {
                try {
                    val elem = json.getJSONObject(i)
                    // The fields are assigned one by one. If btnX parses but btnY or type is
                    // missing, the JSONException skips the element, but btnX keeps the new value.
                    btnX = elem.getInt("btnX")
                    btnY = elem.getInt("btnY")
                    val type = elem.getString("type")
                    pageTitle = elem.getString("pageTitle")
                    // Each case copies one or more fields of the element into extras on the shared
                    // intent. Unknown types are only logged.
                    when (type) {
                        "updateButtonTitle" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_TITLE",
                            elem.getString("btnTitle")
                        )
                        "updateButtonTextSize" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE",
                            elem.getInt("btnTextSize")
                        )
                        "updateButtonSpans" -> {
                            val cols = elem.getInt("btnCols")
                            val rows = elem.getInt("btnRows")
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_COLS", cols)
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_ROWS", rows)
                        }
                        "updateButtonFont" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_FONT",
                            elem.getString("btnFont")
                        )
                        "updateTextShadow" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW",
                            elem.getBoolean("useTextShadow")
                        )
                        "updatePageBackground" -> {
                            // The page background goes to the page screen on its own; the update
                            // ends here
                            val pageBackgroundIntent = Intent("ACTION_OTHER_SETTINGS")
                            // This goes on its own ACTION_OTHER_SETTINGS broadcast, not on the
                            // button intent.
                            val backgroundImageName = elem.getString("backgroundImageName")
                            broadcaster.sendBroadcast(pageBackgroundIntent.putExtra("backgroundImageName", backgroundImageName))
                            // Returning ends the whole method. The button intent built from
                            // earlier elements is never sent, and later elements are ignored.
                            return
                        }
                        "updateTextColor" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR",
                            elem.getInt("btnTextColor")
                        )
                        "updateButtonTextOffset" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_OFFSET",
                            elem.getInt("btnTextOffset")
                        )
                        "updateButtonTextAlignment", "updateButtonTextAlignement" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT",
                            elem.getInt("btnTextAlignment")
                        )
                        "updateButtonTextPosition" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION",
                            elem.getInt("btnTextPosition")
                        )
                        "updateButtonTransparency" -> {
                            // This uses the same extra key as the transparency written by
                            // updateButtonBackground, so whichever of the two comes later in the
                            // array wins.
                            val btnTransparency = elem.getBoolean("btnTransparency")
                            Logger.log("TP_TEST", "btnTransparency = $btnTransparency")
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY", btnTransparency)
                        }
                        "updateButtonBgStretched" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED",
                            elem.getBoolean("btnBgStretched")
                        )
                        "updateButtonBackground" -> {
                            val startColor = elem.getInt("btnBgStart")
                            val endColor = elem.getInt("btnBgEnd")
                            val btnTransparency = elem.getBoolean("btnTransparency")
                            // The direction is optional here. If it is absent, the key is set only
                            // if an updateBgDirection element in the same array supplies it.
                            if (elem.has("btnBgDir")) {
                                intent.putExtra(
                                    "INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION",
                                    elem.getInt("btnBgDir")
                                )
                            }
                            // The gradient colours are passed on as the raw ints from the JSON,
                            // with no conversion.
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_START", startColor)
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_END", endColor)
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY", btnTransparency)
                        }
                        "updateButtonCorners" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS",
                            elem.getBoolean("btnHasRoundedCorners")
                        )
                        "updateButtonHorizontalTextOffset" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_HORIZONTAL_OFFSET",
                            elem.getInt("btnTextHorizontalOffset")
                        )
                        "updateButtonBg64" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER", elem.getString("btnIcon64")
                        )
                        "updateBgDirection" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION",
                            elem.getInt("btnBgDirection")
                        )

                        "updateButtonIcon64" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE", elem.getString("btnIcon64")
                        )

                        "updateButtonIconPermanent" -> {
                            // These two extras use plain key names, unlike the INCOMING_REQUEST_
                            // prefix used by the other cases.
                            intent.putExtra("imageFromUrlData", elem.getString("btnIcon64"))
                            intent.putExtra("imageFromUrlName", elem.getString("imagename"))
                        }

                        "updateButtonIcon" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_ICON",
                            elem.getString("btnIcon")
                        ).putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_ALT_ICON",
                            elem.optString("btnIconAlt", "")
                        )
                        "tempStoreButtonVisuals" -> {
                            // The next three cases add only a true flag. The receiver acts on the
                            // flag together with the coordinates added after the loop.
                            intent.putExtra("INCOMING_REQUEST_TEMP_STORE_VISUALS", true)
                        }
                        "restoreButtonVisuals" -> {
                            intent.putExtra("INCOMING_REQUEST_RESTORE_TEMP_VISUALS", true)
                        }
                        "resetButton" -> {
                            intent.putExtra("resetButton", true)
                        }
                        "updateTextSize" -> intent.putExtra(
                            "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE",
                            elem.optInt("btnTextSize", -1)
                        )

                        "updateGU" -> {
                            // The button guid is read as a string here, while updatePageGU reads
                            // its guid as an int.
                            val btnGuid = elem.getString("guid")
                            val btnGuData = elem.getString("gudata")
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_GUID", btnGuid)
                            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_GUDATA", btnGuData)
                        }

                        "updatePageGU" -> {
                            // Page data goes to a separate ACTION_UPDATE_PAGE_SETTING broadcast
                            // and the method returns, so, as with the page background, the pending
                            // button intent is dropped.
                            val pageSettingsIntent = Intent("ACTION_UPDATE_PAGE_SETTING")
                            val pageGuid = elem.getInt("guid")
                            val pageGuData = elem.getString("gudata")
                            pageSettingsIntent.putExtra("INCOMING_REQUEST_UPDATE_PAGE_GUID", pageGuid)
                            pageSettingsIntent.putExtra("INCOMING_REQUEST_UPDATE_PAGE_GUDATA", pageGuData)
                            broadcaster.sendBroadcast(pageSettingsIntent)
                            return
                        }

                        "updateSliderControl" -> {
                            // The slider cases copy each JSON field under the same short key it
                            // had in the message, so sender and receiver must agree on those
                            // names.
                            intent.putExtra("kSCTY", elem.getInt("kSCTY"))
                            intent.putExtra("kSCC", elem.getInt("kSCC"))
                            intent.putExtra("kSCI", elem.getString("kSCI"))
                        }

                        "updateSliderIcon" -> {
                            intent.putExtra("kSIP", elem.getInt("kSIP"))
                            intent.putExtra("I", elem.getString("I"))
                        }

                        "updateSliderBar" -> {
                            intent.putExtra("kSD", elem.getInt("kSD"))
                            intent.putExtra("kSCM", elem.getInt("kSCM"))
                            intent.putExtra("kSCTM", elem.getInt("kSCTM"))
                            intent.putExtra("kSCAC", elem.getInt("kSCAC"))
                            intent.putExtra("kSVAC", elem.getInt("kSVAC"))
                            intent.putExtra("kSCIIVA", elem.getBoolean("kSCIIVA"))
                            intent.putExtra("kSCIUFATS", elem.getBoolean("kSCIUFATS"))
                            intent.putExtra("kSCHRC", elem.getBoolean("kSCHRC"))
                        }

                        "updateSliderText" -> {
                            intent.putExtra("kSTP", elem.getInt("kSTP"))
                            intent.putExtra("T", elem.getString("T"))
                            intent.putExtra("FF", elem.getString("FF"))
                            intent.putExtra("TC", elem.getInt("TC"))
                            intent.putExtra("TA", elem.getInt("TA"))
                            intent.putExtra("TS", elem.getInt("TS"))
                            intent.putExtra("TO", elem.getInt("TO"))
                            intent.putExtra("TELS", elem.getInt("TELS"))
                            intent.putExtra("ITS", elem.getBoolean("ITS"))
                        }

                        "updateSliderBackground" -> {
                            // The background fields are copied under their JSON names, the same
                            // way as in the other slider cases.
                            intent.putExtra("sIsTrans", elem.getBoolean("sIsTrans"))
                            intent.putExtra("sCS", elem.getInt("sCS"))
                            intent.putExtra("sCE", elem.getInt("sCE"))
                            intent.putExtra("sCD", elem.getInt("sCD"))
                            intent.putExtra("sHasC", elem.getBoolean("sHasC"))
                            Log.i("TP", "Unknown message type: $type")
                        }

                        else -> Log.i("TP", "Unknown message type: $type")
                    }
                } catch (e: JSONException) {
                    // A malformed element is logged and skipped; the loop goes on with the next
                    // element, and what it had already added stays on the intent.
                    Log.e("TP", "Error when parcing JSON: " + e.message)
                }
            }
            // The page title and coordinates are added only once, after all elements have been
            // processed, so they describe the last element that supplied them.
            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME", pageTitle)
            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_X", btnX)
            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_Y", btnY)
            broadcaster.sendBroadcast(intent)
        }
    }

    /**
     * The icon payload is forwarded as an unparsed JSON string; parsing is left to whatever
     * receives ACTION_NEW_IMAGE.
     */
    fun onNewIcon(ctx: Context, json: String) {
        val broadcaster = LocalBroadcastManager.getInstance(ctx)
        val intent = Intent("ACTION_NEW_IMAGE")
        intent.putExtra("COMMUNICATION_RESULT_IMAGE_JSON", json)
        broadcaster.sendBroadcast(intent)
    }

    /**
     * Same as onNewIcon, but under a separate action and extra key, so normal and altered icons
     * reach different receivers.
     */
    fun onNewAlteredIcon(ctx: Context, json: String) {
        val broadcaster = LocalBroadcastManager.getInstance(ctx)
        val intent = Intent("ACTION_NEW_ALTERED_IMAGE")
        intent.putExtra("COMMUNICATION_RESULT_ALTERED_IMAGE_JSON", json)
        broadcaster.sendBroadcast(intent)
        Logger.log("TP_TEST", "Communicated the altered icon")
    }

    /**
     * Handles raw requests
     *
     * @param inputDataString raw incoming data
     */
    fun handleRawResponse(context: Context, inputDataString: String) {
        // The split is made at the first '=', so the payload may itself contain '='. For example,
        // "ui={\"a\":\"b=c\"}" gives the type "ui" and the whole JSON as payload. A string with no
        // '=' is ignored without any broadcast.
        val seperator = inputDataString.indexOf("=")
        if (seperator < 0) return
        val broadcaster = LocalBroadcastManager.getInstance(context)
        // indexOf is evaluated again here and gives the same position as seperator.
        val type = inputDataString.substring(0, inputDataString.indexOf("="))
        val json = inputDataString.substring(seperator + 1)
        // Most branches use contains, so the order of the checks matters. A type such as "xufp"
        // still matches "ufp", and "ub" is tested late so that the earlier, more specific types
        // are matched first.
        if (type.contains("ufp")) {
            val intent = Intent("ACTION_UPDATE_DEVICE")
            intent.putExtra("INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON", json)
            broadcaster.sendBroadcast(intent)
        } else if (type.contains("bct")) {
            // The payload must be at least three characters long. For "007Play", the index is the
            // string "007" and the label is "Play".
            val buttonIndex = json.substring(0, 3)
            val label = json.substring(3)
            val intent = Intent("ACTION_UPDATE_DEVICE")
            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_TITLE", label)
            intent.putExtra("INCOMING_REQUEST_UPDATE_BUTTON_INDEX", buttonIndex)
            broadcaster.sendBroadcast(intent)
        } else if (type.contains("upkg")) {
            try {
                // Both JSON syntax errors and any other exception from handleUpdateMessage are
                // logged here and never reach the caller.
                handleUpdateMessage(context, JSONArray(json))
            } catch (e: Exception) {
                Logger.logError("Connection", "Update package not handled: ${e.message}")
            }
        } else if (type == "ui") {
            Logger.log("TP_TEST", "Received normal icon")
            onNewIcon(context, json)
        } else if (type == "uiv2") {
            Logger.log("TP_TEST", "Received altered icon")
            onNewAlteredIcon(context, json)
        } else if (type.contains("rfp")) {
            // A refresh carries a full page JSON, like "ufp", but goes under
            // ACTION_REFRESH_DEVICE.
            val intent = Intent("ACTION_REFRESH_DEVICE")
            intent.putExtra("INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON", json)
            broadcaster.sendBroadcast(intent)
        } else if (type.contains("ub")) {
            // Any type containing "ub" that no earlier branch has taken is treated as a full
            // button update.
            val intent = Intent("ACTION_UPDATE_FULL_BUTTON")
            intent.putExtra("INCOMING_REQUEST_UPDATE_FULL_BUTTON_JSON", json)
            broadcaster.sendBroadcast(intent)
        } else if (type.contains("cval")) {
            // Connector values are logged at error level and passed on as a raw JSON string.
            Log.e("TP", "Incoming: $json")
            val intent = Intent("ACTION_UPDATE_CONNECTOR_VALUE")
            intent.putExtra("JSON_STRING", json)
            broadcaster.sendBroadcast(intent)
        } else {
            // Unknown types are only logged; nothing is broadcast.
            Log.e("TP", "(USB) Found unknown request")
        }
    }
}
