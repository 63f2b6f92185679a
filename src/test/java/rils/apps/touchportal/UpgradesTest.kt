/*
 * Checks the paid graphics upgrades. Page size and upgrade drawables must follow what is owned,
 * and a purchase through the app's store path must end unpaid with an error dialog. The animated
 * drawables must leave the canvas state as they found it and stop asking for redraws once dropped
 * or replaced. Two geometry cases are also checked. Pages are built straight from JSON with
 * Page.change, without a connection. WatchedCanvas records what a draw leaves on a canvas, and
 * Invalidations counts redraw requests while the main looper's clock runs. lock runs after each
 * test, locks the upgrades and tears down the activity.
 */
package rils.apps.touchportal

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.Drawable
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
import java.util.concurrent.TimeUnit
import rils.apps.touchportal.base.Page
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.handOverPurchase
import rils.apps.touchportal.inapp.lockAllUpgrades
import rils.apps.touchportal.inapp.ownedSkus
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf1Drawable
import rils.apps.touchportal.upgrades.drawables.BezierLineModel
import rils.apps.touchportal.upgrades.drawables.HighlightBorderDrawable
import rils.apps.touchportal.upgrades.drawables.HighlightBorderDrawableV4
import rils.apps.touchportal.upgrades.drawables.RainbowBackgroundDrawable
import rils.apps.touchportal.upgrades.drawables.RainbowBackgroundDrawableV4
import rils.apps.touchportal.upgrades.drawables.RainbowBorderDrawable
import rils.apps.touchportal.upgrades.drawables.RainbowBorderDrawableV4
import rils.apps.touchportal.upgrades.drawables.RainboxCornerDrawable
import rils.apps.touchportal.upgrades.drawables.RgbCorners
import rils.apps.touchportal.upgrades.drawables.WavesDrawable
import rils.apps.touchportal.view.TouchButton

@RunWith(RobolectricTestRunner::class)
class UpgradesTest {

    /**
     * Set up when the test instance is built, which JUnit does once per test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = controller.get()
    /**
     * Holds the page's buttons, and its background is the page background the tests inspect.
     */
    private val container = main.findViewById<RelativeLayout>(R.id.MainButtonContainer)

    @After
    fun lock() {
        lockAllUpgrades(main)
        controller.pause().stop().destroy()
    }

    /**
     * A page whose background ([pageData]) and one button (option 1) name the upgrade [guid]: the
     * Edge upgrade, 101, with option 6, or the RGB upgrade, 201, with option 21, which pulses
     * without end.
     */
    private fun showUpgradePage(guid: Int, pageData: String, columns: Int = 4, rows: Int = 2) {
        // One button naming the upgrade through GUid and GUdata; the page parser reads these keys.
        val button = JSONObject().put("T", "Upgrade").put("BG", -15374912).put("BiT", false)
            .put("GUid", guid).put("GUdata", """{"optionId":1,"data":{"array":[{"kT":"5"},{"kC":"#ff0000"}]}}""")
        // The page itself names the same upgrade, which decides the container's background.
        val layout = JSONObject().put("KEY_TITLE", "upgrades").put("KEY_COLUMNS", columns).put("KEY_ROWS", rows)
            .put("GUid", guid).put("GUdata", pageData)
            .put("BUTTONS", JSONArray().put(JSONArray().put(button)))
        // The layout is wrapped under COMMUNICATION_RESULT_PAGE, as a page result string.
        Page.change(main, JSONObject().put("COMMUNICATION_RESULT_PAGE", layout).toString(), container, true)
    }

    private fun showEdgePage(columns: Int, rows: Int) =
        showUpgradePage(101, """{"optionId":6,"data":{"array":[{"kBC":"#00ff00"},{"kBS":"2"}]}}""", columns, rows)

    /**
     * Uses the default 4x2 size.
     */
    private fun showRgbPage() = showUpgradePage(201, """{"optionId":21,"data":{"array":[{"kT":"2"},{"kC":"#00ff00"}]}}""")

    /**
     * Makers of the animated upgrade drawables (each animator starts when its drawable is made or
     * first drawn); the borders with both background colours 0 are the transparent ones.
     */
    private val animatedDrawables: List<() -> Drawable> = listOf(
        { RainbowBackgroundDrawable(20f, 2000, "Default", true) },
        { RainbowBackgroundDrawableV4(20f, 2000, 0, "Default", true) },
        { RainbowBorderDrawable(4f, 20f, 2000, 0, 0, 0, 1, "Default", true) },
        { RainbowBorderDrawable(4f, 20f, 2000, Color.RED, Color.BLUE, 0, 1, "Default", true) },
        { RainbowBorderDrawableV4(4f, 20f, 2000, 0, 0, 0, 1, "Default", true) },
        { HighlightBorderDrawable(4f, 20f, Color.RED, Color.WHITE, 0, 2000, 0, 0, 1) },
        { HighlightBorderDrawable(4f, 0f, Color.RED, Color.WHITE, 0, 2000, Color.RED, Color.BLUE, 1) },
        { HighlightBorderDrawableV4(4f, 20f, Color.RED, Color.WHITE, 0, 2000, 0, 0, 1) },
        { RainboxCornerDrawable(4f, 20f, 0) },
        { RgbCorners(5f, 0f, 0f, 20f) },
        { WavesDrawable(3, Color.RED, Color.BLUE, 1) }
    )

    /** A 200x100 canvas that counts clip and matrix changes a draw leaves behind (or a matrix it replaces) and keeps the drawn paths' bounds. */
    private class WatchedCanvas : Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
        // Save count at construction: changed() counts a clip or concat only at this level,
        // outside any save/restore pair, where it would stay after the draw. Example: save,
        // clipPath, restore counts nothing; a bare clipPath makes leftChanged 1.
        private val base = saveCount
        var leftChanged = 0
        val pathBounds = mutableListOf<RectF>()
        private fun changed() { if (saveCount == base) leftChanged++ }
        override fun clipPath(path: Path) = super.clipPath(path).also { changed() }
        @Deprecated("Deprecated in Java")
        override fun clipPath(path: Path, op: Region.Op) = super.clipPath(path, op).also { changed() }
        @Deprecated("Deprecated in Java")
        override fun clipRect(rect: RectF, op: Region.Op) = super.clipRect(rect, op).also { changed() }
        override fun concat(matrix: Matrix?) { changed(); super.concat(matrix) }
        // Counted at any save level, because setMatrix replaces the matrix instead of adding to
        // it.
        override fun setMatrix(matrix: Matrix?) { leftChanged++; super.setMatrix(matrix) }
        // computeBounds gives the path's own coordinates, before any canvas matrix is applied.
        override fun drawPath(path: Path, paint: Paint) { pathBounds.add(RectF().also { path.computeBounds(it, true) }); super.drawPath(path, paint) }
    }

    /**
     * Only invalidations are counted; scheduling calls are ignored.
     */
    private class Invalidations : Drawable.Callback {
        var count = 0
        override fun invalidateDrawable(who: Drawable) { count++ }
        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {}
        override fun unscheduleDrawable(who: Drawable, what: Runnable) {}
    }

    /** How often [drawables] ask to be redrawn in the next half second. */
    private fun invalidationsIn(drawables: List<Drawable>): Int {
        val watch = Invalidations()
        // Replaces whatever callback each drawable had, so every redraw request comes here.
        drawables.forEach { it.callback = watch }
        // Runs what falls due in 500 ms of main-looper time, including animator frames.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        return watch.count
    }

    /**
     * single() throws unless the container holds exactly one TouchButton.
     */
    private fun buttonDrawable() = (0 until container.childCount).map { container.getChildAt(it) }
        .filterIsInstance<TouchButton>().single().findViewById<ImageView>(R.id.TouchButton_bgColor).drawable

    /**
     * Checks before idling, so a condition that already holds returns without running the looper.
     */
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
        // Null until the list is laid out and shows a card titled [name].
        fun row() = (main.findViewById<ViewGroup>(R.id.MainFragmentContainer).getChildAt(0) as? RecyclerView)
            ?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
            ?.firstOrNull { it.findViewById<TextView?>(R.id.upgrade_card_title)?.text == name }
        await("the upgrades list") { row() != null }
        row()!!.findViewById<View>(R.id.upgrade_card_background).performClick()
        val details = ComponentName(main, InappProductDetailsActivity::class.java)
        // Drains started activities until one targets the details screen; first() throws when the
        // queue runs out first.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component == details }
        return Robolectric.buildActivity(InappProductDetailsActivity::class.java, intent).setup().get()
    }

    private fun buyAndAwaitTheAnswer(details: InappProductDetailsActivity) {
        details.findViewById<Button>(R.id.Purchase_Button_buyFullVersion).performClick()
        // Waits for the error dialog, then requires that nothing was bought and that the button
        // reads Buy again.
        await("the store's answer") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == "Something went wrong..." }
        assertEquals(emptyList<String>(), ownedSkus())
        assertEquals("Buy", details.findViewById<Button>(R.id.Purchase_Button_buyFullVersion).text.toString())
    }

    @Test
    fun withoutAPurchaseA5x3PageFallsBackTo4x2AndItsEdgeButtonAndBackgroundDrawPlainly() {
        showEdgePage(5, 3)

        // 5x3 without any purchase is reduced to 4x2.
        assertEquals(listOf(4, 2), listOf(Page.info.columns, Page.info.rows))
        // Without the upgrade, the button has a plain GradientDrawable and the background a
        // ColorDrawable.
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

        // The button keeps the 101 it was given, and both drawables become layered.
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
        // Cleared after the details screen opened, so the purchase starts with no product details;
        // the error dialog must still arrive.
        InAppManager.skuDetailsMap.clear()

        buyAndAwaitTheAnswer(details)
    }

    @Test
    fun theUpgradeDrawablesLeaveTheCanvasClipAndMatrixAsTheyFoundThem() {
        for (make in animatedDrawables) {
            val drawable = make()
            val canvas = WatchedCanvas()
            // The bounds match the canvas's 200x100.
            drawable.setBounds(0, 0, 200, 100)
            drawable.draw(canvas)
            // The class name is the failure message, so a failure names the drawable.
            assertEquals(drawable.javaClass.simpleName, 0, canvas.leftChanged)
        }
    }

    @Test
    fun anUpgradeDrawableHoldsStillOnceItsViewDropsItAndGoesOnWhenShownAgain() {
        // Added to the container so it is attached; the same view is reused for every drawable.
        val view = ImageView(main).also { container.addView(it) }
        for (make in animatedDrawables) {
            val drawable = make()
            // Drawn at two sizes, as after a rotation, then given to a view and dropped from it.
            drawable.setBounds(0, 0, 200, 100)
            drawable.draw(WatchedCanvas())
            drawable.setBounds(0, 0, 100, 50)
            drawable.draw(Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)))
            view.setImageDrawable(drawable)
            view.setImageDrawable(null)

            // The counting callback is set after the view dropped the drawable, so an animator
            // still running would show here.
            assertEquals(drawable.javaClass.simpleName, 0, invalidationsIn(listOf(drawable)))
            // What a view does when it is shown again.
            drawable.setVisible(true, false)
            // More than zero means the drawable asks for redraws again.
            assertTrue(drawable.javaClass.simpleName, invalidationsIn(listOf(drawable)) > 0)
        }
    }

    @Test
    fun rebuildingAnRgbPageLeavesNoAnimatorRunningForTheOldButtonAndBackground() {
        handOverPurchase(main, InAppManager.SKU_UPGRADE_RGB)
        // Option 21 pulses without end, so its animators would run until stopped.
        showRgbPage()
        // Kept so they can be watched after the page is rebuilt.
        val old = listOf(buttonDrawable(), container.background)
        assertTrue(old.all { it is LayerDrawable })

        showRgbPage()

        // The replaced drawables must ask for no redraw in half a second.
        assertEquals(0, invalidationsIn(old))
    }

    @Test
    fun aWaveLineMovesItsFirstPointLikeTheOthers() {
        // Start 50, movement y 20, value 25: each point moves to 45, so the line stays straight.
        val line = BezierLineModel(arrayListOf(PointF(0f, 50f), PointF(100f, 50f)), arrayListOf(PointF(50f, 50f)),
            arrayListOf(PointF(50f, 50f)), arrayListOf(PointF(0f, 20f), PointF(0f, 20f)), arrayListOf(false, true))
        line.updateLine2(25)
        assertEquals(listOf(45f, 45f), line.points.map { it.y })
    }

    @Test
    fun aSquareRetroFrameWithAMarginIsInsetAlikeOnEverySide() {
        val canvas = WatchedCanvas()
        RetroSciFiWf1Drawable(main, Color.RED, Color.BLUE, Color.GREEN, 0, 10, "None").apply { setBounds(0, 0, 200, 100) }.draw(canvas)

        // Each path must be inset alike on opposite sides: a path spanning 10 to 190 across and 10
        // to 90 down passes.
        for (b in canvas.pathBounds) assertEquals(listOf(b.left, b.top), listOf(200 - b.right, 100 - b.bottom))
    }
}
