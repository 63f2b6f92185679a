package rils.apps.touchportal.message

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

import rils.apps.touchportal.SettingsUtil
import rils.apps.touchportal.TouchPortalApplication
import rils.apps.touchportal.base.Page
import rils.apps.touchportal.inapp.InAppManager

/**
 * Wraps the data that is sent to TouchPortal
 * Class MessageEnvelope
 */
class MessageEnvelope
/**
 * Create a new Message object
 *
 * @param type the type of message
 * @param accessToken the access token used for the connection
 * @param upgradePro whether we have pro or not
 */(
    /**
     * Message type
     * @see MessageEnvelope.MESSAGE_TYPE_BUTTON_ACTION
     * @see MessageEnvelope.MESSAGE_TYPE_TEST_CONNECTION
     */
    var type: String, var accessToken: String,
    /**
     * Whether or not to set the pro flag
     */
    var upgradePro: Boolean
) {
    var upgradeMulti = false
    var upgradeSliders = false
    // Sent as the string "214", not as a number.
    var appcode: String? = Integer.toString(214)
    var data: JSONObject = JSONObject()
    // -1 marks a resolution that was never set. Only button and ping messages copy Page.info into
    // these fields, so page and image requests go out with -1.
    var resolutionX = -1
    var resolutionY = -1

    /**
     * Return the object as a Json object
     *
     * @return the current object as a new JSONObject instance
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put(PARAM_VERSION, 1)
        json.put(PARAM_OS, "Android")
        // Orientation and the version above are constants, independent of the device state.
        json.put(PARAM_ORIENTATION, 0)
        json.put(PARAM_RESOLUTION_X, resolutionX)
        json.put(PARAM_RESOLUTION_Y, resolutionY)
        json.put(PARAM_APP_CODE, appcode)
        json.put(PARAM_TYPE, type)
        json.put(PARAM_ACCESS_TOKEN, accessToken)
        json.put(PARAM_UPGRADE_PRO, upgradePro)
        json.put(PARAM_UPGRADE_SLIDERS, upgradeSliders)
        json.put(PARAM_UPGRADE_MULTI, upgradeMulti)
        json.put(PARAM_DATA, data)
        // Rebuilt on every call from InAppManager's current flags, so it reflects purchases at
        // serialization time. pUP is fixed when the envelope is created, so the two can disagree
        // if a purchase lands in between. The string keys are fixed codes paired with their flags.
        json.put(PARAM_UPGRADEINFO, JSONObject().also {
            it.put("1", InAppManager.hasUpgradePro)
            it.put("101", InAppManager.hasGraphicsUpgradeEdges)
            it.put("201", InAppManager.hasGraphicsUpgradeRgb)
            it.put("501", InAppManager.hasGraphicsUpgradeRetroLC)
            it.put("601", InAppManager.hasGraphicsUpgradeIconEditor)
            it.put("701", InAppManager.hasUpgradeMultipleDevices)
        })

        // Read at serialization time, not when the envelope is created.
        json.put(PARAM_DEVICE_NAME, TouchPortalApplication.deviceName)

        return json
    }

    /**
     * Return the data in Json format as a String
     *
     * @return the Json as a string
     */
    fun toJsonString(): String {
        // Each call builds a new JSONObject, so the string always reflects the current field
        // values.
        return toJson().toString()
    }

    companion object {
        const val MESSAGE_TYPE_BUTTON_ACTION: String = "BTN" //Simple button press

        const val MESSAGE_TYPE_BUTTON_DOWN_ACTION: String = "BTND" //Button press down

        const val MESSAGE_TYPE_BUTTON_UP_ACTION: String = "BTNU" //Button lift

        const val MESSAGE_TYPE_REQUEST_PAGE: String = "PAGE"

        const val MESSAGE_TYPE_REQUEST_IMAGE: String = "IMG"

        const val MESSAGE_TYPE_SLIDER_VALUE_ACTION: String = "SLI"

        const val MESSAGE_TYPE_TEST_CONNECTION: String = "PING"


        const val PARAM_VERSION: String = "v"
        /**
         * The operating System
         */
        const val PARAM_OS: String = "pOS"
        /**
         * Device Orientation
         */
        const val PARAM_ORIENTATION: String = "pSO"
        /**
         * Screen resolution
         */
        const val PARAM_RESOLUTION_X: String = "pRX"
        const val PARAM_RESOLUTION_Y: String = "pRY"

        const val PARAM_APP_CODE: String = "pAC"

        const val PARAM_UPGRADE_PRO: String = "pUP"

        const val PARAM_UPGRADE_SLIDERS: String = "pUS"

        const val PARAM_UPGRADE_MULTI: String = "pUM"

        const val PARAM_DATA: String = "pD"
        const val PARAM_DEVICE_NAME: String = "pDN"

        const val PARAM_UPGRADEINFO: String = "pUI"
        /**
         * Message type
         */
        const val PARAM_TYPE: String = "pT"
        /**
         * Access Token
         */
        const val PARAM_ACCESS_TOKEN: String = "pAT"


        /**
         * Resolution is left at -1 for image requests.
         */
        @Throws(JSONException::class)
        fun createImageRequestMessage(context: Context, imageName: String, x: Int, y: Int): MessageEnvelope {
            val data = JSONObject()
            data.put("imageName", imageName)
            data.put("x", x)
            data.put("y", y)
            return MessageEnvelope(
                MESSAGE_TYPE_REQUEST_IMAGE,
                SettingsUtil.getAppIdCode(context),
                InAppManager.hasUpgradePro
            ).also { m ->
                m.data = data
            }
        }

        /**
         * Create a button press message
         *
         * @param context the context used to read the app id code
         * @param x the x position of the press
         * @param y the y position of the press
         * @param pressType 1 for press down, 2 for lift, anything else for a simple press
         * @return the new message
         */
        fun createButtonPressMessage(
            context: Context, x: Int, y: Int,
            pressType: Int
        ): MessageEnvelope {
            // 1 maps to BTND and 2 maps to BTNU. Every other value, including 0 and negatives,
            // falls back to a plain BTN.
            val messageType = when (pressType) {
                1 -> {
                    MESSAGE_TYPE_BUTTON_DOWN_ACTION
                }

                2 -> {
                    MESSAGE_TYPE_BUTTON_UP_ACTION
                }

                else -> {
                    MESSAGE_TYPE_BUTTON_ACTION
                }
            }


            val data = JSONObject()
            data.put("x", x)
            data.put("y", y)
            return MessageEnvelope(
                messageType,
                SettingsUtil.getAppIdCode(context),
                InAppManager.hasUpgradePro
            ).also { m ->
                m.data = data
                // Page.info is read once here, so a later page size change is not reflected in
                // this envelope.
                m.resolutionX = Page.info.width
                m.resolutionY = Page.info.height
            }
        }

        /**
         * Create a ping message
         *
         * @param context the context used to read the app id code
         * @return the new message
         */
        @Throws(JSONException::class)
        fun createPingMessage(context: Context): MessageEnvelope {
            val data = JSONObject()
            data.put("x", -1)
            data.put("y", -1)
            data.put("strvalue", "pingtp")
            // The type is an empty string, not MESSAGE_TYPE_TEST_CONNECTION. This message is told
            // apart by the "strvalue" entry in data, with x and y set to -1.
            val envelope = MessageEnvelope(
                "",
                SettingsUtil.getAppIdCode(context),
                InAppManager.hasUpgradePro
            )
            envelope.data = data
            envelope.resolutionX = Page.info.width
            envelope.resolutionY = Page.info.height
            return envelope
        }
    }
}
