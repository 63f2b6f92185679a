/*
 * Keeps app-wide screensaver state and a countdown. When the countdown runs out, it snapshots
 * MainActivity's current page and opens ScreensaverActivity for a result. updateSettings must run
 * first: it stores a weak reference to the activity and loads type, behaviour and duration.
 * restart and start then arm a timer only when the type is not "None". Without a stored activity,
 * or after that activity has been collected, the timer ends without effect.
 */
package rils.apps.touchportal.screensaver

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import java.lang.ref.WeakReference
import rils.apps.touchportal.MainActivity

object ScreensaverManager {

    /**
     * Request code used to start ScreensaverActivity, so MainActivity can recognise the result
     * that comes back.
     */
    const val RESULT_SCREENSAVER = 1674

    var type = "None"
    var behaviour = "When Pressed"
    private var durationString = ScreensaverModel.DEFAULT_DURATION
    private var duration = 30000
    private var screenSaverCountDown: CountDownTimer? = null

    /**
     * Held weakly so this singleton does not keep a destroyed activity alive.
     */
    internal var activity: WeakReference<MainActivity>? = null

    fun updateSettings(mainActivity: MainActivity) {
        activity = WeakReference(mainActivity)
        durationString = "${ScreensaverModel.getDuration(mainActivity)}"
        // Converts seconds to milliseconds: " 45 " trims to 45 and gives 45000. A non-number falls
        // back to 30000. So does a null preference, which the template above turns into the text
        // "null".
        duration = try {
            durationString.trim().toInt() * 1000
        } catch (e: NumberFormatException) {
            30000
        }
        type = "${ScreensaverModel.getType(mainActivity)}"
        behaviour = "${ScreensaverModel.getBehavior(mainActivity)}"
    }


    fun restart() {
        screenSaverCountDown?.cancel()
        if (type != "None") start()
    }

    fun start() {
        // Each call builds a new timer from the current duration, so updateDuration takes effect
        // only at the next start; the timer ticks every second, but onTick does nothing.
        screenSaverCountDown = object :
            CountDownTimer(duration.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                activity?.get()?.apply {
                    createSnapshotCurrentPage()
                    startActivityForResult(
                        Intent(this, ScreensaverActivity::class.java),
                        RESULT_SCREENSAVER
                    )
                }
            }
        }
        if (type != "None") screenSaverCountDown?.start()
    }

    fun cancel() {
        screenSaverCountDown?.cancel()
    }

    fun updateDuration(durationInSecs: Int) {
        // Only stores the new length; a countdown already running keeps its old length until
        // restart.
        duration = durationInSecs * 1000
    }
}
