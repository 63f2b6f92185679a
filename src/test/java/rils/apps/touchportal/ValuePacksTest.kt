/*
 * Starts MainActivity under Robolectric while a local UpdateStub server answers its requests,
 * opens the upgrades screen and checks the first card titles and that no alert dialog was shown.
 * The titles are read from the RecyclerView that fills MainFragmentContainer, polling the main
 * looper until rows appear. The expected pack names come from the stub's
 * current_available_inapps.txt, so the test follows whatever packs the server offers.
 */
package rils.apps.touchportal

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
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
import rils.apps.touchportal.base.Page
import updatestub.UpdateStub

@RunWith(RobolectricTestRunner::class)
class ValuePacksTest {

    /** Started before the app: its start asks the server for the value packs. */
    private val updates = UpdateStub().start()
    /**
     * Only built here; setup() in the test creates and resumes it, and stop() tears it down.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @After
    fun stop() {
        controller.pause().stop().destroy()
        updates.stop()
    }

    @Test
    fun withTheUpdateServerTheAppStartsWithoutTheImportantDialogAndListsItsPacksBeforeTheUpgrades() {
        // A new process has no page yet: another test's page would come back on the unlock-state refresh.
        Page.clear(RuntimeEnvironment.getApplication(), "", "", null)
        val main = controller.setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_upgrades)
        // Yields an empty list until the container's first child is a RecyclerView with rows; each
        // row is either a header card or an upgrade card, so the header title id is tried first.
        fun titles() = (main.findViewById<ViewGroup>(R.id.MainFragmentContainer).getChildAt(0) as? RecyclerView)
            ?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }.orEmpty()
            .map { (it.findViewById<TextView?>(R.id.upgrade_header_card_title) ?: it.findViewById(R.id.upgrade_card_title)).text.toString() }
        // Waits up to 10 s, running posted main-looper work every 20 ms, because the rows appear
        // only after that work runs.
        val end = System.currentTimeMillis() + 10000
        while (titles().isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }

        // Blank lines are skipped: a file naming two packs expects four titles, the promotional
        // header, both names and "Upgrades", and any later rows are ignored by take.
        val packs = File(updates.dir, "current_available_inapps.txt").readLines().filter { it.isNotBlank() }
        assertEquals(listOf("Promotional Value Packs") + packs + "Upgrades", titles().take(packs.size + 2))
        // Comparing titles rather than a count makes a failure name the dialog that appeared.
        assertEquals(emptyList<CharSequence>(), ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).title })
    }
}
