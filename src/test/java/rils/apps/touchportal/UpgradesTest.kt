package rils.apps.touchportal

import android.content.ComponentName
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import rils.apps.touchportal.base.Page
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.handOverPurchase
import rils.apps.touchportal.inapp.lockAllUpgrades
import rils.apps.touchportal.inapp.ownedSkus
import rils.apps.touchportal.view.TouchButton

@RunWith(RobolectricTestRunner::class)
class UpgradesTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = controller.get()
    private val container = main.findViewById<RelativeLayout>(R.id.MainButtonContainer)

    @After
    fun lock() {
        lockAllUpgrades(main)
        controller.pause().stop().destroy()
    }

    /** A page whose background (option 6) and one button (option 1) name the Edge upgrade, 101. */
    private fun showEdgePage(columns: Int, rows: Int) {
        val button = JSONObject().put("T", "Edge").put("BG", -15374912).put("BiT", false)
            .put("GUid", 101).put("GUdata", """{"optionId":1,"data":{"array":[{"kT":"5"},{"kC":"#ff0000"}]}}""")
        val layout = JSONObject().put("KEY_TITLE", "upgrades").put("KEY_COLUMNS", columns).put("KEY_ROWS", rows)
            .put("GUid", 101).put("GUdata", """{"optionId":6,"data":{"array":[{"kBC":"#00ff00"},{"kBS":"2"}]}}""")
            .put("BUTTONS", JSONArray().put(JSONArray().put(button)))
        Page.change(main, JSONObject().put("COMMUNICATION_RESULT_PAGE", layout).toString(), container, true)
    }

    private fun buttonDrawable() = (0 until container.childCount).map { container.getChildAt(it) }
        .filterIsInstance<TouchButton>().single().findViewById<ImageView>(R.id.TouchButton_bgColor).drawable

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** The menu's upgrades list, then the details screen its row [name] opens. */
    private fun openDetailsFromTheUpgradesList(name: String): InappProductDetailsActivity {
        shadowOf(main).clickMenuItem(R.id.menu_upgrades)
        fun row() = (main.findViewById<ViewGroup>(R.id.MainFragmentContainer).getChildAt(0) as? RecyclerView)
            ?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
            ?.firstOrNull { it.findViewById<TextView?>(R.id.upgrade_card_title)?.text == name }
        await("the upgrades list") { row() != null }
        row()!!.findViewById<View>(R.id.upgrade_card_background).performClick()
        val details = ComponentName(main, InappProductDetailsActivity::class.java)
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component == details }
        return Robolectric.buildActivity(InappProductDetailsActivity::class.java, intent).setup().get()
    }

    private fun buyAndAwaitTheAnswer(details: InappProductDetailsActivity) {
        details.findViewById<Button>(R.id.Purchase_Button_buyFullVersion).performClick()
        await("the store's answer") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Something went wrong..." }
        assertEquals(emptyList<String>(), ownedSkus())
        assertEquals("Buy", details.findViewById<Button>(R.id.Purchase_Button_buyFullVersion).text.toString())
    }

    @Test
    fun withoutAPurchaseA5x3PageFallsBackTo4x2AndItsEdgeButtonAndBackgroundDrawPlainly() {
        showEdgePage(5, 3)

        assertEquals(listOf(4, 2), listOf(Page.info.columns, Page.info.rows))
        assertTrue(buttonDrawable() is GradientDrawable)
        assertTrue(container.background is ColorDrawable)
    }

    @Test
    fun withAProPurchaseA5x3PageStays() {
        handOverPurchase(main, InAppManager.SKU_UPGRADE_PRO)
        showEdgePage(5, 3)

        assertEquals(listOf(5, 3), listOf(Page.info.columns, Page.info.rows))
    }

    @Test
    fun withAnEdgePurchaseTheButtonAndBackgroundNaming101GetTheEdgeDrawables() {
        handOverPurchase(main, InAppManager.SKU_UPGRADE_EDGE)
        showEdgePage(4, 2)

        assertEquals(101, (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<TouchButton>().single().graphicsUpgradeId)
        assertTrue(buttonDrawable() is LayerDrawable)
        assertTrue(container.background is LayerDrawable)
    }

    @Test
    fun buyingProFromItsDetailsScreenAgainstTheStandInEndsUnpaid() {
        buyAndAwaitTheAnswer(openDetailsFromTheUpgradesList("Pro Upgrade"))
    }

    @Test
    fun buyingBeforeTheStoreSentTheProductDetailsEndsUnpaidWithoutFreezingTheScreen() {
        val details = openDetailsFromTheUpgradesList("Pro Upgrade")
        InAppManager.skuDetailsMap.clear()

        buyAndAwaitTheAnswer(details)
    }
}
