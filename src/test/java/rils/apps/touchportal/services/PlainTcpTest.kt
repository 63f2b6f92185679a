/*
 * Tests the plain-socket services: ConnectionUsbHandler as a server on the configured USB port,
 * TryConnectServerThread as a probe, and IncomingRequestThread turning "ufp=" and "upkg=" messages
 * into local broadcasts. DesktopStub plays client through connectPlain or server through
 * startPlain. Results are collected in a synchronized broadcast list or a one-slot queue and
 * awaited by polling with the main looper idled. tearDown stops the stub; each handler is closed
 * in finally.
 */
package rils.apps.touchportal.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import desktopstub.DesktopStub
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rils.apps.touchportal.connection.ConnectionUsbHandler

@RunWith(RobolectricTestRunner::class)
class PlainTcpTest {

    private val stub = DesktopStub()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val broadcasts = Collections.synchronizedList(ArrayList<Intent>())

    @After
    fun tearDown() = stub.stop()

    /**
     * Binds port 0 so the system picks a free port, then releases it on close and returns the
     * number.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun listenFor(action: String) {
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts.add(intent) }
        }, IntentFilter(action))
    }

    /**
     * found is checked once more after the loop, so a condition met right at the deadline still
     * passes.
     */
    private fun await(what: String, found: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!found() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        if (!found()) throw AssertionError("no $what")
    }

    /**
     * A one-slot queue carries the result code across threads; poll returns null if no result
     * comes within 5 s.
     */
    private fun probe(port: Int): Int? {
        val result = ArrayBlockingQueue<Int>(1)
        TryConnectServerThread("127.0.0.1", port, object : TryConnectServerThread.Listener {
            override fun onResult(resultCode: Int) { result.add(resultCode) }
        }).start()
        return result.poll(5, TimeUnit.SECONDS)
    }

    @Test
    fun pageSentThroughTheUsbServerReachesThePageScreen() {
        val port = freePort()
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("Settings_Connection_Port_Usb", port.toString()).commit()
        listenFor("ACTION_UPDATE_DEVICE")
        val handler = ConnectionUsbHandler(activity)
        try {
            // The stub connects as a client to the handler's server socket.
            stub.connectPlain(port)
            await("page request") { stub.received.any { it.contains("\"PAGE\"") } }
            // A "ufp=" prefix followed by page JSON; the broadcast must carry that JSON with 4
            // columns.
            stub.send("""ufp={"KEY_PAGE_LAYOUT_COLUMNS":4}""")
            await("ACTION_UPDATE_DEVICE") { broadcasts.isNotEmpty() }
            val page = JSONObject(broadcasts[0].getStringExtra("INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON")!!)
            assertEquals(4, page.getInt("KEY_PAGE_LAYOUT_COLUMNS"))
        } finally {
            handler.close()
        }
    }

    @Test
    fun usbServerStartedWhileItsPortIsBusyAcceptsOnceThePortIsFree() {
        val port = freePort()
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("Settings_Connection_Port_Usb", port.toString()).commit()
        // The port is held while the handler is constructed and freed just after, so the handler
        // has to accept once the port comes free.
        val handler = ServerSocket(port).use { ConnectionUsbHandler(activity) }
        try {
            // runCatching turns each refused connect into a retry until the deadline.
            await("the USB server") { runCatching { stub.connectPlain(port) }.isSuccess }
            await("page request") { stub.received.any { it.contains("\"PAGE\"") } }
        } finally {
            handler.close()
        }
    }

    @Test
    fun probeFindsAStandInAnsweringPongtp() {
        // startPlain(0) listens on a free port and answers the probe.
        assertEquals(TryConnectServerThread.RESULT_FOUND_SERVER, probe(stub.startPlain(0).port))
    }

    @Test
    fun probeFindsNothingOnAClosedPort() {
        // The freed port refuses, so the probe must report not found; a timeout's null would also
        // fail.
        assertEquals(TryConnectServerThread.RESULT_NOT_FOUND, probe(freePort()))
    }

    @Test
    fun buttonUpdateThroughAnIncomingRequestReachesTheButton() {
        listenFor("ACTION_UPDATE_BUTTON")
        // Loopback server with backlog 1; accept() pairs with the stub's connect on the line
        // above.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            stub.connectPlain(server.localPort)
            IncomingRequestThread(server.accept(), activity).start()
            // One updateButtonTitle entry at x 1, y 0; its title and x must reach the broadcast
            // extras.
            stub.send("""upkg=[{"btnX":1,"btnY":0,"type":"updateButtonTitle","pageTitle":"main","btnTitle":"Go"}]""")
            await("ACTION_UPDATE_BUTTON") { broadcasts.isNotEmpty() }
        }
        // Read after the server closes; the broadcasts list keeps what arrived.
        assertEquals("Go", broadcasts[0].getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_TITLE"))
        assertEquals(1, broadcasts[0].getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_X", -1))
    }

    @Test
    fun incomingRequestCutOffMidMessageEnds() {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            stub.connectPlain(server.localPort)
            val request = IncomingRequestThread(server.accept(), activity)
            request.start()
            // The closing brace is missing and nothing more is sent; the thread must end within
            // the 10 s join.
            stub.send("""ufp={"KEY_PAGE_LAYOUT_COLUMNS":4""")
            request.join(10000)
            assertFalse(request.isAlive)
        }
    }
}
