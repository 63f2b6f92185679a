/*
 * Runs MainActivity under Robolectric against a DesktopStub on a local port, with preferences set
 * as the wizard leaves them so onCreate connects instead of opening the wizard. launch waits until
 * the stub's five-button page shows, the unlock state has arrived once and every page request has
 * been answered, so each test starts from a settled page. stop tears down the activity, the
 * connection and the stub, and locks the upgrades again because InAppManager's flags outlive a
 * test. Tests send desktop messages with stub.send, touch views with MotionEvents, and check what
 * the stub received, the container's views and the Page singleton.
 */
package rils.apps.touchportal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import desktopstub.DesktopStub
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import rils.apps.touchportal.base.Page
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.handOverPurchase
import rils.apps.touchportal.inapp.lockAllUpgrades
import rils.apps.touchportal.view.TouchButton
import rils.apps.touchportal.view.TouchSlider

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Started with 0; the port it actually uses is read back through stub.port and written into
     * the preferences.
     */
    private var stub = DesktopStub().start(0)
    /**
     * Built but not yet created: launch calls setup, and a test may replace it to launch again.
     */
    private var controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var container: RelativeLayout
    /**
     * Both counters are updated by the receiver registered in launch: unlockStates for
     * UPGRADE_INFO_CHANGE, pagesArrived for ACTION_UPDATE_DEVICE.
     */
    private var unlockStates = 0
    private var pagesArrived = 0

    /** The preferences the wizard's manual entry leaves, pointing at the stand-in; then the launcher. */
    @Before
    fun launch() {
        // Settings_First_Install set to false keeps onCreate from starting GetStartedActivity, so
        // it connects at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("Settings_Connection_IpAddress", "127.0.0.1")
            .putString("Settings_Connection_Port_2", stub.port.toString())
            .putBoolean("Settings_First_Install", false)
            .commit()
        // The unlock state arrives once after start and rebuilds the page: wait for it too.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter admits only these two actions, so anything that is not a page is an
                // unlock-state change.
                if (intent.action == Api.ACTION_UPDATE_DEVICE) pagesArrived++ else unlockStates++
            }
        }, IntentFilter(InAppManager.UPGRADE_INFO_CHANGE).apply { addAction(Api.ACTION_UPDATE_DEVICE) })
        // A new process has no page yet: another test's page would come back on the unlock-state refresh.
        Page.clear(RuntimeEnvironment.getApplication(), "", "", null)
        // setup runs onCreate through onResume, and onCreate starts the connection.
        container = controller.setup().get().findViewById(R.id.MainButtonContainer)!!
        // Five is the number of TouchButtons on the stub's page.
        await("the page and the unlock state") { buttons().size == 5 && unlockStates == 1 }
        // Connected by then, the unlock state asks for the page again: the first page comes unasked,
        // each request brings one more.
        Thread.sleep(200)
        // For example, two PAGE requests seen by the stub mean three pages must have arrived
        // before a test starts.
        await("the page asked for") { pagesArrived == 1 + received("PAGE").size }
    }

    @After
    fun stop() {
        // Destroying the activity unregisters its receiver before the connection is dropped.
        controller.pause().stop().destroy()
        Communicator.disconnect()
        stub.stop()
        // Undoes the upgrade flags that several tests set directly on InAppManager.
        lockAllUpgrades(RuntimeEnvironment.getApplication())
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // Idles before each check so posted work is seen. After 10 seconds it fails, and the error
        // lists what the stub received.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; stand-in received ${stub.received}")
    }

    private fun buttons() = children().filterIsInstance<TouchButton>()
    private fun slider() = children().filterIsInstance<TouchSlider>().single()
    /**
     * Only direct children of the button container: buttons, the slider and the error text are all
     * looked for at this level.
     */
    private fun children() = (0 until container.childCount).map { container.getChildAt(it) }
    private fun button(title: String) = buttons().single { it.title == title }
    /**
     * single throws unless the button holds exactly one TextView.
     */
    private fun textOf(button: TouchButton) = descendants(button).filterIsInstance<TextView>().single()
    private fun descendants(v: View): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { listOf(v.getChildAt(it)) + descendants(v.getChildAt(it)) } else emptyList()

    /**
     * A message matches when either its pT or its type key equals the given type.
     */
    private fun received(type: String) = stub.received.map { JSONObject(it) }.filter { it.optString("pT") == type || it.optString("type") == type }
    /**
     * With no TextView child, the null text becomes the string "null", so contains checks simply
     * fail instead of throwing.
     */
    private fun message() = children().filterIsInstance<TextView>().singleOrNull()?.text.toString()

    /** The stand-in goes; the app has seen the loss once the connection's state says so. */
    private fun stopStandIn(): Int {
        // After the stub stops, the wait lasts until the connection state reports the loss; the
        // idle then runs the broadcasts that follow it.
        stub.stop()
        await("the loss") { !Communicator.isConnected() }
        ShadowLooper.idleMainLooper()
        // Returns the old port so a new stub can start where the app will connect again.
        return stub.port
    }

    /**
     * The elements go into data.msg as a JSON string, not as a nested array.
     */
    private fun updatePkg(vararg elements: JSONObject) = JSONObject().put("type", "updatePkg")
        .put("data", JSONObject().put("type", "array").put("msg", org.json.JSONArray(elements).toString())).toString()
    /**
     * btnX and btnY pick the button by grid position on the page named by pageTitle.
     */
    private fun element(page: String, x: Int, y: Int, type: String) = JSONObject().put("btnX", x).put("btnY", y).put("pageTitle", page).put("type", type)

    /** The stand-in's page with [change] made to its layout, loaded as the desktop loads a page. */
    private fun sendPage(change: (JSONObject) -> Unit) {
        // Read relative to the working directory. The layout inside is itself a JSON string, so it
        // is parsed, changed and put back as a string.
        val page = JSONObject(File("stubs/desktop/pages.json").readText())
        val layout = page.getJSONObject("COMMUNICATION_RESULT_PAGE").also(change)
        stub.send(JSONObject().put("type", "loadPage").put("pageJson", page.put("COMMUNICATION_RESULT_PAGE", layout.toString())).toString())
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // The coordinates are relative to the view, because the event is dispatched to it directly
        // rather than through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun aLaunchWithoutALinkAfterOneWithALinkNamesNoPage() {
        fun logins() = received("supplyAuthInfo")
        val linked = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("tppage://scenes/evening"))).setup()
        await("the linked launch's login") { logins().any { it.optString("deeplinkPage") == "scenes/evening" } }
        val before = logins().size
        val plain = Robolectric.buildActivity(MainActivity::class.java).setup()
        await("the next launch's login") { logins().size > before }
        plain.pause().stop().destroy()
        linked.pause().stop().destroy()

        // The plain launch set an empty path, and its login must leave out the key rather than
        // repeat the linked page.
        assertFalse(logins().last().has("deeplinkPage"))
    }

    @Test
    fun theStandInsPageShowsItsButtonsWithTitlesAndItsSlider() {
        // Compared as sets, so the order of the children is not checked.
        assertEquals(setOf("Play", "Stop", "Mute", "Next", "Back"), buttons().map { textOf(it).text.toString() }.toSet())
        assertEquals("Volume", slider().titleBody)
    }

    @Test
    fun aTapOnAButtonSendsPressReleaseAndClickWithItsPosition() {
        val stop = button("Stop")
        // The centre of the button, in the button's own coordinates.
        touch(stop, MotionEvent.ACTION_DOWN, stop.width / 2f, stop.height / 2f)
        touch(stop, MotionEvent.ACTION_UP, stop.width / 2f, stop.height / 2f)

        await("BTND, BTNU and BTN") { listOf("BTND", "BTNU", "BTN").all { received(it).isNotEmpty() } }
        for (type in listOf("BTND", "BTNU", "BTN")) {
            val at = received(type).single().getJSONObject("pD")
            // Stop sits at column 1, row 0 of the stub's page, and each of the three messages must
            // carry that position; the type labels a failure.
            assertEquals(type, listOf(1, 0), listOf(at.getInt("x"), at.getInt("y")))
        }
    }

    @Test
    fun aCancelledTouchReleasesTheButtonWithoutAClick() {
        val stop = button("Stop")
        touch(stop, MotionEvent.ACTION_DOWN, stop.width / 2f, stop.height / 2f)
        // ACTION_CANCEL instead of ACTION_UP: the release must still be sent, but not the click.
        touch(stop, MotionEvent.ACTION_CANCEL, stop.width / 2f, stop.height / 2f)

        await("BTNU") { received("BTNU").isNotEmpty() }
        // Gives a late BTN time to arrive before asserting there is none.
        Thread.sleep(200)
        assertTrue(received("BTN").isEmpty())
    }

    @Test
    fun aSliderDragSendsRisingValues() {
        val slider = slider()
        // A device draws the slider before it can be touched; drawing lays out its bar.
        slider.draw(Canvas(Bitmap.createBitmap(slider.width, slider.height, Bitmap.Config.ARGB_8888)))
        // The drag goes down at 80% of the height, then moves up to 50% and 20%, so the value
        // should rise. The pauses spread the events over time.
        for ((action, part) in listOf(MotionEvent.ACTION_DOWN to 0.8f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 0.2f)) {
            touch(slider, action, slider.width / 2f, slider.height * part)
            Thread.sleep(250)
        }
        touch(slider, MotionEvent.ACTION_UP, slider.width / 2f, slider.height * 0.2f)

        // A pD type of 3 is taken here as the release.
        await("the release") { received("SLI").any { it.getJSONObject("pD").getInt("type") == 3 } }
        val values = received("SLI").map { it.getJSONObject("pD").getDouble("value") }
        // The values must never fall, must end above where they began, and at least three must be
        // sent.
        assertTrue(values.toString(), values.size >= 3 && values.zipWithNext().all { (a, b) -> a <= b } && values.last() > values.first())
        // Every SLI message carries the slider's column, 3.
        assertEquals(setOf(3), received("SLI").map { it.getJSONObject("pD").getInt("x") }.toSet())
    }

    @Test
    fun aLostConnectionClearsThePageShowsTheReasonAndConnectsAgainOnceTheDesktopIsBack() {
        // The stub is gone, and its port is kept so the new stub below takes the place the app
        // connects to.
        val port = stopStandIn()

        await("the cleared page") { buttons().isEmpty() }
        assertTrue(message().contains("Connection error"))
        stub = DesktopStub().start(port)
        await("the login and the page") {
            // Advancing the looper clock a second per round lets MainActivity's reconnect
            // Runnable, posted every 5000 ms, come due.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            received("supplyAuthInfo").isNotEmpty() && buttons().size == 5
        }
    }

    @Test
    fun withKeepPageCacheALostConnectionKeepsThePageAndAPressConnectsFirst() {
        // The test expects this value to turn on the keep-page mode that MainActivity's receiver
        // and reconnect Runnable check.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("Settings_disconnection_behaviour", "Keep Page Cache").commit()
        stub = DesktopStub().start(stopStandIn())
        // Ten seconds of looper time covers two reconnect intervals. The empty received list then
        // shows that neither of them connected.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        Thread.sleep(300)

        assertEquals(5, buttons().size)
        assertEquals(emptyList<String>(), stub.received)
        val mute = button("Mute")
        touch(mute, MotionEvent.ACTION_DOWN, mute.width / 2f, mute.height / 2f)
        await("the login with the press") { received("supplyAuthInfo").isNotEmpty() }
        // The login made by the press names the page still on screen as its startPage.
        assertEquals("main", received("supplyAuthInfo").single().getJSONObject("params").getString("startPage"))
    }

    @Test
    fun aRefusedSecurityCodeStaysOnScreen() {
        // This stub accepts only a code that the app does not send, so the login is refused.
        stub = DesktopStub(allowedCodes = listOf("another device")).start(stopStandIn())
        await("the refusal") {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            message().contains("Security code not accepted")
        }
        // The stand-in closes the socket right after the refusal.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // The socket closing after the refusal must not replace the message with another.
        assertTrue(message(), message().contains("Security code not accepted"))
    }

    @Test
    fun aFailedStartShowsItsReasonAndNotThePreviousPage() {
        // The last session ended without a loss on screen; the desktop has gone since.
        controller.pause().stop().destroy()
        Communicator.disconnect()
        stub.stop()
        controller = Robolectric.buildActivity(MainActivity::class.java)
        container = controller.setup().get().findViewById(R.id.MainButtonContainer)!!

        // The receiver from launch still counts, so one unlock state from each launch makes 2.
        await("the failure and the unlock state") { message().contains("Connection error") && unlockStates == 2 }
        // The page kept in Page from the first session must not come back.
        assertEquals(0, buttons().size)
    }

    @Test
    fun anUpdatePkgChangesTitleAndColourOfItsButtonAndNotOfAnotherPagesButton() {
        fun update(page: String, x: Int, y: Int, title: String) = updatePkg(
            element(page, x, y, "updateButtonTitle").put("btnTitle", title),
            element(page, x, y, "updateTextColor").put("btnTextColor", 0xFF00FF00.toInt()))
        // Page "other" is not on screen, so this update must change nothing. It is sent ahead of
        // the update the test waits for.
        stub.send(update("other", 0, 1, "Ghost"))
        stub.send(update("main", 1, 0, "Halt"))

        await("the new title") { buttons().any { it.title == "Halt" } }
        val halt = textOf(button("Halt"))
        assertEquals("Halt", halt.text.toString())
        assertEquals(0xFF00FF00.toInt(), halt.currentTextColor)
        assertEquals("Next", textOf(button("Next")).text.toString())
        // Next keeps its text colour, -1, which as an ARGB Int is opaque white.
        assertEquals(-1, textOf(button("Next")).currentTextColor)
    }

    @Test
    fun anUpdatedTitleSurvivesAFocusLossAndReturn() {
        stub.send(updatePkg(element("main", 1, 0, "updateButtonTitle").put("btnTitle", "REC ON")))
        await("the new title") { buttons().any { it.title == "REC ON" } }
        val requests = received("PAGE").size

        // Losing and regaining focus runs onWindowFocusChanged. The test expects a new page
        // request to follow and the updated title to outlast it.
        controller.windowFocusChanged(false).windowFocusChanged(true)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // Waits both for a new PAGE request and for its page to arrive, so the check below sees
        // the rebuilt page.
        await("the page sent again") { received("PAGE").size > requests && pagesArrived == 1 + received("PAGE").size }
        assertEquals("REC ON", textOf(button("REC ON")).text.toString())
    }

    @Test
    fun anUpdatePageBackgroundMakesItsImageThePagesBackground() {
        InAppManager.hasUpgradePro = true
        // The stand-in's icon_play.png is 128 x 128.
        stub.send(updatePkg(element("main", 0, 0, "updatePageBackground").put("backgroundImageName", "icon_play.png")))

        // Polls, because the image still has to be asked for and received.
        await("the image") { (container.background as? BitmapDrawable)?.bitmap?.width == 128 }
    }

    @Test
    fun aBackgroundImageArrivingAfterAnEdgeBorderedPageKeepsTheBorder() {
        InAppManager.hasUpgradePro = true
        InAppManager.hasGraphicsUpgradeEdges = true
        val page = JSONObject(File("stubs/desktop/pages.json").readText())
        // Names later.png as the background before that image is on the device, with upgrade data
        // that gives the page a border.
        val layout = page.getJSONObject("COMMUNICATION_RESULT_PAGE").put("BGI", "later.png").put("GUid", 101)
            .put("GUdata", """{"optionId":6,"data":{"array":[{"kBC":"#ff0000"},{"kBS":"2"}]}}""")
        stub.send(JSONObject().put("type", "loadPage").put("pageJson", page.put("COMMUNICATION_RESULT_PAGE", layout.toString())).toString())
        await("the bordered page") { container.background is LayerDrawable }
        val image = Base64.getEncoder().encodeToString(File("stubs/desktop/icon_play.png").readBytes())
        // An x and y of -99 make onImageReceived treat the upload as the page background.
        stub.send(JSONObject().put("type", "imageUpload").put("data", JSONObject()
            .put("imageName", "later.png").put("x", -99).put("y", -99).put("COMMUNICATION_RESULT_IMAGE", image)).toString())

        // The border stays a LayerDrawable, with the new image as its first layer.
        await("the image within the border") {
            ((container.background as? LayerDrawable)?.getDrawable(0) as? BitmapDrawable)?.bitmap?.width == 128
        }
    }

    @Test
    fun aPurchaseIsToldToTheDesktop() {
        // Hands over an Edge purchase. MainActivity's receiver sends the upgrade info while
        // connected and rebuilds the page.
        handOverPurchase(controller.get(), InAppManager.SKU_UPGRADE_EDGE)

        await("supplyUpgradeInfo with Edge") { received("supplyUpgradeInfo").any { it.getJSONObject("upgrades").getBoolean("101") } }
    }

    @Test
    fun aConnectorValueMovesTheBoundSliderAndAnotherPagesSliderOnThatConnector() {
        // A raw cval message for the connector with id volume, to which the stub's slider is
        // bound.
        stub.send("""{"type":"cval","id":"volume","val":75}""")

        await("the slider at 75") { slider().progress == 75f }
        // Loads the same layout as page sound. Its slider is on the same connector and must show
        // 75 without a new value.
        sendPage { it.put("KEY_TITLE", "sound").put("pagePath", "sound") }
        await("the other page's slider at 75") { Page.info.pageName == "sound" && slider().progress == 75f }
    }

    @Test
    fun aPageWithAColourTagTypoAndAnUpgradeWithoutDataShowsAllItsButtons() {
        InAppManager.hasGraphicsUpgradeEdges = true
        sendPage { layout ->
            layout.put("KEY_TITLE", "other").put("pagePath", "other")
            val row = layout.getJSONArray("BUTTONS").getJSONArray(0)
            // GG is not hex, so the colour tag cannot be read, and the title must show exactly as
            // typed.
            row.getJSONObject(0).put("T", "[c#GG0000]Play[/c]")
            // An upgrade id with an optionId but no data object.
            row.getJSONObject(1).put("GUid", 101).put("GUdata", """{"optionId":1}""")
        }

        await("the page") { buttons().any { it.title == "[c#GG0000]Play[/c]" } }
        assertEquals(5, buttons().size)
        assertEquals("[c#GG0000]Play[/c]", textOf(button("[c#GG0000]Play[/c]")).text.toString())
    }

    @Test
    fun theBarsFollowALightPageInFullScreenAndTheRgbUpgradePaintsTheToolbarBlack() {
        InAppManager.hasUpgradePro = true
        InAppManager.hasGraphicsUpgradeRgb = true
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("Settings_beta_full_screen", true).commit()
        val decor = controller.get().window.decorView
        sendPage { it.put("BG", Color.WHITE) }
        // A white page background must give dark navigation icons in full screen.
        await("dark navigation icons") { (decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0 }

        // With the RGB upgrade on, this upgrade data is expected to turn the toolbar black.
        sendPage { it.put("GUid", 201).put("GUdata", """{"optionId":21,"data":{"array":[{"kT":"2"}]}}""") }
        val toolbar = controller.get().findViewById<Toolbar>(R.id.buttonViewToolbar)
        await("the black toolbar") { (toolbar.background as? ColorDrawable)?.color == Color.BLACK }
    }

    @Test
    fun theIconThePageNamesIsRequestedAndShownWhenItArrives() {
        // The stand-in's icon_play.png is 128 x 128.
        await("the icon") {
            // The Play button must hold an ImageView showing the 128-wide image once it arrives.
            descendants(button("Play")).filterIsInstance<ImageView>().any { (it.drawable as? BitmapDrawable)?.bitmap?.width == 128 }
        }
        // A page rebuilt before the icon arrived (e.g. on UPGRADE_INFO_CHANGE) asks again.
        val requests = received("IMG").map { it.getJSONObject("pD") }.map { listOf(it.getString("imageName"), it.getInt("x"), it.getInt("y")) }
        // A rebuilt page asks again with the same name and position, so all requests collapse to
        // one entry in the set.
        assertEquals(setOf(listOf("icon_play.png", 0, 0)), requests.toSet())
    }
}
