/*
 * Drives the setup wizard activity under Robolectric with the device's WiFi address on loopback,
 * so the subnet scan can reach a DesktopStub bound to a 127.0.0.x address. Each test builds the
 * activity and clicks through the steps with click, which drains the main looper so fragment
 * transactions and listeners run before the next step. It then checks the saved address
 * preference, the result code and whether the activity is finishing. await keeps idling the main
 * looper, because scan results and connection replies are posted to it from other threads.
 */
package rils.apps.touchportal

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.widget.Button
import android.widget.EditText
import androidx.preference.PreferenceManager
import desktopstub.DesktopStub
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import rils.apps.touchportal.connection.Communicator

@RunWith(RobolectricTestRunner::class)
class GetStartedActivityTest {

    /**
     * Only the scan test starts a stub. The field is nullable so tearDown can skip it otherwise.
     */
    private var stub: DesktopStub? = null
    private lateinit var activity: GetStartedActivity
    /**
     * A getter, so each read fetches the default preferences of the current application.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** The device's WiFi address is on loopback, so the scan probes only 127.0.0.1..255. */
    @Before
    fun setUp() {
        // A found desktop also starts the remote upgrade list download (AsyncTask): it is never run here.
        ShadowPausedAsyncTask.overrideExecutor {}
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.9"))
        val wifiManager = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifiManager).setConnectionInfo(wifi)
    }

    @After
    fun tearDown() {
        // Disconnects first, so a connection made by one test does not carry into the next.
        Communicator.disconnect()
        stub?.stop()
    }

    private fun click(id: Int) {
        activity.findViewById<Button>(id).performClick()
        // Runs what the click posted, such as fragment transactions, before the test looks at the
        // screen.
        ShadowLooper.idleMainLooper()
    }

    /** Intro, the three pages of notes, then the scan starts. */
    private fun toTheScan() {
        activity = Robolectric.buildActivity(GetStartedActivity::class.java).setup().get()
        click(R.id.Btn_GetStarted_Intro_next)
        // Two of the three Next clicks move through the pages. The third leaves the last page and
        // shows the scan step, which starts scanning in onViewCreated.
        repeat(3) { click(R.id.Btn_GetStarted_Messages_next) }
    }

    private fun manualEntry(ip: String?) {
        toTheScan()
        click(R.id.Btn_GetStarted_Scan_manual)
        // With null, the field keeps whatever the wizard prefilled.
        if (ip != null) activity.findViewById<EditText>(R.id.GetStarted_Ip_address).setText(ip)
        click(R.id.Btn_GetStared_Ip_finish)
    }

    private fun await(what: String, condition: () -> Boolean) {
        // Allows 30 seconds, because the scan may have many addresses to probe before it reports.
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Lets the runOnUiThread posts from the scan and connection threads run; otherwise the
            // condition could never change.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun theScanFindsTheDesktopOnTheSubnetSavesItsAddressConnectsAndEndsOk() {
        // Listens on the WiFi port, the same port the scan fragment searches.
        stub = DesktopStub("127.0.0.77").start(Connection.DEFAULT_PORT_TWO)
        toTheScan()

        // The login reaching the stub shows that the scanned address was taken up and a connection
        // made.
        await("the connection") { stub!!.received.any { it.contains("supplyAuthInfo") } }
        assertEquals("127.0.0.77", prefs.getString(Connection.PREF_IP_ADDRESS, null))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun aRotationKeepsTheStepShownAndAddsNoIntroOverIt() {
        val controller = Robolectric.buildActivity(GetStartedActivity::class.java).setup()
        activity = controller.get()
        click(R.id.Btn_GetStarted_Intro_next)
        // recreate destroys and rebuilds the activity as a rotation does. Afterwards only the
        // messages fragment may be in the manager, with no intro added over it.
        activity = controller.recreate().get()
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(GetStartedMessagesFragment::class.java), activity.supportFragmentManager.fragments.map { it.javaClass })
    }

    @Test
    fun manualEntryOfTheUnfinishedPrefilledAddressShowsInvalidIpAndStays() {
        manualEntry(null)

        // The field still holds only the prefilled subnet prefix, which finishing rejects.
        assertEquals("127.0.0.", activity.findViewById<EditText>(R.id.GetStarted_Ip_address).text.toString())
        assertEquals(activity.getString(R.string.GetStarted_invalid_ip), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun manualEntryOfAValidAddressSavesItAndEndsOk() {
        // On the WiFi subnet but with no stub listening: saving alone ends the wizard with
        // RESULT_OK.
        manualEntry("127.0.0.5")

        assertEquals("127.0.0.5", prefs.getString(Connection.PREF_IP_ADDRESS, null))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(true, activity.isFinishing)
    }
}
