/*
 * Sends desktop messages over USB by handing every send to a UsbServerThread, which is started
 * when the handler is built and stopped by close(). When that thread reports a failed send with
 * code 1, an alert is shown on the UI thread. Its wording depends on whether USB debugging is
 * enabled, and only one such alert is shown at a time. requestRefreshPage puts a page request and
 * the current resolution into a PAGE envelope and sends it the same way.
 */
package rils.apps.touchportal.connection

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

import org.json.JSONException
import org.json.JSONObject

import rils.apps.touchportal.R
import rils.apps.touchportal.SettingsUtil
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.message.MessageEnvelope
import rils.apps.touchportal.services.UsbServerThread

class ConnectionUsbHandler(activity: Activity) : BaseConnectionHandler(activity) {

    /**
     * Created and started in init, so messages can be sent as soon as the constructor returns.
     */
    private val usbThread: UsbServerThread

    /**
     * The last connection error alert shown, kept so a second one is not stacked on top and so it
     * can be dismissed later.
     */
    private var dialogMessageUsbFailed: AlertDialog? = null

    init {
        usbThread = UsbServerThread(activity, object: UsbServerThread.Listener {
            override fun onSendMessageFail(msg: String, code: Int) {
                // Only code 1 opens a dialog; other failure codes are ignored here.
                if (code == 1) {
                    showMessageCannotSendToDesktop(code, msg)
                }
            }
        })
        usbThread.start()
    }

    override fun sendMessageToDesktop(jsonString: String) {
        usbThread.sendMessage(jsonString)
    }

    override fun close() {
        Logger.log("USB", "Closing USB connectionhandler")
        usbThread.kill()
    }

    private fun showMessageCannotSendToDesktop(code: Int, msg: String) {
        // The check and the assignment both run on the UI thread, so two failures reported close
        // together cannot both open a dialog.
        activity.runOnUiThread {
            if (this.dialogMessageUsbFailed != null && this.dialogMessageUsbFailed!!.isShowing) {
                return@runOnUiThread
            }

            // The dialog text depends on whether USB debugging is enabled; only the disabled case
            // offers a help link.
            this.dialogMessageUsbFailed = if (ToolUtil.isUsbDebuggingActive(activity)) {
                ToolUtil.showMessage(activity,
                    activity.resources.getString(R.string.main_could_not_connect_by_scanning_title),
                    activity.resources.getString(R.string.main_no_page_refresh_usb)
                )
            } else {
                ToolUtil.showMessageWithHelpLink(activity,
                    activity.resources.getString(R.string.main_no_usb_debugging_title),
                    activity.resources.getString(R.string.main_no_usb_debugging_msg),
                    "https://www.app-vendor.example/faq.php?faqId=connect_through_usb",
                    {})
            }
        }
    }

    override fun clearConnectionErrorAlertDialogs() {
        if (this.dialogMessageUsbFailed != null && this.dialogMessageUsbFailed!!.isShowing) {
            this.dialogMessageUsbFailed!!.dismiss()
        }
    }

    override fun requestRefreshPage(context: Context, requestRefreshPageModel: RequestRefreshPageModel, result: CommunicatorResult) {
        val msg = MessageEnvelope("PAGE", SettingsUtil.getAppIdCode(context), InAppManager.hasUpgradePro)
        // The width and height of the currently displayed page go into the envelope's resolution
        // fields.
        msg.resolutionX = requestRefreshPageModel.currentPageInfo.width
        msg.resolutionY = requestRefreshPageModel.currentPageInfo.height

        // The payload is {pageId: getCurrentPage, pageReset: standard or no-snapshot}; a
        // JSONException only skips the remaining fields, and the envelope is still sent.
        val pageJson = JSONObject()
        try {
            pageJson.put("pageId", "getCurrentPage")
            if (requestRefreshPageModel.updateWithSnapshot) {
                pageJson.put("pageReset", Communicator.PAGE_REFRESH_STANDARD)
            } else {
                pageJson.put("pageReset", Communicator.PAGE_REFRESH_TYPE_NO_SNAPSHOT)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        msg.data = pageJson

        usbThread.sendMessage(msg.toJsonString())
    }

}
