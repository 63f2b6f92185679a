/*
 * Reads the screensaver's type, behaviour and duration as strings from the default shared
 * preferences. When a key is absent it falls back to "None", "When Pressed" and "30". The
 * constants name the accepted values; the duration is seconds in text form, which
 * ScreensaverManager parses.
 */
package rils.apps.touchportal.screensaver

import android.content.Context
import android.preference.PreferenceManager

object ScreensaverModel {

    const val TYPE_NONE = "None"
    const val TYPE_NORMAL = "Normal"
    const val TYPE_COLORED = "Colored"

    const val DEFAULT_DURATION = "30"

    const val BEHAVIOR_BUTTON_PRESS = "When Pressed"
    const val BEHAVIOR_BUTTON_AND_FEEDBACK_PRESS = "When Pressed and on Feedback"

    fun getDuration(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString("Settings_screensaver_duration", DEFAULT_DURATION)

    fun getType(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString("Settings_screensaver_type", ScreensaverModel.TYPE_NONE)

    fun getBehavior(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getString("Settings_screensaver_behavior", BEHAVIOR_BUTTON_PRESS)
}
