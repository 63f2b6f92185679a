/*
 * Drives ConnectionProfilesActivity through its add and delete dialogs, reading rows through the
 * list's adapter, and checks what ConnectionProfileManager and the shared preferences hold
 * afterwards. Helpers always act on the latest dialog, so a button that opens a follow-up dialog
 * leaves the next call aimed at that one. The last test starts MainActivity against a refusing
 * stored address, waits for the connection error, then picks a profile from the toolbar menu and
 * waits for the DesktopStub page's buttons. stop() disconnects Communicator and stops any stub.
 */
package rils.apps.touchportal.connectionprofiles

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import desktopstub.DesktopStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import rils.apps.touchportal.MainActivity
import rils.apps.touchportal.R
import rils.apps.touchportal.base.Page
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.view.TouchButton

@RunWith(RobolectricTestRunner::class)
class ConnectionProfilesTest {

    private val app = RuntimeEnvironment.getApplication()
    private var stub: DesktopStub? = null

    @After
    fun stop() {
        Communicator.disconnect()
        stub?.stop()
    }

    /**
     * Each call builds a new activity; profiles persist across calls through
     * ConnectionProfileManager.
     */
    private fun open(): Activity = Robolectric.buildActivity(ConnectionProfilesActivity::class.java).setup().get()

    /**
     * The most recently shown dialog, cast to the appcompat AlertDialog the screen uses.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        // Runs posted main-looper work so the click's effects are visible to the next check.
        ShadowLooper.idleMainLooper()
    }

    /** The add button, the dialog's fields as the user fills them, then Add. */
    private fun add(screen: Activity, name: String, ip: String, type: Int, port: String? = null) {
        // The floating button opens the add dialog; each field is looked up again on the latest
        // dialog.
        screen.findViewById<View>(R.id.fabAddProfile).performClick()
        dialog().findViewById<EditText>(R.id.editTextName)!!.setText(name)
        dialog().findViewById<EditText>(R.id.editTextIp)!!.setText(ip)
        // A null port leaves the field as the dialog sets it; for the WiFi type that ends up as
        // 12135 in the rows below.
        port?.let { dialog().findViewById<EditText>(R.id.editTextPort)!!.setText(it) }
        // Spinner position: 0 is listed with its IP, 1 as "USB".
        dialog().findViewById<Spinner>(R.id.spinnerConnectionType)!!.setSelection(type)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    private fun list(screen: Activity) = screen.findViewById<ListView>(R.id.listViewProfiles)

    /** Name and details of each row the list shows. */
    private fun rows(screen: Activity) = (0 until list(screen).adapter.count).map {
        val row = list(screen).adapter.getView(it, null, list(screen))
        row.findViewById<TextView>(R.id.textViewName).text.toString() to row.findViewById<TextView>(R.id.textViewDetails).text.toString()
    }

    private fun noProfilesShown(screen: Activity) = screen.findViewById<View>(R.id.textNoProfiles).visibility == View.VISIBLE

    @Test
    fun addingTwoProfilesListsBothAndTheyAreListedAgainAfterARestart() {
        val screen = open()
        assertEquals(true, noProfilesShown(screen))
        add(screen, "Studio", "127.0.0.1", 0)
        // An empty IP with type 1 and typed port 12136.
        add(screen, "Laptop", "", 1, "12136")

        // Details read "ip (port)" for the first type and "USB (port)" for the second; Studio gets
        // 12135 because no port was typed.
        val expected = listOf("Studio" to "127.0.0.1 (12135)", "Laptop" to "USB (12136)")
        assertEquals(expected, rows(screen))
        assertEquals(false, noProfilesShown(screen))
        // What the next process start reads.
        ConnectionProfileManager.initialize(app)
        assertEquals(expected, rows(open()))
    }

    @Test
    fun aPortTypedAsLettersIsSavedAs0() {
        val screen = open()
        // Letters in the port field give port 0 in the saved profile and "(0)" in its row.
        add(screen, "Studio", "127.0.0.1", 0, "abc")

        assertEquals(0, ConnectionProfileManager.profiles.single().port)
        assertEquals(listOf("Studio" to "127.0.0.1 (0)"), rows(screen))
    }

    @Test
    fun deletingAsksFirstThenRemovesTheProfile() {
        val screen = open()
        add(screen, "Studio", "127.0.0.1", 0)
        // Clicking the row opens the profile's dialog, where the neutral button deletes; a
        // confirmation dialog follows and the row stays until it is accepted.
        list(screen).performItemClick(null, 0, 0)
        press(AlertDialog.BUTTON_NEUTRAL)

        assertEquals("Are you sure you want to delete Studio?", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(1, rows(screen).size)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(emptyList<Pair<String, String>>(), rows(screen))
        assertEquals(true, noProfilesShown(screen))
        // After the last delete the stored list is the JSON array "[]".
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("userDefinedConnectionProfiles", null))
    }

    @Test
    fun choosingAProfileFromTheMenuConnectsToTheStandInAndShowsItsPage() {
        // Port 0 lets the stub pick a free port, which the Desk profile then uses.
        stub = DesktopStub().start(0)
        ConnectionProfileManager.addProfile(app, ConnectionProfile("Desk", "127.0.0.1", stub!!.port, "WiFi"))
        // The stored address leads nowhere: port 1 on loopback refuses.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("Settings_Connection_IpAddress", "127.0.0.1")
            .putString("Settings_Connection_Port_2", "1")
            .putBoolean("Settings_First_Install", false)
            .commit()
        // A new process has no page yet: another test's page would come back on the unlock-state refresh.
        Page.clear(app, "", "", null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val container = main.findViewById<RelativeLayout>(R.id.MainButtonContainer)
        fun children() = (0 until container.childCount).map { container.getChildAt(it) }
        // Confirms the stored address failed before switching to the profile.
        await { children().filterIsInstance<TextView>().any { it.text.contains("Connection error") } }

        val menu = main.findViewById<Toolbar>(R.id.buttonViewToolbar).menu
        // single() fails unless exactly one menu item is titled "Desk".
        val desk = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == "Desk" }
        menu.performIdentifierAction(desk.itemId, 0)

        // The DesktopStub page has loaded once exactly five TouchButton children are present.
        await { children().filterIsInstance<TouchButton>().size == 5 }
        // The entry beside the profiles opens the manage screen.
        menu.performIdentifierAction(R.id.menu_connection_profiles, 0)
        // The manage entry is checked through the intent it started, not by running the new
        // screen.
        assertEquals(ConnectionProfilesActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Torn down here because only this test builds MainActivity.
        controller.pause().stop().destroy()
    }

    /**
     * Checks the condition, then idles the looper every 20 ms; past 10 s it throws with what the
     * stub received, to show how far the exchange got.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; stand-in received ${stub?.received}")
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
