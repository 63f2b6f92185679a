/*
 * Sends a slider's value to the desktop on a 100 ms tick instead of on every change. start records
 * the value and runs a timer task at once, then every 100 ms; send only updates the latest value.
 * The task sends only when the value differs from the last one sent. stop cancels the Timer and
 * sends the latest value as a release, so the instance cannot be started again.
 */
package rils.apps.touchportal

import android.content.Context
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.message.MessageEnvelope

class ThrottledMessageSender(val context: Context, val x: Int, val y: Int) {

    var lastValue = 0.0f;

    val TOUCH_PRESS = 1
    val TOUCH_HOLD = 2
    val TOUCH_RELEASE = 3

    val message = MessageEnvelope("SLI", SettingsUtil.getAppIdCode(context), InAppManager.hasUpgradePro)

    /**
     * -1 marks that nothing has been sent yet. The first send is therefore tagged TOUCH_PRESS and
     * later ones TOUCH_HOLD.
     */
    var lastSendValue = -1.0f

    var timer = Timer()
    val data: JSONObject = JSONObject()
            .put("x", x)
            .put("y", y)

    fun start(newValue: Float) {
        this.lastValue = newValue

        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if(lastValue != lastSendValue) {
                    if(lastSendValue == -1.0f)
                        sendSliderValue(lastValue, TOUCH_PRESS)
                    else
                        sendSliderValue(lastValue, TOUCH_HOLD)
                    lastSendValue = lastValue
                }

            }
        }, 0, 100)
    }

    fun send(newValue: Float) {
        this.lastValue = newValue
    }

    fun sendSliderValue(value: Float, type: Int) {
        try {
            data.put("value", value)
            data.put("type", type)
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }

        message.data = data
        Communicator.sendMessageToDesktop(message.toJsonString())
    }

    fun stop() {
        timer.cancel()
        sendSliderValue(lastValue, TOUCH_RELEASE)
    }
}
