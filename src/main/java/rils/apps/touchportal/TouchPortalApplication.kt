/*
 * Sets up process-wide services when the app starts. It points logging at logs/log.txt under the
 * app's files directory and writes a startup block with version, device, connection and
 * screensaver settings. It then stores the device and instance names in the companion object and
 * initializes Fresco and the connection profiles. Logging is switched on or off from the
 * Settings_is_log_on preference, off by default, before the first entry is written.
 */
package rils.apps.touchportal

import android.os.Build
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import com.facebook.drawee.backends.pipeline.Fresco
import java.io.File
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.connectionprofiles.ConnectionProfileManager

class TouchPortalApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        Logger.logFile = File(filesDir.absolutePath + "/logs/log.txt")
        Logger.sanitize()

        Logger.setEnableLogging(PreferenceManager.getDefaultSharedPreferences(this@TouchPortalApplication).getBoolean("Settings_is_log_on", false))

        Logger.log("Startup", "**************************************************")
        Logger.log("Info", "Version: " + BuildConfig.VERSION_NAME)
        Logger.log("Info", "Version code: " + BuildConfig.VERSION_CODE)
        Logger.logTimeStamp("Info")
        Logger.log("Info", "-")
        Logger.log("Info", "Device: " + Build.DEVICE)
        Logger.log("Info", "Brand: " + Build.BRAND)
        Logger.log("Info", "Manufacturer: " + Build.MANUFACTURER)
        Logger.log("Info", "Model: " + Build.MODEL)
        // Replaces the default Android Device with the name from ToolUtil. Code that reads
        // deviceName before onCreate sees the default.
        deviceName = ToolUtil.getDeviceName(this@TouchPortalApplication)
        Logger.log("Info", "Name: $deviceName")
        Logger.log("Info", "-")
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@TouchPortalApplication)
        // Values are logged as stored, with - for any string setting that is unset.
        Logger.log("Settings", "Connection Type: " + sharedPreferences.getString("Settings_connection_type", "-"))
        Logger.log("Settings", "Server IP: " + sharedPreferences.getString("Settings_Connection_IpAddress", "-"))
        Logger.log("Settings", "Wifi Port: " + sharedPreferences.getString("Settings_Connection_Port_2", "-"))
        Logger.log("Settings", "USB Port: " + sharedPreferences.getString("Settings_Connection_Port_Usb", "-"))
        Logger.log("Settings", "Screensaver type: " + sharedPreferences.getString("Settings_screensaver_type", "-"))
        Logger.log("Settings", "Screensaver duration: " + sharedPreferences.getString("Settings_screensaver_duration", "-"))
        Logger.log("Settings", "Screensaver behavior: " + sharedPreferences.getString("Settings_screensaver_behavior", "-"))
        Logger.log("Settings", "Wake Lock: " + sharedPreferences.getBoolean("Settings_is_wake_lock_on", false))
        Logger.log("Settings", "Experimental Full Screen: " + sharedPreferences.getBoolean("Settings_beta_full_screen", false))
        Logger.log("Settings", "-")

        // Check if device has a name set
        instanceName = sharedPreferences.getString("Settings_device_id", "Touch Portal Instance") ?: "Touch Portal Instance"

        // Initialize image loading library
        Fresco.initialize(this@TouchPortalApplication)
        Logger.log("Startup", "Initialized image library")

        ConnectionProfileManager.initialize(this@TouchPortalApplication)
        Logger.log("Startup", "Initialized connection profiles")
    }

    /**
     * Holds the values set in onCreate for other code to read. They are plain mutable fields, so
     * any code can overwrite them.
     */
    companion object {

        var deviceName = "Android Device"

        // A name set by the user to identify the device
        var instanceName = "Touch Portal Instance"
    }
}
