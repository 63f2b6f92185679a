/*
 * Shows a notice explaining that full-screen mode now uses a two-finger double tap to reveal the
 * title bar. The popup fills the screen, and its Ok button records through SettingsUtil that the
 * user was told before it dismisses the window. Dismissing it any other way does not record this,
 * so the caller may show it again.
 */
package rils.apps.touchportal.base

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import rils.apps.touchportal.MainActivity
import rils.apps.touchportal.R
import rils.apps.touchportal.SettingsUtil

object Popups {

    fun showNotifiyTwoTouchFullScreen(activity: Activity) {
        val inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The final true makes the window focusable, so it takes input focus while shown.
        val pw = PopupWindow(inflater.inflate(R.layout.popup_title_image_text_button, null), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true)
        val popupView = pw.contentView
        val tvTitle = popupView.findViewById<TextView>(R.id.popup_title)
        tvTitle.text = "Full Screen mode change"
        val ivImage = popupView.findViewById<ImageView>(R.id.popup_image)
        val tvDescription = popupView.findViewById<TextView>(R.id.popup_description)
        tvDescription.text = "You are using the experimental fullscreen mode and we have changed the sliding behaviour. From this version you need to do a double tap with two fingers on the screen to show the title bar. Please note that if you do this on a button it will also trigger that button twice. "
        val tvButton = popupView.findViewById<TextView>(R.id.popup_button)
        tvButton.text = "Ok"
        tvButton.setOnClickListener {
            SettingsUtil.setUserIsNotifiedOfNewTwoTouchFullScreenMode(activity)
            pw.dismiss()
        }
        // The FragmentActivity check runs second, so an activity matching both types anchors to
        // the content root; if neither matches, the popup is never shown and the user is never
        // marked as notified.
        var parent: View? = null
        if (activity is MainActivity) {
            parent = activity.findViewById(R.id.MainButtonContainer)
        }
        if (activity is FragmentActivity) {
            parent = activity.findViewById(android.R.id.content)
        }
        if (parent != null)
            pw.showAtLocation(parent, Gravity.CENTER, 0, 0)
    }

}
