/*
 * Holds the single displayed page and rebuilds it from page JSON that arrives as a string. change
 * parses the outer message and keeps the raw JSON in lastPageJson for refreshCurrentPage. It reads
 * title, layout flags, grid size and margins from the nested COMMUNICATION_RESULT_PAGE object, and
 * updateInfo turns them into button geometry in info before Background and Grid draw into the
 * container. Sizes come from the container's width and height, so results depend on that view
 * already being laid out. Control updates reach the grid only when their page name matches title,
 * and clear resets all shared state.
 */
package rils.apps.touchportal.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.RelativeLayout
import org.json.JSONException
import org.json.JSONObject
import rils.apps.touchportal.CurrentState
import rils.apps.touchportal.PageInfo
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.result.ResultControlUpdate
import rils.apps.touchportal.result.ResultImageUpdate
import rils.apps.touchportal.snapshot.PageSnapShot
import rils.apps.touchportal.snapshot.SnapShotStore

object Page {

    /**
     * Published to CurrentState.pageInfo after each successful change, so other code reads the
     * same instance that updateInfo mutates.
     */
    val info: PageInfo = PageInfo()
    val grid: Grid = Grid()
    val background: Background = Background()

    var title = ""
    /**
     * Raw JSON of the last page that had a COMMUNICATION_RESULT_PAGE object; it is empty after
     * clear, and change ignores an empty string, so refreshCurrentPage then does nothing.
     */
    var lastPageJson = ""

    /**
     * Rebuilds the last page at the container's current size, without taking a snapshot.
     */
    fun refreshCurrentPage(context: Context, buttonContainer: RelativeLayout) {
        change(context, lastPageJson, buttonContainer, false)
    }

    fun saveSnapshot(buttonContainer: RelativeLayout) {
        val snapShot = PageSnapShot.createPageSnapShotFrom(buttonContainer)
        SnapShotStore.addPageSnapShot(title, snapShot)
    }

    /**
     * A null or empty jsonPage is ignored entirely, so no snapshot, ping or layout change happens.
     */
    fun change(context: Context, jsonPage: String?, buttonContainer: RelativeLayout, shouldSaveSnapShot: Boolean) {
        if (jsonPage != null && jsonPage.isNotEmpty()) {

            // The snapshot is taken before title is reassigned below, so it is stored under the
            // previous page's title.
            if (shouldSaveSnapShot) {
                val snapShot = PageSnapShot.createPageSnapShotFrom(buttonContainer)
                SnapShotStore.addPageSnapShot(title, snapShot)
            }

            var fieldMargin = ToolUtil.dpToPixels(context, 1f)
            val margin = ToolUtil.dpToPixels(context, 1f)

            try {
                val page = JSONObject(jsonPage)
                // Only a pageReset value of exactly 1 counts as true; any other value or a missing
                // key passes false to the grid.
                val clear = if (page.has("pageReset")) page.getInt("pageReset") == 1 else false

                //Send a ping when the page asks for one
                if (page.has("NEED_PING")) {
                    val activity = context as? Activity
                    if(activity != null) {
                        Communicator.sendPing(activity)
                    }
                }

                // Returning here leaves title, info and lastPageJson unchanged, although the ping
                // above may already have been sent.
                if (!page.has("COMMUNICATION_RESULT_PAGE")) {
                    Logger.log("Updating Page", "Failed: Page has not Page Result object")
                    return
                }

                // Save this page so refreshCurrentPage can rebuild it
                lastPageJson = jsonPage

                // The layout is stored as a JSON string inside the outer object, so it is parsed a
                // second time.
                val jsonPageLayout = JSONObject(page.getString("COMMUNICATION_RESULT_PAGE"))

                title = if (jsonPageLayout.has("KEY_TITLE")) jsonPageLayout.getString("KEY_TITLE") else ""
                Logger.log("Updating Page", "Page title: $title")


                this.info.setHasMaximizedButtonSize(jsonPageLayout.optBoolean("MAX", false))
                this.info.setShouldGroupButtons(jsonPageLayout.optBoolean("kGB", false))

                // The scale unit is 1% of the shorter container side, e.g. a 1000x600 container
                // gives 6.0.
                val ratio = kotlin.math.min(buttonContainer.width, buttonContainer.height) * 0.01f

                val defaultColumn = if (page.has("KEY_PAGE_LAYOUT_COLUMNS")) page.getInt("KEY_PAGE_LAYOUT_COLUMNS") else 5
                val defaultRow = if (page.has("KEY_PAGE_LAYOUT_ROWS")) page.getInt("KEY_PAGE_LAYOUT_ROWS") else 3

                // Outer values only act as defaults, overridden per page by the nested layout's
                // own keys.
                val columns = if (jsonPageLayout.has("KEY_COLUMNS")) jsonPageLayout.getInt("KEY_COLUMNS") else defaultColumn
                val rows = if (jsonPageLayout.has("KEY_ROWS")) jsonPageLayout.getInt("KEY_ROWS") else defaultRow

                // With ratio 6.0, BTN_MARGIN 2 gives (2*6*0.5).toInt() = 6 and kFM 3 gives 18;
                // without these keys both stay at 1dp in pixels.
                val newMargin = if (jsonPageLayout.has("BTN_MARGIN")) (jsonPageLayout.getDouble("BTN_MARGIN") * ratio * 0.5).toInt() else margin
                fieldMargin = if (jsonPageLayout.has("kFM")) (jsonPageLayout.getInt("kFM") * ratio).toInt() else fieldMargin

                // Geometry is computed before the background and grid run, since both are handed
                // info.
                updateInfo(buttonContainer.width, buttonContainer.height, rows, columns, newMargin, fieldMargin)
                CurrentState.pageInfo = this.info

                //Create Background
                background.change(context, jsonPageLayout, buttonContainer, info)

                //Create buttons
                grid.change(context, buttonContainer, jsonPageLayout, clear)


            } catch (ex: JSONException) {
                // Any failure, including one thrown inside background or grid, is logged and
                // swallowed, which can leave the page partly updated.
                Logger.log("Updating Page", "Failed (1): " + ex.message)
            } catch (ex: Exception) {
                Logger.log("Updating Page", "Failed (2): " + ex.message)
            }

        }
    }

    /**
     * Writes all geometry into info and ends with info.process(), so every setter call has to come
     * before that line.
     */
    private fun updateInfo(width: Int, height: Int, rows: Int, columns: Int, margin: Int, fieldMargin: Int) {

        this.info.pageName = title
        this.info.width = width
        this.info.height = height
        this.info.fieldMargin = fieldMargin

        // Without the pro upgrade only 4x2 or 2x4 grids are kept; any other request, e.g. 5x3,
        // falls back to 4x2.
        if (InAppManager.hasUpgradePro || (columns == 4 && rows == 2) || (columns == 2 && rows == 4)) {
            //Pro, or layouts available in the free version
            this.info.columns = columns
            this.info.rows = rows
        } else {
            this.info.columns = 4
            this.info.rows = 2
        }

        // The field margin is removed from both edges: width 1000 with fieldMargin 18 leaves 964,
        // giving 241 per column for 4 columns.
        val availableHorizontal = width - this.info.fieldMargin * 2
        val availableVertical = height - this.info.fieldMargin * 2

        // A count of zero or less falls back to a fixed 100 pixels instead of dividing.
        if (this.info.columns > 0) {
            this.info.setMaxButtonSizeHorizontal(availableHorizontal / this.info.columns)
        } else {
            this.info.setMaxButtonSizeHorizontal(100)
        }

        if (this.info.rows > 0) {
            this.info.setMaxButtonSizeVertical(availableVertical / this.info.rows)
        } else {
            this.info.setMaxButtonSizeVertical(100)
        }

        val buttonSize = ToolUtil.calculateMaximumSquareSize(availableHorizontal, availableVertical, this.info.rows, this.info.columns) - margin

        if (this.info.hasMaximizedButtonSize()) {
            //All the space is available to the buttons, and the layout is forced to fill all space
            //Divide by one less than total

            if(this.info.columns < 2) {
                this.info.setHorizontalButtonSpace(0)
            } else {
                // Spacing is spread over the gaps between buttons: margin 6 with 4 columns gives
                // 6*2*4/3 = 16 by integer division; a single column or row has no gap, hence 0.
                this.info.setHorizontalButtonSpace(margin * 2 * this.info.columns / (this.info.columns - 1))
            }

            if(this.info.rows < 2) {
                this.info.setVerticalButtonSpace(0)
            } else {
                this.info.setVerticalButtonSpace(margin * 2 * this.info.rows / (this.info.rows - 1))
            }

            // Each cell loses the margin on both sides: (964/4) - 12 = 229.
            this.info.setButtonSizeHorizontalWithoutSpace((availableHorizontal / this.info.columns) - (margin * 2))
            this.info.setButtonSizeVerticalWithoutSpace((availableVertical / this.info.rows) - (margin * 2))

        } else {
            //Button size is maximum size
            if (this.info.shouldGroupButtons()) {
                // Grouped buttons sit one margin apart instead of being spread across the free
                // space.
                this.info.setHorizontalButtonSpace(margin)
                this.info.setVerticalButtonSpace(margin)
            } else {
                this.info.setHorizontalButtonSpace(ToolUtil.calculateSpaceBetweenSections(availableHorizontal, this.info.columns, buttonSize))
                this.info.setVerticalButtonSpace(ToolUtil.calculateSpaceBetweenSections(availableVertical, this.info.rows, buttonSize))
            }
            // Both dimensions use the same value, so buttons stay square in this branch.
            this.info.setButtonSizeHorizontalWithoutSpace(buttonSize)
            this.info.setButtonSizeVerticalWithoutSpace(buttonSize)
        }
        this.info.process()
    }

    @Throws(JSONException::class)
    fun updateControlWith(context: Context, intent: Intent): ResultControlUpdate {

        //Only update button when page name is correct
        var inPageName: String? = intent.getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_PAGE_NAME")
        inPageName = inPageName?.replace(".tml", "")
        // The page name is cut down to its file name: every ".tml" is removed and anything up to
        // the last backslash is dropped, so "pages\\Main.tml" becomes "Main"; a missing extra
        // stays null and never equals title.
        var lastBackslashIndex = if (inPageName != null) inPageName.lastIndexOf("\\") else -1
        if (lastBackslashIndex > -1) {
            inPageName = inPageName?.substring(lastBackslashIndex + 1)
        }
        return if (inPageName == title) {
            grid.updateControlWith(context, intent)
        } else {
            // A page name that does not match is answered with this fixed code, and the grid is
            // left untouched.
            ResultControlUpdate(-9981)
        }
    }

    /**
     * Forwards straight to the grid, without the title check the intent overload does.
     */
    @Throws(JSONException::class)
    fun updateControlWith(context: Context, pagename: String, x: Int, y: Int, jsonString: String): ResultImageUpdate {
        return grid.updateControlWith(context, pagename, x, y, jsonString)
    }

    /**
     * Unlike clear, this keeps info, title and lastPageJson, so refreshCurrentPage can still
     * rebuild the page.
     */
    fun clearPageAndShowMessage(context: Context, msg: String, submsg: String, view: RelativeLayout?) {
        background.clear(context)
        grid.clearPageAndShowMessage(context, msg, submsg, view)
    }

    /**
     * After this full reset, change has to run again before refreshCurrentPage does anything.
     */
    fun clear(context: Context, msg: String, submsg: String, view: RelativeLayout?) {
        this.info.clear()
        this.grid.clear()
        this.grid.clearPageAndShowMessage(context, msg, submsg, view)
        this.background.clear(context)
        this.title = ""
        this.lastPageJson = ""
    }

}
