/*
 * Opens SettingsFragment through MainActivity's options menu, with the app connected to a local
 * DesktopStub, and checks how entries are validated, stored and acted on. enter imitates a
 * preference dialog: the change listener runs first, and the value is stored only if the listener
 * accepts it. awaitLogin polls a stub's received messages in real time, because reconnects run off
 * the main thread. open runs before each test and close after it; other holds a second stub that
 * some tests start.
 */
package rils.apps.touchportal

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import desktopstub.DesktopStub
import java.io.OutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.lockAllUpgrades

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private val stub = DesktopStub().start(0)
    /**
     * Null unless a test starts a second stub; close stops it only when set.
     */
    private var other: DesktopStub? = null
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var settings: SettingsFragment

    /** The page at the stand-in, then Settings from the options menu, as a user opens it. */
    @Before
    fun open() {
        // Locks upgrades before setup, so the device-name test does not see an upgrade unlocked by
        // another test.
        lockAllUpgrades(RuntimeEnvironment.getApplication())
        prefs.edit().putString("Settings_Connection_IpAddress", "127.0.0.1")
            .putString("Settings_Connection_Port_2", stub.port.toString())
            .putBoolean("Settings_First_Install", false).commit()
        val activity = controller.setup().get()
        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        // Runs the posted fragment transaction; the cast below throws if the container holds
        // anything other than SettingsFragment.
        ShadowLooper.idleMainLooper()
        settings = activity.supportFragmentManager.findFragmentById(R.id.MainFragmentContainer) as SettingsFragment
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        Communicator.disconnect()
        stub.stop()
        other?.stop()
    }

    /** What the preference's dialog does with the user's entry. */
    private fun enter(key: String, value: String): Boolean {
        // The !! fails the test at once if the key is not on the settings screen.
        val pref = settings.findPreference<Preference>(key)!!
        // A rejected value is never stored, as when a dialog's listener refuses it.
        if (!pref.callChangeListener(value)) return false
        // Only list and text preferences are handled; any other kind throws ClassCastException.
        if (pref is ListPreference) pref.value = value else (pref as EditTextPreference).text = value
        return true
    }

    /** Waits for a login at [desktop], or for a message holding [part], such as a login of one kind. */
    private fun awaitLogin(desktop: DesktopStub, part: String = "supplyAuthInfo") {
        // Up to 10 s of 20 ms sleeps; the assertion then names the stub's host and everything it
        // received.
        val end = System.currentTimeMillis() + 10000
        while (desktop.received.none { it.contains(part) } && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("no $part at ${desktop.host}: ${desktop.received}", desktop.received.any { it.contains(part) })
    }

    @Test
    fun aWifiPortBelow1024IsRefusedWithTheAppsMessage() {
        // 80 is below 1024, so the listener refuses it and the stored port stays the stub's.
        assertFalse(enter("Settings_Connection_Port_2", "80"))

        assertEquals("Wrong port number, use a port between 1024 and 65535.", ShadowToast.getTextOfLatestToast())
        assertEquals(stub.port.toString(), prefs.getString("Settings_Connection_Port_2", null))
    }

    @Test
    fun theRotationSettingIsAppliedToThePageWhenSettingsClose() {
        assertTrue(enter("Settings_rotation_setting", "Portrait"))
        // The orientation is expected only after back closes settings and the looper runs.
        controller.get().onBackPressed()
        ShadowLooper.idleMainLooper()

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().requestedOrientation)
    }

    @Test
    fun aNewAddressIsStoredAndTheAppReconnectsToIt() {
        // Same port as the first stub on another loopback address, so only the address change
        // decides which stub gets the login.
        other = DesktopStub(host = "127.0.0.2").start(stub.port)

        enter("Settings_Connection_IpAddress", "127.0.0.2")

        awaitLogin(other!!)
        assertEquals("127.0.0.2", prefs.getString("Settings_Connection_IpAddress", null))
        // The new address must also appear in the address history.
        assertTrue(SettingsUtil.getIpHistory(settings.activity, "127.0.0").contains("127.0.0.2"))
    }

    @Test
    fun theWizardsManualAddressIsConnectedToWhenTheWizardEnds() {
        // The wizard is given only an address, so this stub listens on
        // Connection.DEFAULT_PORT_TWO, where the login is expected.
        other = DesktopStub(host = "127.0.10.3").start(Connection.DEFAULT_PORT_TWO)
        settings.findPreference<Preference>("Start_Connection_Wizard")!!.performClick()
        val started = shadowOf(settings.activity).nextStartedActivityForResult
        val wizard = Robolectric.buildActivity(GetStartedActivity::class.java, started.intent).setup().get()
        // Idling after each click lets the wizard show its next screen before the next button is
        // looked up.
        fun click(id: Int) { wizard.findViewById<Button>(id).performClick(); ShadowLooper.idleMainLooper() }
        click(R.id.Btn_GetStarted_Intro_next)
        repeat(3) { click(R.id.Btn_GetStarted_Messages_next) }
        click(R.id.Btn_GetStarted_Scan_manual)
        wizard.findViewById<EditText>(R.id.GetStarted_Ip_address).setText("127.0.10.3")
        click(R.id.Btn_GetStared_Ip_finish)
        // Passes the wizard's own result code back to the activity that started it, as the system
        // would when the wizard finishes.
        shadowOf(settings.activity).receiveResult(started.intent, shadowOf(wizard).resultCode, null)

        awaitLogin(other!!)
    }

    @Test
    fun switchingToUsbMakesTheNextConnectionDialTheUsbPort() {
        other = DesktopStub().start(0)
        // The USB port is stored before the type changes, so the reconnect dials this stub.
        prefs.edit().putString("Settings_Connection_Port_Usb", other!!.port.toString()).commit()

        enter("Settings_connection_type", "USB")

        awaitLogin(other!!)
    }

    @Test
    fun aSwitchToSecondaryReconnectsAsSecondaryAlsoWhenSettingsCloseFirst() {
        // Grants the multiple-devices upgrade by setting the flag on InAppManager directly.
        InAppManager.hasUpgradeMultipleDevices = true
        // The first login must be seen first, so the switch is a reconnect.
        awaitLogin(stub)
        // The reconnect runs on its own thread: its first log line waits here until Settings have closed.
        val previous = ShadowLog.stream
        // PrintStream locks on itself for each write, so holding its monitor blocks any other
        // thread's log line; nullOutputStream discards the text.
        val log = PrintStream(OutputStream.nullOutputStream())
        ShadowLog.stream = log
        synchronized(log) {
            assertTrue(enter("Settings_connection_prim_sec", Connection.COMMUNICATION_SECONDARY))
            controller.get().onBackPressed()
            ShadowLooper.idleMainLooper()
        }
        // Restored after the lock is released, so later log output goes where it went before.
        ShadowLog.stream = previous

        // Passes only when a message containing "connectionType":2 reaches the same stub.
        awaitLogin(stub, "\"connectionType\":2")
    }

    @Test
    fun sendLogHandsTheLogFileToAnEmailIntent() {
        settings.findPreference<Preference>("Settings_send_log")!!.performClick()

        // The started intent carries the send intent in EXTRA_INTENT; the !! fails the test when
        // it is absent.
        val send = shadowOf(settings.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse("content://rils.apps.touchportal.provider/logs/log.txt"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun theDeviceNameIsLockedWithoutTheMultipleDevicesUpgrade() {
        // Disabled because open locked all upgrades before the activity was set up.
        assertFalse(settings.findPreference<Preference>("Settings_device_id")!!.isEnabled)
    }
}
