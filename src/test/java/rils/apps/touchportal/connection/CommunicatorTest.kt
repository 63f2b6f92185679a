/*
 * Tests the desktop connection against a DesktopStub on loopback. connect() starts the stub on a
 * free port, writes the connection preferences, registers one receiver that collects two local
 * broadcast actions into a synchronized list, then asks Communicator to load the address and
 * connect. awaitBroadcast polls that list while draining the main looper, so tests wait on
 * connection state, page loads and auth failures by broadcast. tearDown disconnects Communicator
 * before stopping the stub, and the reconnect test drives ConnectionBiDirectionalWifi directly
 * with its own listener.
 */
package rils.apps.touchportal.connection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import desktopstub.DesktopStub
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rils.apps.touchportal.message.MessageEnvelope

@RunWith(RobolectricTestRunner::class)
class CommunicatorTest {

    private var stub: DesktopStub? = null
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Synchronized list; reads iterate it inside synchronized(broadcasts), since iteration over a
     * synchronizedList is not guarded by the list itself.
     */
    private val broadcasts = Collections.synchronizedList(ArrayList<Intent>())

    @After
    fun tearDown() {
        Communicator.disconnect()
        stub?.stop()
    }

    /** Starts the stand-in on a free loopback port, stores the preferences and connects as the app does. */
    private fun connect(stub: DesktopStub, type: String, ip: String = "127.0.0.1") {
        this.stub = stub.start(0)
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("Settings_Connection_IpAddress", ip)
            // Over USB only the USB port leads to the stand-in.
            .putString("Settings_Connection_Port_2", if (type == "USB") "1" else stub.port.toString())
            .putString("Settings_Connection_Port_Usb", stub.port.toString())
            .putString("Settings_connection_type", type)
            .commit()
        // One receiver serves both actions, so broadcasts keeps them in arrival order.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts.add(intent) }
        }
        for (action in listOf("CONNECTION_STATE_CHANGED", "ACTION_UPDATE_DEVICE"))
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, IntentFilter(action))
        // Loads the preferences committed above before connect uses them.
        Communicator.loadServerIpAddress(activity)
        Communicator.connect(activity)
    }

    /**
     * With extra null any intent of the action matches; otherwise its string extra must equal
     * value. Returns the first match, not the newest, and after 10 s throws with every action and
     * its extras that did arrive.
     */
    private fun awaitBroadcast(action: String, extra: String? = null, value: String? = null): Intent {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            synchronized(broadcasts) {
                // The search runs under the lock; the return happens after it is released.
                broadcasts.firstOrNull { it.action == action && (extra == null || it.getStringExtra(extra) == value) }
            }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no $action $extra=$value in ${broadcasts.map { it.action + " " + it.extras }}")
    }

    @Test
    fun wifiConnectionAuthenticatesLoadsTheDesktopPageAndCarriesButtonPresses() {
        connect(DesktopStub(), "WiFi")

        awaitBroadcast("CONNECTION_STATE_CHANGED", "state", "connected")
        // The extra is JSON whose COMMUNICATION_RESULT_PAGE field is itself a JSON string, hence
        // the second parse for KEY_TITLE.
        val page = JSONObject(awaitBroadcast("ACTION_UPDATE_DEVICE").getStringExtra("INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON")!!)
        assertEquals("main", JSONObject(page.getString("COMMUNICATION_RESULT_PAGE")).getString("KEY_TITLE"))

        // The press for x 2, y 0 must come out of the stub's received messages as a BTND message
        // with those coordinates in pD.
        Communicator.sendMessageToDesktop(MessageEnvelope.createButtonPressMessage(activity, 2, 0, 1).toJsonString())
        val end = System.currentTimeMillis() + 10000
        // Polls without idling the looper; if no BTND arrives within 10 s, first() below throws
        // NoSuchElementException.
        while (stub!!.received.none { it.contains("\"BTND\"") } && System.currentTimeMillis() < end) Thread.sleep(20)
        val press = JSONObject(stub!!.received.first { it.contains("\"BTND\"") }).getJSONObject("pD")
        assertEquals(2, press.getInt("x"))
        assertEquals(0, press.getInt("y"))
    }

    @Test
    fun refusedSecurityCodeEndsInSecurityCodeNotAccepted() {
        // The stub accepts only this code and refuses the app's; the expected result is state
        // disconnected, that reason text and AUTH_REJECTED's ordinal, where the -1 default makes a
        // missing code fail.
        connect(DesktopStub(allowedCodes = listOf("ZZZZZZZZZZZZ")), "WiFi")

        val state = awaitBroadcast("CONNECTION_STATE_CHANGED", "reason", "Security code not accepted")
        assertEquals("disconnected", state.getStringExtra("state"))
        assertEquals(ConnectionError.AUTH_REJECTED.ordinal, state.getIntExtra("code", -1))
    }

    @Test
    fun usbConnectionDialsLoopbackOnTheUsbPort() {
        connect(DesktopStub(), "USB", ip = "127.0.0.2")

        awaitBroadcast("CONNECTION_STATE_CHANGED", "state", "connected")
    }

    @Test
    fun reconnectAuthenticatesAgainOverTheNewSocket() {
        stub = DesktopStub().start(0)
        val states = Collections.synchronizedList(ArrayList<ConnectionState>())
        // Built directly, bypassing Communicator; the listener records only state changes and
        // ignores all other callbacks.
        val connection = ConnectionBiDirectionalWifi("127.0.0.1", stub!!.port, null, true, activity, arrayOf(),
            object : ConnectionBiDirectionalWifi.Listener {
                override fun onConnectionStateChanged(newState: ConnectionState, code: Int, reason: String) { states.add(newState) }
                override fun onUpdatePackage(jsonArray: JSONArray) {}
                override fun onUpdateButton(pagename: String, x: Int, y: Int, data: JSONObject) {}
                override fun onLoadPage(jsonString: String) {}
                override fun onImageUpload(data: JSONObject) {}
                override fun onConnectorValueChanged(id: String, value: Double) {}
            })
        connection.start()
        try {
            val end = System.currentTimeMillis() + 10000
            // Waits up to 10 s for STATE_CONNECTED before reconnecting.
            while (ConnectionState.STATE_CONNECTED !in states && System.currentTimeMillis() < end) Thread.sleep(20)
            connection.reconnect()

            // The desktop asks the new socket to authenticate; the answer must be sent.
            while (stub!!.received.count { it.contains("supplyAuthInfo") } < 2 && System.currentTimeMillis() < end + 10000) Thread.sleep(20)
            // Exactly two: one auth answer per socket. The second wait's deadline is end plus 10
            // s, up to 20 s from the start.
            assertEquals(2, stub!!.received.count { it.contains("supplyAuthInfo") })
        } finally {
            // In finally, so the connection ends even when an assertion fails.
            connection.kill()
        }
    }
}
