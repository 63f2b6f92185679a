/*
 * Hides or restores the action bar and system bars when a preference plus the pro upgrade, or a
 * forced flag, calls for it. setImmersiveMode stores that flag in isForced, which showSystemUi
 * reuses when its timer brings immersive mode back. Both public calls then relayout MainActivity's
 * button field 100 ms later, after the window size changes.
 */
package rils.apps.touchportal

import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import rils.apps.touchportal.inapp.InAppManager

object ImmersiveModeApi {
    /**
     * Holds the last forceHudMode given to setImmersiveMode, so the delayed restore in
     * showSystemUi keeps forced mode.
     */
    var isForced = false

    fun isEnabled(context: Context): Boolean {
        // This only works on KitKat, 4.4 +
        if (Build.VERSION.SDK_INT < 19) return false
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Both the preference and the pro upgrade must be true.
        return (prefs.getBoolean("Settings_beta_full_screen", false)
                && InAppManager.hasUpgradePro)
    }

    fun setImmersiveMode(context: Context, decorView: View, forceHudMode: Boolean) {
        isForced = forceHudMode
        if (isEnabled(context) || forceHudMode) {
            if (context is AppCompatActivity) {
                val actionBar = context.supportActionBar
                if (actionBar != null) actionBar.hide()
            }
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        } else {
            if (context is AppCompatActivity) {
                val actionBar = context.supportActionBar
                if (actionBar != null) actionBar.show()
            }
        }

        // We want to skip the field until next UI loop
        doDelayedRedrawButtonField(context)
    }

    fun showSystemUi(context: Context, decorView: View) {
        val handler = Handler()
        // Showing is temporary: after 3500 ms the action bar is hidden again and immersive mode
        // reapplied.
        handler.postDelayed({
            if (context is AppCompatActivity) {
                context.supportActionBar?.hide()
            }
            setImmersiveMode(context, decorView, isForced)
        }, 3500)
        if (context is AppCompatActivity) {
            context.supportActionBar?.show()
        }

        // We want to skip the field until next UI loop
        doDelayedRedrawButtonField(context)
    }

    private fun doDelayedRedrawButtonField(context: Context) {
        val handler = Handler()
        handler.postDelayed({
            // Other contexts get no relayout.
            if (context is MainActivity) {
                context.runOnUiThread { context.layoutButtonField() }
            }
        }, 100)
    }
}
