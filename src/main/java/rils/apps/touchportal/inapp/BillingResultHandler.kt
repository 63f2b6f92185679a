/*
 * Wraps one billing result to tell success from failure and to turn each failure response code
 * into a message for the user. isOkOrShowMessage combines both steps: it checks isOk and, on
 * failure, posts a dialog with the matching text. Callers can then stop their purchase flow on a
 * false return.
 */
package rils.apps.touchportal.inapp

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

import rils.apps.touchportal.ToolUtil

class BillingResultHandler(val billingResult: BillingResult)
{
    /**
     * Only the OK code counts as success, so every other code is a failure, ITEM_ALREADY_OWNED
     * included.
     */
    val isOk: Boolean
        get() {
            return billingResult.responseCode == BillingClient.BillingResponseCode.OK
        }

    fun getErrorMessage(): String
    {
        // Returns an empty string for a successful result, so check isOk before showing the
        // message.
        return if(!isOk) {
            // Any response code not listed below falls through to a fixed generic message.
            when(billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> "You have canceled the in-app purchase."
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "Could not handle in-app purchases. There seems to be some issues with the network (or Googles services)"
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "Could not handle in-app purchases. It seems your services need to be updated. (3)"
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "Could not handle in-app purchases. The requested item does not exist (4)"
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "Could not handle in-app purchases. System is corrupted. (5)"
                BillingClient.BillingResponseCode.ERROR -> "Could not handle in-app purchases. Unknown error (6)"
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "You already own this item."
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "Could not consume the in-app item. The item is not owned. (8)"
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Could not handle in-app purchases. It seems your Google services and/or your Google Play Store needs to be updated. (-2)"
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "Could not handle in-app purchases. The play store seems to be disconnected. This can happen when it is updated while Touch Portal is still active. Please restart the app fully."
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "Could not handle in-app purchases. There seems to be some problems at Google. Time out from the server."
                else -> "Unknown error 281009"
            }
        } else ""
    }

    /**
     * Returns at once, before the dialog appears, because the dialog is only queued on the UI
     * thread. This lets callers on background threads use it.
     */
    fun isOkOrShowMessage(activity: Activity): Boolean
    {
        if(!isOk) {
            activity.runOnUiThread {
                ToolUtil.showMessage(activity, "Something went wrong...", getErrorMessage())
            }
            return false
        }
        return true
    }


}
