package rils.apps.touchportal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import desktopstub.DesktopStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import rils.apps.touchportal.base.Page
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.view.TouchButton
import rils.apps.touchportal.view.TouchSlider

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val stub = DesktopStub().start(0)
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var container: RelativeLayout

    /** The preferences the wizard's manual entry leaves, pointing at the stand-in; then the launcher. */
    @Before
    fun launch() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("Settings_Connection_IpAddress", "127.0.0.1")
            .putString("Settings_Connection_Port_2", stub.port.toString())
            .putBoolean("Settings_First_Install", false)
            .commit()
        // The unlock state arrives once after start and rebuilds the page: wait for it too.
        var unlockStateArrived = false
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { unlockStateArrived = true }
        }, IntentFilter(InAppManager.UPGRADE_INFO_CHANGE))
        // A new process has no page yet: another test's page would come back on the unlock-state refresh.
        Page.clear(RuntimeEnvironment.getApplication(), "", "", null)
        container = controller.setup().get().findViewById(R.id.MainButtonContainer)!!
        await("the page and the unlock state") { buttons().size == 5 && unlockStateArrived }
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        Communicator.disconnect()
        stub.stop()
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; stand-in received ${stub.received}")
    }

    private fun buttons() = children().filterIsInstance<TouchButton>()
    private fun slider() = children().filterIsInstance<TouchSlider>().single()
    private fun children() = (0 until container.childCount).map { container.getChildAt(it) }
    private fun button(title: String) = buttons().single { it.title == title }
    private fun textOf(button: TouchButton) = descendants(button).filterIsInstance<TextView>().single()
    private fun descendants(v: View): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { listOf(v.getChildAt(it)) + descendants(v.getChildAt(it)) } else emptyList()

    private fun received(type: String) = stub.received.map { JSONObject(it) }.filter { it.optString("pT") == type }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun theStandInsPageShowsItsButtonsWithTitlesAndItsSlider() {
        assertEquals(setOf("Play", "Stop", "Mute", "Next", "Back"), buttons().map { textOf(it).text.toString() }.toSet())
        assertEquals("Volume", slider().titleBody)
    }

    @Test
    fun aTapOnAButtonSendsPressReleaseAndClickWithItsPosition() {
        val stop = button("Stop")
        touch(stop, MotionEvent.ACTION_DOWN, stop.width / 2f, stop.height / 2f)
        touch(stop, MotionEvent.ACTION_UP, stop.width / 2f, stop.height / 2f)

        await("BTND, BTNU and BTN") { listOf("BTND", "BTNU", "BTN").all { received(it).isNotEmpty() } }
        for (type in listOf("BTND", "BTNU", "BTN")) {
            val at = received(type).single().getJSONObject("pD")
            assertEquals(type, listOf(1, 0), listOf(at.getInt("x"), at.getInt("y")))
        }
    }

    @Test
    fun aSliderDragSendsRisingValues() {
        val slider = slider()
        // A device draws the slider before it can be touched; drawing lays out its bar.
        slider.draw(Canvas(Bitmap.createBitmap(slider.width, slider.height, Bitmap.Config.ARGB_8888)))
        for ((action, part) in listOf(MotionEvent.ACTION_DOWN to 0.8f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 0.2f)) {
            touch(slider, action, slider.width / 2f, slider.height * part)
            Thread.sleep(250)
        }
        touch(slider, MotionEvent.ACTION_UP, slider.width / 2f, slider.height * 0.2f)

        await("the release") { received("SLI").any { it.getJSONObject("pD").getInt("type") == 3 } }
        val values = received("SLI").map { it.getJSONObject("pD").getDouble("value") }
        assertTrue(values.toString(), values.size >= 3 && values.zipWithNext().all { (a, b) -> a <= b } && values.last() > values.first())
        assertEquals(setOf(3), received("SLI").map { it.getJSONObject("pD").getInt("x") }.toSet())
    }

    @Test
    fun aLostConnectionClearsThePageAndShowsTheReason() {
        stub.stop()

        await("the cleared page") { buttons().isEmpty() }
        assertTrue(children().filterIsInstance<TextView>().single().text.contains("Connection error"))
    }

    @Test
    fun anUpdatePkgChangesTitleAndColourOfItsButtonAndNotOfAnotherPagesButton() {
        fun update(page: String, x: Int, y: Int, title: String) = JSONObject()
            .put("type", "updatePkg")
            .put("data", JSONObject().put("type", "array").put("msg", org.json.JSONArray()
                .put(JSONObject().put("btnX", x).put("btnY", y).put("pageTitle", page).put("type", "updateButtonTitle").put("btnTitle", title))
                .put(JSONObject().put("btnX", x).put("btnY", y).put("pageTitle", page).put("type", "updateTextColor").put("btnTextColor", 0xFF00FF00.toInt()))))
            .toString()
        stub.send(update("other", 0, 1, "Ghost"))
        stub.send(update("main", 1, 0, "Halt"))

        await("the new title") { buttons().any { it.title == "Halt" } }
        val halt = textOf(button("Halt"))
        assertEquals("Halt", halt.text.toString())
        assertEquals(0xFF00FF00.toInt(), halt.currentTextColor)
        assertEquals("Next", textOf(button("Next")).text.toString())
        assertEquals(-1, textOf(button("Next")).currentTextColor)
    }

    @Test
    fun aConnectorValueMovesTheBoundSlider() {
        stub.send("""{"type":"cval","id":"volume","val":75}""")

        await("the slider at 75") { slider().progress == 75f }
    }

    @Test
    fun theIconThePageNamesIsRequestedAndShownWhenItArrives() {
        // The stand-in's icon_play.png is 128 x 128.
        await("the icon") {
            descendants(button("Play")).filterIsInstance<ImageView>().any { (it.drawable as? BitmapDrawable)?.bitmap?.width == 128 }
        }
        // A page rebuilt before the icon arrived (e.g. on UPGRADE_INFO_CHANGE) asks again.
        val requests = received("IMG").map { it.getJSONObject("pD") }.map { listOf(it.getString("imageName"), it.getInt("x"), it.getInt("y")) }
        assertEquals(setOf(listOf("icon_play.png", 0, 0)), requests.toSet())
    }
}
