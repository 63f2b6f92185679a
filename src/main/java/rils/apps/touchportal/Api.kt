/*
 * Collects the string keys and action names the app shares for intents, message payloads and page
 * and button JSON, plus a few helpers built on them. getRequestCurrentPageMessage packs the
 * current page's width and height and a refresh mode into a MessageEnvelope whose data asks for
 * the current page. getIconPathByFilename turns an icon name into a path under the app's files
 * directory, preferring an ia_ prefixed copy when InAppManager.hasGraphicsUpgradeIconEditor is
 * set. generateCodePrefix joins a zero-padded number, a full-version digit, a fixed digit and the
 * app id code into one string.
 */
package rils.apps.touchportal

import android.content.Context
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.connection.RequestRefreshPageModel
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.message.MessageEnvelope

object Api {

    /**
     * Action names whose values equal their constant names.
     */
    const val ACTION_REFRESH_DEVICE = "ACTION_REFRESH_DEVICE"
    const val ACTION_UPDATE_BUTTON = "ACTION_UPDATE_BUTTON"
    const val ACTION_UPDATE_FULL_BUTTON = "ACTION_UPDATE_FULL_BUTTON"
    const val ACTION_UPLOAD_IMAGE = "ACTION_UPLOAD_IMAGE"
    const val ACTION_NEW_IMAGE = "ACTION_NEW_IMAGE"
    const val ACTION_NEW_ALTERED_IMAGE = "ACTION_NEW_ALTERED_IMAGE"
    const val ACTION_OTHER_SETTINGS = "ACTION_OTHER_SETTINGS"
    const val ACTION_UPDATE_CONNECTOR_VALUE = "ACTION_UPDATE_CONNECTOR_VALUE"

    const val ACTION_UPDATE_DEVICE = "ACTION_UPDATE_DEVICE"
    const val ACTION_UPDATE_PAGE_SETTING = "ACTION_UPDATE_PAGE_SETTING"

    const val JSON_STRING = "JSON_STRING"

    /**
     * Keys for incoming page and button update requests; each value equals its constant name, so
     * no two of them collide.
     */
    const val INCOMING_REQUEST_UPDATE_PAGE_GUID = "INCOMING_REQUEST_UPDATE_PAGE_GUID"
    const val INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON = "INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON"
    const val INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON = "INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON"
    const val INCOMING_REQUEST_UPDATE_PAGE_GUDATA = "INCOMING_REQUEST_UPDATE_PAGE_GUDATA"

    const val INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND = "INCOMING_REQUEST_UPDATE_PAGE_BACKGROUND"

    const val INCOMING_REQUEST_UPDATE_FULL_BUTTON_JSON = "INCOMING_REQUEST_UPDATE_FULL_BUTTON_JSON"

    const val INCOMING_REQUEST_UPDATE_BUTTON_GUID = "INCOMING_REQUEST_UPDATE_BUTTON_GUID"
    const val INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED = "INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED"
    const val INCOMING_REQUEST_UPDATE_BUTTON_BG_START = "INCOMING_REQUEST_UPDATE_BUTTON_BG_START"
    const val INCOMING_REQUEST_UPDATE_BUTTON_BG_END = "INCOMING_REQUEST_UPDATE_BUTTON_BG_END"
    const val INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION = "INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION"
    const val INCOMING_REQUEST_UPDATE_BUTTON_TITLE = "INCOMING_REQUEST_UPDATE_BUTTON_TITLE"
    const val INCOMING_REQUEST_UPDATE_BUTTON_ICON = "INCOMING_REQUEST_UPDATE_BUTTON_ICON"
    const val INCOMING_REQUEST_UPDATE_BUTTON_ALT_ICON = "INCOMING_REQUEST_UPDATE_BUTTON_ALT_ICON"
    const val INCOMING_REQUEST_UPDATE_BUTTON_FONT = "INCOMING_REQUEST_UPDATE_BUTTON_FONT"
    const val INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT"
    const val INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION"
    const val INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE"
    const val INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR"
    const val INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS = "INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS"
    const val INCOMING_REQUEST_UPDATE_BUTTON_COLS = "INCOMING_REQUEST_UPDATE_BUTTON_COLS"
    const val INCOMING_REQUEST_UPDATE_BUTTON_ROWS = "INCOMING_REQUEST_UPDATE_BUTTON_ROWS"
    const val INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW = "INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW"
    const val INCOMING_REQUEST_UPDATE_BUTTON_TEXT_HORIZONTAL_OFFSET = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_HORIZONTAL_OFFSET"
    const val INCOMING_REQUEST_UPDATE_BUTTON_TEXT_OFFSET = "INCOMING_REQUEST_UPDATE_BUTTON_TEXT_OFFSET"
    const val INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY = "INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY"
    const val INCOMING_REQUEST_UPDATE_BUTTON_X = "INCOMING_REQUEST_UPDATE_BUTTON_X"
    const val INCOMING_REQUEST_UPDATE_BUTTON_Y = "INCOMING_REQUEST_UPDATE_BUTTON_Y"
    const val INCOMING_REQUEST_UPDATE_BUTTON_GUDATA = "INCOMING_REQUEST_UPDATE_BUTTON_GUDATA"
    const val INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE = "INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE"
    const val INCOMING_REQUEST_UPDATE_BUTTON_INDEX = "INCOMING_REQUEST_UPDATE_BUTTON_INDEX"
    const val INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME = "INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME"
    const val INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER = "INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER"

    /**
     * getRequestCurrentPageMessage uses this as the pageId value;
     * OUTGOING_REQUEST_COMMUNICATION_MSG_GET_CURRENT_PAGE holds the same string, but editing one
     * constant does not change the other.
     */
    const val COMMUNICATION_MSG_GET_CURRENT_PAGE = "getCurrentPage"
    const val COMMUNICATION_NEEDS_PING = "NEED_PING"
    const val COMMUNICATION_RESULT_PAGE = "COMMUNICATION_RESULT_PAGE"
    const val COMMUNICATION_RESULT_IMAGE_NAME = "COMMUNICATION_RESULT_IMAGE_NAME"
    const val COMMUNICATION_RESULT_IMAGE = "COMMUNICATION_RESULT_IMAGE"
    const val COMMUNICATION_RESULT_IMAGE_JSON = "COMMUNICATION_RESULT_IMAGE_JSON"
    const val COMMUNICATION_RESULT_ALTERED_IMAGE_JSON = "COMMUNICATION_RESULT_ALTERED_IMAGE_JSON"

    const val OUTGOING_REQUEST_COMMUNICATION_MSG_GET_CURRENT_PAGE = "getCurrentPage"
    const val INCOMING_MESSAGE_NEW_IMAGE = "INCOMING_MESSAGE_NEW_IMAGE"

    const val INCOMING_REQUEST_TEMP_STORE_VISUALS = "INCOMING_REQUEST_TEMP_STORE_VISUALS"
    const val INCOMING_REQUEST_RESTORE_TEMP_VISUALS = "INCOMING_REQUEST_RESTORE_TEMP_VISUALS"

    /**
     * Shares the value BG with KEY_PERF_TOUCHOBJECT_BACKGROUND_COLOR, so in one JSONObject a put
     * under either key replaces the entry stored under the other.
     */
    const val KEY_PAGE_BG = "BG"
    /**
     * Same value as KEY_TOUCHOBJECT_TITLE, so page and touch-object titles use one key name.
     */
    const val KEY_PAGE_TITLE = "KEY_TITLE"

    const val KEY_PAGE_ID = "KEY_ID"
    const val KEY_ROWS = "KEY_ROWS"
    const val KEY_COLUMNS = "KEY_COLUMNS"

    const val KEY_PAGE_LAYOUT_ROWS = "KEY_PAGE_LAYOUT_ROWS"
    const val KEY_PAGE_LAYOUT_COLUMNS = "KEY_PAGE_LAYOUT_COLUMNS"

    /**
     * A page's touch objects have two key names, KEY_TOUCH_OBJECTS and BUTTONS; a lookup under one
     * does not find data stored under the other.
     */
    const val KEY_PAGE_TOUCH_OBJECTS = "KEY_TOUCH_OBJECTS"
    const val KEY_PAGE_NEW_TOUCH_OBJECTS = "BUTTONS"

    const val KEY_PAGE_SHOULD_MAXIMIZE_BUTTONS = "MAX"
    const val KEY_PAGE_SHOULD_GROUP_BUTTONS = "kGB"

    const val KEY_TOUCHOBJECT_TITLE = "KEY_TITLE"
    const val KEY_TOUCHOBJECT_IMAGE_PATH = "KEY_IMAGE_NAME"
    const val KEY_TOUCHOBJECT_IMAGE_BASE64 = "KEY_BASE64_IMAGE"
    const val KEY_TOUCHOBJECT_BACKGROUND_COLOR = "KEY_BACKGROUND_COLOR"
    const val KEY_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT = "KEY_BACKGROUND_IS_TRANSPARENT"
    const val KEY_TOUCHOBJECT_TEXT_COLOR = "KEY_TEXT_COLOR"
    const val KEY_TOUCHOBJECT_TEXT_POSITION = "KEY_TEXT_POSITION"
    const val KEY_TOUCHOBJECT_ACTIONS = "KEY_ACTIONS"
    const val KEY_TOUCHOBJECT_IS_ICON_STRETCHED = "KEY_IS_ICON_STRETCHED"
    const val KEY_TOUCHOBJECT_HAS_ROUNDED_CORNERS = "KEY_BACKGROUND_IS_ROUNDED"
    const val KEY_TOUCHOBJECT_COLUMN_SPAN = "COLS"
    const val KEY_TOUCHOBJECT_ROW_SPAN = "ROWS"

    const val KEY_BACKGROUND_IMAGE = "BGI"

    const val KEY_BUTTON_MARGIN = "BTN_MARGIN"
    const val KEY_FIELD_MARGIN = "kFM"

    /**
     * Short key names for touch-object properties, many paired by name with a longer
     * KEY_TOUCHOBJECT constant for the same property, such as T with KEY_TITLE and A with
     * KEY_ACTIONS.
     */
    const val KEY_PERF_TOUCHOBJECT_HAS_ROUNDED_CORNERS = "BiR"

    const val KEY_PERF_TOUCHOBJECT_TITLE = "T"

    const val KEY_PERF_FONT_FAMILY = "FF"
    const val KEY_PERF_TOUCHOBJECT_TEXT_SIZE = "TS"
    const val KEY_PERF_TOUCHOBJECT_TEXT_COLOR = "TC"
    const val KEY_PERF_TOUCHOBJECT_TEXT_POSITION = "TP"
    const val KEY_PERF_TOUCHOBJECT_TEXT_OFFSET = "TO"
    const val KEY_PERF_TOUCHOBJECT_TEXT_USE_SHADOW = "ITS"
    const val KEY_PERF_TOUCHOBJECT_TEXT_ALIGNMENT = "TA"

    const val KEY_PERF_TOUCHOBJECT_IMAGE_PATH = "I"
    const val KEY_PERF_TOUCHOBJECT_IMAGE_BASE64 = "B64I"
    const val KEY_PERF_TOUCHOBJECT_BACKGROUND_COLOR = "BG"
    const val KEY_PERF_TOUCHOBJECT_BACKGROUND_DIRECTION = "BD"
    const val KEY_PERF_TOUCHOBJECT_BACKGROUND_ENDCOLOR = "BE"

    const val KEY_PERF_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT = "BiT"

    const val KEY_PERF_TOUCHOBJECT_ACTIONS = "A"

    const val KEY_PERF_TOUCHOBJECT_IS_ICON_STRETCHED = "IiS"

    const val PRODUCT_ID_FULL_VERSION = "touchportal_full_version"

    /**
     * Builds a PAGE message that asks for the current page: the app id code and pro flag, the
     * page's width and height as resolution, and data holding pageId and pageReset.
     */
    @JvmStatic
    fun getRequestCurrentPageMessage(context: Context, requestRefreshPageModel: RequestRefreshPageModel): MessageEnvelope {
        val messageEnvelope = MessageEnvelope("PAGE", SettingsUtil.getAppIdCode(context), InAppManager.hasUpgradePro)
        messageEnvelope.resolutionX = requestRefreshPageModel.currentPageInfo.width
        messageEnvelope.resolutionY = requestRefreshPageModel.currentPageInfo.height

        val dataObj = JSONObject()
        try {
            dataObj.put("pageId", COMMUNICATION_MSG_GET_CURRENT_PAGE)
            // updateWithSnapshot picks the refresh type: true sends PAGE_REFRESH_STANDARD, false
            // sends PAGE_REFRESH_TYPE_NO_SNAPSHOT.
            if(requestRefreshPageModel.updateWithSnapshot) {
                dataObj.put("pageReset", Communicator.PAGE_REFRESH_STANDARD)
            }
            else {
                dataObj.put("pageReset", Communicator.PAGE_REFRESH_TYPE_NO_SNAPSHOT)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        messageEnvelope.data = dataObj

        return messageEnvelope
    }

    /**
     * Maps an icon filename to an absolute path under filesDir/icons; the default path is not
     * checked, so it can name a file that does not exist.
     */
    @JvmStatic
    fun getIconPathByFilename(context: Context, iconFilename: String) : String {
        // isBlank is true for empty or whitespace-only names, which return an empty string rather
        // than the bare icons directory path.
        if(iconFilename.isBlank()) {
            return ""
        }

        // For play.png with the flag set, filesDir/icons/ia_play.png is returned if it exists;
        // otherwise, or with the flag off, the result is filesDir/icons/play.png.
        if(InAppManager.hasGraphicsUpgradeIconEditor) {
            val customIcon = File(context.filesDir.absolutePath + "/icons/ia_" + iconFilename)
            if(customIcon.exists()) {
                return customIcon.absolutePath
            }
        }

        return context.filesDir.absolutePath + "/icons/" + iconFilename
    }

    fun getSendUpgradeInfo(context: Context): Any {
        TODO("Not yet implemented")
    }

    /**
     * Joins four parts in a fixed order: the zero-padded number, the full-version digit, the fixed
     * 1, then the app id code from SettingsUtil, which receives the nullable context as given.
     */
    fun generateCodePrefix(context: Context?, isFullVersion: Boolean): String {
        // 214 has three digits, so the loop runs once and prefix becomes 0214; with isFullVersion
        // true the result starts 021411, with false 021401, followed by the app id code.
        var prefix = 214.toString()

        // Left-pad the code with zeros to four digits
        while(prefix.length < 4) {
            prefix = "0$prefix"
        }

        val pro = if(isFullVersion) {
            "1"
        } else {
            "0"
        }
        val smartphone = "1"

        return prefix + pro + smartphone + SettingsUtil.getAppIdCode(context)
    }
}
