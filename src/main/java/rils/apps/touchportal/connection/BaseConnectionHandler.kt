package rils.apps.touchportal.connection

import android.app.Activity
import android.content.Context

/**
 * A way of talking to the desktop, bound to the activity that shows its dialogs.
 */
abstract class BaseConnectionHandler(val activity: Activity) {

    abstract fun sendMessageToDesktop(jsonString: String)

    abstract fun close()

    abstract fun clearConnectionErrorAlertDialogs()

    abstract fun requestRefreshPage(context: Context, requestRefreshPageModel: RequestRefreshPageModel, result: CommunicatorResult)
}
