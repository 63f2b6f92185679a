/*
 * Decides whether to show the rate dialog, keeping the rated flag and the days-used counter in
 * atomics that init loads from SettingsUtil, so init should run before tryRateApp. tryRateApp
 * passes through staged checks: the Pro upgrade is owned, at least ten days have been used, and no
 * dialog has yet been shown in this process. setRated stores the flag in the default shared
 * preferences and updates memory.
 */
package rils.apps.touchportal

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.inapp.InAppManager

object RatingManager {

    val isRated = AtomicBoolean(false) // has the user interacted with the rating option.
    val daysUsed = AtomicInteger(0) // days counter
    private val isShowingRateThisApp = AtomicBoolean(false)

    fun init(context: Context) {
        isRated.set(SettingsUtil.isAppRated(context = context))
        daysUsed.set(SettingsUtil.getDaysUsed(context = context))
    }

    fun tryRateApp(context: Activity) {
        Logger.log("Rating", "Checking if rating modal should show.")
        if (!isRated.get()) {
            // Each stage advances only when its check passes, so a failed check skips every later
            // stage.
            var stage = 0
            if (stage == 0) {
                if (InAppManager.hasUpgradePro) {
                    stage = 1
                    Logger.log("Rating", "First check... OK")
                }
            }
            if (stage == 1) {
                if (daysUsed.get() >= 10) {
                    stage = 2
                    Logger.log("Rating", "Second check (" + daysUsed.get() + ")... OK")
                } else {
                    Logger.log("Rating", "Second check (" + daysUsed.get() + ")... NOT OK")
                }
            }
            if (stage == 2) {
                // compareAndSet lets only the first caller show the dialog; this flag is private
                // and only set here, so later calls stop at the third check.
                if (isShowingRateThisApp.compareAndSet(false,true)) {
                    Logger.log("Rating", "Third check... OK")
                    ToolUtil.showRateDialog(context)
                    Logger.log("Rating", "Triggered, set back settings")
                    // Lowers the in-memory counter below the threshold of 10; this method does not
                    // write the new value to preferences.
                    daysUsed.set(5)
                } else{
                    Logger.log("Rating", "Third check... NOT OK")
                }
            }
        } else {
            Logger.log("Rating", "Rating already done.")
        }
    }

    fun setRated(context: Context) {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(context)
        // Uses the "isRated" key in the default shared preferences.
        sharedPref.edit().putBoolean("isRated", true).apply()
        isRated.set(true)
    }

}
