/*
 * Checks that, with logging switched on, the application's start-up writes the version, the device
 * name and the Wifi port into logs/log.txt under filesDir.
 */
package rils.apps.touchportal

import androidx.preference.PreferenceManager
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TouchPortalApplicationTest {

    @Test
    fun startUpWritesVersionDeviceAndSettingsToTheLogFileWhenLoggingIsOn() {
        // The cast fails if the manifest's application class is not TouchPortalApplication.
        val app = RuntimeEnvironment.getApplication() as TouchPortalApplication
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("Settings_is_log_on", true)
            .putString("Settings_Connection_Port_2", "12135")
            .commit()

        // Robolectric created the application before the test could set the preference: start it again.
        app.onCreate()

        // readText throws if start-up wrote no log file.
        val log = File(app.filesDir, "logs/log.txt").readText()
        // The whole log is the failure message, so a missing line shows what was written instead.
        assertTrue(log, log.contains("Version: 4.2 build 1"))
        assertTrue(log, log.contains("Device: " + android.os.Build.DEVICE))
        assertTrue(log, log.contains("Wifi Port: 12135"))
    }
}
