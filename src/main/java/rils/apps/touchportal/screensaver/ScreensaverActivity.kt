/*
 * Shows a full-screen screensaver that hides the status and navigation bars and closes when its
 * view is tapped, returning to the activity that started it. The window is set up in onCreate. The
 * keep-screen-on flag is re-read from preferences on every onResume. Immersive mode is applied
 * again whenever the window regains focus.
 */
package rils.apps.touchportal.screensaver

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import rils.apps.touchportal.ImmersiveModeApi
import rils.apps.touchportal.R
import rils.apps.touchportal.base.Logger

class ScreensaverActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Added unconditionally so the screen stays on from creation; onResume then keeps or
        // clears it according to the user's setting.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        //hide interface
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.screen_saver)
        // Tapping the screensaverView layout ends the screensaver, and finish() returns to the
        // MainActivity that launched it with RESULT_SCREENSAVER.
        findViewById<LinearLayout>(R.id.screensaverView).setOnClickListener {
            Logger.log("ScreenSaver", "Closed")
            finish()
        }
        Logger.log("ScreenSaver", "Created")
    }

    override fun onResume() {
        super.onResume()
        Logger.log("ScreenSaver", "Continued")
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Defaults to true, so with no saved setting the screen is kept on; it is read again on
        // each resume, so a change made meanwhile applies.
        val isWakeLockOn = preferences.getBoolean("Settings_is_wake_lock_on", true)
        if (isWakeLockOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            // Passing 0 as the value and the flag as the mask clears only FLAG_KEEP_SCREEN_ON,
            // leaving the fullscreen flag from onCreate in place.
            window.setFlags(
                0,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Applied again each time focus returns, because bars hidden in onCreate can reappear
        // after another window, such as a dialog, takes focus.
        if (hasFocus) {
            window.decorView.apply {
                ImmersiveModeApi.setImmersiveMode(this@ScreensaverActivity, this, true)
            }
        }
    }
}
