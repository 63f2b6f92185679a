/*
 * Drives MainActivity under Robolectric against a local DesktopStub to check the screensaver
 * countdown, press animation and sound, haptic feedback, full-screen mode and the rate dialog.
 * Each test first calls launch, which seeds the connection settings and waits for the page's five
 * buttons. It then moves the main looper's clock with idle or sends touches, and reads the outcome
 * from shadows, preferences and the messages the stub received. await polls in real time because
 * the page arrives over a socket from another thread. stop tears everything down after each test:
 * activity, connection, stub, then unlocked upgrades.
 */
package rils.apps.touchportal

import android.app.Activity
import android.content.SharedPreferences
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.provider.MediaStore
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import desktopstub.DesktopStub
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemVibrator
import org.robolectric.shadow.api.Shadow
import rils.apps.touchportal.base.Page
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.handOverPurchase
import rils.apps.touchportal.inapp.lockAllUpgrades
import rils.apps.touchportal.screensaver.ScreensaverActivity
import rils.apps.touchportal.screensaver.ScreensaverManager
import rils.apps.touchportal.view.TouchButton

/**
 * JUnit builds a new instance for each test, so every test gets its own stub, controller and a
 * fresh activity.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensaverAndFeedbackTest {

    private val stub = DesktopStub().start(0)
    /**
     * Only built here, not created: launch writes the settings before setup runs onCreate.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A getter, so every read asks the controller for its current activity.
     */
    private val activity get() = controller.get()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** The launcher pointed at the stand-in, as the wizard leaves it, with [settings] on top. */
    private fun launch(settings: SharedPreferences.Editor.() -> Unit = {}) {
        // The caller's settings are applied last, so they can override these three; commit writes
        // synchronously, so the values are stored before setup.
        prefs.edit().putString("Settings_Connection_IpAddress", "127.0.0.1")
            .putString("Settings_Connection_Port_2", stub.port.toString())
            .putBoolean("Settings_First_Install", false).apply(settings).commit()
        // A new process has no page yet: another test's page would come back on the unlock-state refresh.
        Page.clear(RuntimeEnvironment.getApplication(), "", "", null)
        controller.setup()
        // Passing this wait shows that the page was received from the stub and laid out.
        await("the page") { buttons().size == 5 }
    }

    @After
    fun stop() {
        // The activity goes first, then the connection and the stub it talks to; lockAllUpgrades
        // resets what a test unlocked with handOverPurchase.
        controller.pause().stop().destroy()
        Communicator.disconnect()
        stub.stop()
        lockAllUpgrades(activity)
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper before each check so work posted by
     * network callbacks runs; on timeout the error lists everything the stub received.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what; stand-in received ${stub.received}")
    }

    /** Moves the device clock on, running what falls due (the screensaver countdown). */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Only direct TouchButton children of the container are kept, in child order, so first() is
     * the lowest child index.
     */
    private fun buttons() = activity.findViewById<RelativeLayout>(R.id.MainButtonContainer).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<TouchButton>()
    }

    /**
     * DOWN then UP at the view's centre, each stamped with the current uptime, so both land inside
     * the button.
     */
    private fun tap(view: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, it, view.width / 2f, view.height / 2f, 0))
    }

    /**
     * Every received message must parse as a JSON object, or JSONObject throws here.
     */
    private fun pageRequests() = stub.received.count { JSONObject(it).optString("pT") == "PAGE" }

    /**
     * Robolectric removes the intent it returns and returns null when none is queued, so a second
     * call sees only later starts.
     */
    private fun screensaverStarted() = shadowOf(activity).nextStartedActivityForResult

    /**
     * The tests treat duration "1" as 1000 ms of idle clock: 1000 ms starts the screensaver, 700
     * ms does not.
     */
    private fun useScreensaver(): SharedPreferences.Editor.() -> Unit =
        { putString("Settings_screensaver_type", "Normal").putString("Settings_screensaver_duration", "1") }

    @Test
    fun withoutAPressTheScreensaverStartsAfterItsDurationAndATapReturnsToThePage() {
        launch(useScreensaver())
        // Exactly the one-second duration with no press, so the countdown falls due.
        idle(1000)

        val started = screensaverStarted()
        assertEquals(ScreensaverManager.RESULT_SCREENSAVER, started.requestCode)
        // Pause the main activity, as it would be when the screensaver covers it.
        controller.pause()
        // Built from the very intent the main activity started, so it sees the same extras.
        val saver = Robolectric.buildActivity(ScreensaverActivity::class.java, started.intent).setup().get()
        saver.findViewById<View>(R.id.screensaverView).performClick()
        assertTrue(saver.isFinishing)

        // Baseline, so only a page request sent after the result counts.
        val before = pageRequests()
        // Hands the canceled result back for that intent, as the system does when the screensaver
        // finishes.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        controller.resume()
        await("the page asked for again") { pageRequests() > before }
    }

    @Test
    fun aPressBeforeTheDurationStartsTheCountdownAgain() {
        launch(useScreensaver())
        idle(700)
        // Trace: the tap comes at 700 ms. At 1400 ms only 700 ms have passed since it, so nothing
        // starts. At 1800 ms, 1100 ms have passed and the screensaver starts.
        tap(buttons().first())
        idle(700)

        assertNull(screensaverStarted())
        idle(400)
        assertNotNull(screensaverStarted())
    }

    @Test
    fun aTapPlaysTheChosenAnimationAndSound() {
        val sound = Uri.parse("content://sounds.test/click")
        // Registers a cursor for the sound Uri whose DATA column gives a file path; the test later
        // expects that path to reach the SoundPool.
        shadowOf(activity.contentResolver).setCursor(sound, RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Audio.Media.DATA))
            setResults(arrayOf(arrayOf<Any>("/sounds/click.ogg")))
        })
        launch { putString("Settings_press_animation", "Shrink").putString("Settings_press_sound", sound.toString()) }
        val button = buttons().first()
        tap(button)

        // allViews leaves out the button itself, so the animation must be on one of its
        // descendants.
        assertTrue(allViews(button).any { it.animation != null })
        // Reads the private soundPool field of the SoundManager object by reflection so the shadow
        // can report which paths were played.
        val pool = SoundManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(SoundManager) as SoundPool
        assertTrue(shadowOf(pool).wasPathPlayed("/sounds/click.ogg"))
    }

    @Test
    @Config(shadows = [HapticVibrator::class])
    fun vibrateOnTouchSetInSettingsActsOnTheFirstPressAfterSettingsClose() {
        launch()
        shadowOf(activity).clickMenuItem(R.id.menu_settings)
        // Runs the fragment transaction the menu click posted, so the settings fragment can be
        // found.
        ShadowLooper.idleMainLooper()
        (activity.supportFragmentManager.findFragmentById(R.id.MainFragmentContainer) as SettingsFragment)
            .findPreference<Preference>("Settings_Vibrate_On_Touch")!!.performClick()
        // Back closes settings; idling lets the page come back, so the next tap is the first press
        // after settings close.
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        val button = buttons().first()
        tap(button)

        // Shadow.extract returns this test's HapticVibrator instance for the vibrator service; -1
        // there would mean no feedback arrived.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, Shadow.extract<HapticVibrator>(activity.getSystemService(Vibrator::class.java)).haptic)
    }

    /**
     * Depth-first list of every descendant, each parent before its own children, excluding v
     * itself; a view that is not a ViewGroup gives an empty list.
     */
    private fun allViews(v: View): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { listOf(v.getChildAt(it)) + allViews(v.getChildAt(it)) } else emptyList()

    @Test
    fun fullScreenStaysOffWithoutProAndWithProHidesTheBarsUntilATwoFingerDoubleTap() {
        launch { putBoolean("Settings_beta_full_screen", true) }
        // Full screen is set, but without Pro the focus change leaves the action bar showing.
        controller.windowFocusChanged(true)
        assertTrue(activity.supportActionBar!!.isShowing)

        handOverPurchase(activity, InAppManager.SKU_UPGRADE_PRO)
        // After the Pro purchase the same focus change hides the action bar and sets the
        // hide-navigation flag.
        controller.windowFocusChanged(true)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertNotEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        idle(1000)
        // One two-finger touch alone leaves the bars hidden; the second shows the bar, which hides
        // again 3500 ms later.
        twoFingerTouch()
        assertFalse(activity.supportActionBar!!.isShowing)
        twoFingerTouch()
        assertTrue(activity.supportActionBar!!.isShowing)
        idle(3500)
        assertFalse(activity.supportActionBar!!.isShowing)
    }

    /**
     * Sends a single ACTION_POINTER_DOWN for pointer index 1, with no DOWN or UP around it.
     */
    private fun twoFingerTouch() {
        val now = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        // Two pointers, ids 0 and 1, at x 100 and 200, both at y 100.
        val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 100f + 100 * it; y = 100f } }
        // The action is 5 or (1 shl 8), which is 0x105: pointer down for the pointer at index 1.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun withProAndTenDaysTheRateDialogShowsAndNotNowSetsTheDaysBackToFive() {
        // Ten days used plus Pro; pause and resume let the resumed activity show the rate dialog.
        launch { putInt("daysUsed", 10) }
        handOverPurchase(activity, InAppManager.SKU_UPGRADE_PRO)
        controller.pause().resume()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btnNotNow).performClick()
        assertFalse(dialog.isShowing)
        // Not now dismisses the dialog, winds daysUsed back to 5 and leaves isRated false.
        assertEquals(5, prefs.getInt("daysUsed", 0))
        assertFalse(prefs.getBoolean("isRated", false))
    }
}

/** Records the haptic feedback views hand to the vibrator, which Robolectric's own leaves out. */
@Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
class HapticVibrator : ShadowSystemVibrator() {
    /**
     * -1 until a haptic call arrives, so the test can tell that no feedback was recorded.
     */
    var haptic = -1

    @Implementation
    protected fun performHapticFeedback(constant: Int, always: Boolean, reason: String?, fromIme: Boolean) {
        // Robolectric routes calls to this method by matching its name and parameter types; it
        // only stores the constant.
        haptic = constant
    }
}
