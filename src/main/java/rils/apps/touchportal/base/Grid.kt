/*
 * Builds and maintains the controls of one page inside a RelativeLayout. `change` turns page JSON
 * into buttons and sliders placed at grid cells. A 15×15 occupation table records every cell a
 * control covers, including its column and row span. A map from connector ids to encoded slider
 * positions lets desktop value changes reach the right sliders. Later updates (intents, control
 * JSON, connector values, image readiness) find their target view by scanning the container for
 * the grid-position tags set when each control was added. `change` or `clearPageAndShowMessage`
 * must run first to set the container; until then every add and lookup is skipped or returns
 * nothing.
 */
package rils.apps.touchportal.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.json.JSONException
import org.json.JSONObject
import rils.apps.touchportal.MemPool
import rils.apps.touchportal.R
import rils.apps.touchportal.SoundManager
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.connection.ImageDownloadData
import rils.apps.touchportal.message.MessageEnvelope
import rils.apps.touchportal.result.ResultControlUpdate
import rils.apps.touchportal.result.ResultImageUpdate
import rils.apps.touchportal.screensaver.ScreensaverManager
import rils.apps.touchportal.view.TouchButton
import rils.apps.touchportal.view.TouchSlider

const val TAG_BUTTON_GRID_X = R.id.gridButtonX

const val TAG_BUTTON_GRID_Y = R.id.gridButtonY

const val TAG_CONTROL_ID = R.id.gridButtonId

/**
 * Manages the grid of buttons on a page
 */
class Grid {

    /**
     * Set by `change` or `clearPageAndShowMessage`. While it is null, `addView` calls are skipped
     * through `?.` and `getControlAt` always returns null.
     */
    var buttonContainer: RelativeLayout? = null

    /** Number of columns on current page */
    var columns: Int = 1

    /** Number of rows on current page */
    var rows: Int = 1

    /** Used for slider updates */
    val connectorsOnThisPage = HashMap<String, ArrayList<Int>>()

    /**
     * Read by every button's touch listener at each ACTION_DOWN, so a refresh through
     * `loadTouchFeedbackSetting` applies to buttons that already exist.
     */
    var isTouchFeedbackEnabled = true

    /**
     * Bounds both dimensions of the occupation table and caps any COLS or ROWS span. Grid
     * coordinates passed to the add methods are used as indexes without a range check, so they
     * must lie in 0..14.
     */
    private val MaxGridSize = 15

    /**
     * Indexed as [x][y], that is [column][row]. A cell is true when any placed control covers it,
     * either at its origin or through its span. `clear` replaces the whole table with a fresh one.
     */
    private var gridOccupation = Array(MaxGridSize) { BooleanArray(MaxGridSize) }

    /**
     * Holds "UNAVAILABLE" when the page JSON has no pagePath. In that case, a press while
     * disconnected does not start a connection.
     */
    var currentPagePath: String = ""

    /**
     * Changes grid to new page. Shows a message if no buttons were added
     */
    fun change(context: Context, buttonContainer: RelativeLayout, pageJson: JSONObject, disableSnapshot: Boolean) {

        // Resets occupation and connector registrations, so controls from the previous page cannot
        // block cells or receive slider values.
        clear()

        this.buttonContainer = buttonContainer

        buttonContainer.removeAllViews()

        var anyButtonsWereAdded = false

        // A JSONException anywhere in this block stops building but keeps the controls added so
        // far. For example, a missing BUTTONS array means nothing is added, and the no-buttons
        // message is shown.
        try {

            // loop over rows
            val buttons = pageJson.getJSONArray("BUTTONS")
            currentPagePath = pageJson.optString("pagePath", "UNAVAILABLE")

            // Clamped to both the page layout and the JSON. For example, with Page.info.rows = 4
            // and 6 JSON rows, only 4 rows are built.
            rows = Math.min(Page.info.rows, buttons.length())

            for (i in 0..(rows - 1)) {

                // loop over columns
                val rowControls = buttons.getJSONArray(i)
                // Recomputed for every row, so after the loop this holds the clamped column count
                // of the last row only.
                columns = Math.min(Page.info.columns, rowControls.length())

                for (u in 0..(columns - 1)) {

                    // A cell that is not a JSON object, such as a JSON null, is skipped and does
                    // not abort the row.
                    val control = try {
                        rowControls.getJSONObject(u)
                    } catch (je: Exception) {
                        continue
                    }
                    // A button whose origin cell is already covered still reports true. Such cells
                    // therefore count as added even though no view was created.
                    if (addControlAt(context, u, i, control, disableSnapshot)) {
                        anyButtonsWereAdded = true
                    }

                }
            }

            buttonContainer.invalidate()
        } catch (je: JSONException) {
        }

        if (!anyButtonsWereAdded) {
            val msgTitle = context.getString(R.string.msg_title_no_buttons)
            addNoButtonsMessage(context, msgTitle, "")
        }

        // The preference is read after the controls are built.
        loadTouchFeedbackSetting(context)
    }

    /** Touch listeners read this field on every press, so the value applies to them all. */
    fun loadTouchFeedbackSetting(context: Context) {
        // The key defaults to false, so haptic feedback stays off until the preference is stored
        // as true.
        isTouchFeedbackEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Settings_Vibrate_On_Touch", false)
    }

    fun updateControlWith(context: Context, intent: Intent): ResultControlUpdate {

        // The extras default to -1, which marks a missing coordinate and sends the request to the
        // error branch below.
        val x = intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_X", -1)
        val y = intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_Y", -1)

        val view = getControlAt(x, y)
        if (view == null) {
            if (x != -1 && y != -1) {
                Log.e("TP", "Updating non-existing button at " + x + ", " + y)
                // No view exists at valid coordinates, so a blank 1×1 button is created and the
                // intent is applied to it. The result is null when the cell is covered by another
                // control's span, because the lookup only matches origin cells.
                val newView = createButtonAt(context, x, y) ?: return ResultControlUpdate(-1)
                return (newView as TouchButton).updateButtonByIntent(context, intent)
            } else {
                Log.e("TP", "Updating button, error in index at " + x + ", " + y + ":")
                Log.e("TP", "info: " + intent.action)
                Log.e("TP", "info: " + intent.extras)
                return ResultControlUpdate(-1)
            }
        } else {
            if (view is TouchButton) {
                return view.updateButtonByIntent(context, intent)
            } else if (view is TouchSlider) {
                return view.updateWith(context, intent)
            }
        }
        // Reached only when a view exists at the position but is neither a button nor a slider.
        return ResultControlUpdate(-1)
    }

    fun updateControlWith(context: Context, pagename: String, x: Int, y: Int, jsonString: String): ResultImageUpdate {

        // Updates for any other page are ignored, but a result is still returned.
        if (Page.title == pagename) {
            // A malformed string throws JSONException out of this method.
            val controlJson = JSONObject(jsonString)
            val controlType = controlJson.optInt("kCT", 1)

            val view = getControlAt(x, y)
            if (view is TouchButton) {
                // An Existing Button
                if (controlType == 1) {
                    view.applyFromJson(context, controlJson, Page.info, x, y)
                } else {
                    // switch views
                    gridOccupation[x][y] = false

                    buttonContainer?.removeView(view)
                    addSliderToGrid(context, controlJson, x, y)
                }
            } else if (view is TouchSlider) {
                if (controlType == 2) {
                    view.applyFromJson(context, controlJson, Page.info, x, y)
                } else {
                    // switch views
                    gridOccupation[x][y] = false

                    buttonContainer?.removeView(view)
                    addButtonToGrid(context, controlJson, x, y)
                }
            } else {
                // No control exists at this position, so the origin is freed and a new control of
                // the requested kind is added.
                gridOccupation[x][y] = false
                if (controlType == 1) {
                    addButtonToGrid(context, controlJson, x, y)
                } else {
                    addSliderToGrid(context, controlJson, x, y)
                }
            }

            buttonContainer?.invalidate()
        }

        return ResultImageUpdate()
    }

    /*
     * Shows a message in the button container
     */
    private fun addNoButtonsMessage(context: Context, msg: String, submsg: String) {
        // The message and the submessage sit on two lines as centered white text filling the
        // container. It is not added when no container is set.
        val textView = TextView(context)
        textView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 17f))
        textView.setText(msg + "\n" + submsg)
        textView.setTextColor(Color.WHITE)
        textView.setGravity(Gravity.CENTER)
        buttonContainer?.addView(textView)
    }

    /**
     * "kCT" equal to 2 selects a slider; any other value, or a missing key, selects a button.
     * Images are requested only when the add reports true. Only buttons receive disableSnapshot.
     */
    private fun addControlAt(context: Context, col: Int, row: Int, control: JSONObject, disableSnapshot: Boolean): Boolean {

        val result =
            if (control.optInt("kCT", 1) == 2) {
                addSliderToGrid(context, control, col, row)
            } else {
                addButtonToGrid(context, control, col, row, disableSnapshot)
            }
        if (result) {
            checkIfImageNeedsToBeDownloaded(context, control, col, row)
        }

        return result
    }

    /**
     * Scans the children in order and returns the first button or slider whose grid tags equal (x,
     * y). Only origin cells match, so a position inside another control's span gives null. The
     * tags are set by the add methods before the view is added.
     */
    private fun getControlAt(x: Int, y: Int): View? {

        buttonContainer?.let { buttonContainer ->
            for (i in 0..(buttonContainer.childCount - 1)) {
                if (buttonContainer.getChildAt(i) is TouchButton) {
                    val button = buttonContainer.getChildAt(i) as TouchButton
                    val gX = button.getTag(R.id.tag_button_grid_x) as Int
                    val gY = button.getTag(R.id.tag_button_grid_y) as Int

                    if (gX == x && gY == y) {
                        return button
                    }

                } else if (buttonContainer.getChildAt(i) is TouchSlider) {
                    val slider = buttonContainer.getChildAt(i) as TouchSlider
                    val gX = slider.getTag(R.id.tag_button_grid_x) as Int
                    val gY = slider.getTag(R.id.tag_button_grid_y) as Int

                    if (gX == x && gY == y) {
                        return slider
                    }

                }
            }
        }
        return null
    }

    private fun createButtonAt(context: Context, x: Int, y: Int): View? {

        // COLS and ROWS keep the object non-empty, which `addButtonToGrid` requires, and give the
        // new button a 1×1 span.
        val button = JSONObject()
        button.put("COLS", 1)
        button.put("ROWS", 1)

        if (addButtonToGrid(context, button, x, y)) {
            return getControlAt(x, y)
        }

        return null
    }

    /**
     * Checks three keys: the image ("I"), the alternate image ("Ialt") and "kSCI". Each non-blank
     * name is requested separately and tagged with the control's grid position.
     */
    private fun checkIfImageNeedsToBeDownloaded(context: Context, control: JSONObject, col: Int, row: Int) {

        var imageName = control.optString("I", "")
        if (!imageName.isBlank()) {
            Communicator.downloadImageIfUnavailable(
                context,
                ImageDownloadData(
                    1,
                    imageName,
                    Point(col, row)
                )
            )
        }

        imageName = control.optString("Ialt", "")
        if (!imageName.isBlank()) {
            Communicator.downloadImageIfUnavailable(
                context,
                ImageDownloadData(
                    1,
                    imageName,
                    Point(col, row)
                )
            )
        }

        imageName = control.optString("kSCI", "")
        if (!imageName.isBlank()) {
            Communicator.downloadImageIfUnavailable(
                context,
                ImageDownloadData(
                    1,
                    imageName,
                    Point(col, row)
                )
            )
        }

    }

    fun clear() {
        // A new table replaces the old one. Views are not removed here; `change` removes them
        // itself.
        gridOccupation = Array(MaxGridSize) { BooleanArray(MaxGridSize) }

        connectorsOnThisPage.clear()
    }

    private fun addSliderToGrid(context: Context, sliderObject: JSONObject, x: Int, y: Int): Boolean {

        // If the cell where this slider should be placed is occupied, return false

        if (gridOccupation[x][y]) {
            // Unlike buttons, a slider on an occupied cell reports false, so it counts as not
            // added.
            return false
        }

        // Render slider
        val slider = TouchSlider.fromJson(context, sliderObject, Page.info, x, y)

        // A span larger than 15 is capped. Cells past the edge are skipped later when marking
        // occupation.
        val cols = Math.min(sliderObject.optInt("COLS", 1), MaxGridSize)
        val rows = Math.min(sliderObject.optInt("ROWS", 1), MaxGridSize)

        slider.setTag(R.id.tag_button_grid_x, x)
        slider.setTag(R.id.tag_button_grid_y, y)
        // Sliders carry index 2 and buttons carry index 1.
        slider.setTag(R.id.tag_button_index, 2)

        // Add connectors
        val sliderId = y * 100 + x
        // The position is encoded as y * 100 + x; for example, x = 3, y = 2 gives 203.
        // `updateSlidersWithId` decodes it with % 100 and / 100.
        if (slider.connectorsV2.isNotEmpty()) {
            for (c in slider.connectorsV2) {
                // Connectors with a mobile-side id are handled by the slider itself and are not
                // registered for desktop value updates.
                if (c.mobileSideId.isNotBlank()) {
                    slider.attachLocalSliderAdjustment(c)
                } else {
                    // The same connector id can map to several sliders, and each slider's position
                    // is appended to its list.
                    if (connectorsOnThisPage.containsKey(c.id)) {
                        connectorsOnThisPage[c.id]?.add(sliderId)
                    } else {
                        val list = ArrayList<Int>()
                        list.add(sliderId)
                        connectorsOnThisPage[c.id] = list
                    }
                }
            }
        } else {
            // Used only when the slider has no v2 connectors: its plain id list is registered the
            // same way.
            for (id in slider.connectors) {
                if (connectorsOnThisPage.containsKey(id)) {
                    connectorsOnThisPage[id]?.add(sliderId)
                } else {
                    val list = ArrayList<Int>()
                    list.add(sliderId)
                    connectorsOnThisPage[id] = list
                }
            }
        }

        buttonContainer?.addView(slider)

        // Apply known connector values when the slider has v2 connectors
        if (slider.connectorsV2.isNotEmpty()) {
            // This re-applies every stored value for every connector id on the page, not only this
            // slider's ids. The new slider is already in the container, so getControlAt finds it.
            for (id in connectorsOnThisPage.keys) {
                // SliderValueTable holds the last value received for an id. Values received before
                // this slider existed are therefore applied as soon as it is added.
                SliderValueTable.get(id)?.let {
                    updateSlidersWithId(id, it)
                }
            }
        }

        // update location table
        for (i in 0..(cols - 1)) {
            for (u in 0..(rows - 1)) {
                // Marks the covered block and drops cells outside the table. For example, x = 13
                // with COLS = 4 marks only columns 13 and 14.
                if (x + i <= MaxGridSize - 1 && y + u <= MaxGridSize - 1) {
                    gridOccupation[x + i][y + u] = true
                }
            }
        }

        return true
    }

    private fun addButtonToGrid(context: Context, touchObject: JSONObject, x: Int, y: Int, disableSnapshot: Boolean = false): Boolean {

        // An empty JSON object creates nothing and reports false.
        if (touchObject.length() <= 0) {
            return false
        }

        // If the cell where this button should be placed is occupied, nothing is added

        if (gridOccupation[x][y]) {
            // Reports true even though nothing was placed.
            return true
        }

        // Render button

        val button = MemPool.getTouchButton(context, x, y)!!

        // Detach from previous activity if required
        if (button.parent != null) {
            (button.parent as ViewGroup).removeView(button)
        }

        button.applyFromJson(context, touchObject, Page.info, x, y, disableSnapshot)

        //mark location and rowspan/colspan
        var cols = 1
        var rows = 1

        // A non-numeric COLS or ROWS throws, and any span not yet read stays 1. Spans are capped
        // at 15.
        try {
            cols = if (touchObject.has("COLS")) Math.min(touchObject.getInt("COLS"), MaxGridSize) else 1
            rows = if (touchObject.has("ROWS")) Math.min(touchObject.getInt("ROWS"), MaxGridSize) else 1
        } catch (je: JSONException) {
        }

        for (i in 0..(cols - 1)) {
            for (u in 0..(rows - 1)) {
                if (x + i <= MaxGridSize - 1 && y + u <= MaxGridSize - 1) {
                    gridOccupation[x + i][y + u] = true
                }
            }
        }

        // These tags let `getControlAt` find the button. They also let the touch listener read its
        // position.
        button.setTag(R.id.tag_button_grid_x, x)
        button.setTag(R.id.tag_button_grid_y, y)
        button.setHapticFeedbackEnabled(true)
        button.setTag(R.id.tag_button_index, 1)


        button.setOnClickListener(View.OnClickListener { })
        // The position is read from the tags at event time rather than captured from x and y.
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        button.setOnTouchListener { _, event ->
            val x1 = button.getTag(R.id.tag_button_grid_x) as Int
            val y1 = button.getTag(R.id.tag_button_grid_y) as Int

            if (event.action == MotionEvent.ACTION_DOWN) {

                Logger.log("Communication", "Pressing button at " + x1 + ", " + y1 + " ")

                if (isTouchFeedbackEnabled) {
                    // FLAG_IGNORE_GLOBAL_SETTING makes the app preference alone decide whether the
                    // button vibrates.
                    button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                }

                // While connected or connecting, the press (state 1) is sent at once, and the
                // touch-down point is stored on the button.
                if (Communicator.isConnected() || Communicator.isConnecting()) {

                    // press state 1
                    val json = MessageEnvelope.createButtonPressMessage(context, x1, y1, 1)
                    Communicator.sendMessageToDesktop(json.toJsonString())

                    button.setDownLocation(event.x, event.y)
                } else {

                    // not connected: connect first and send a release message once connected
                    if (context is Activity && currentPagePath != "UNAVAILABLE") {
                        // The connection attempt runs on a new thread, off the UI thread that
                        // delivers touch events.
                        Thread {

                            Communicator.connect(
                                context, currentPagePath,
                                MessageEnvelope.createButtonPressMessage(
                                    context,
                                    x1,
                                    y1,
                                    2
                                ).toJsonString()
                            )

                        }.start()
                    }
                }

            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_OUTSIDE || event.action == MotionEvent.ACTION_CANCEL) {

                // A release always sends state 2, a cancelled touch (e.g. a parent took the gesture)
                // too. State 0 (click) follows only when the release passes isProperlyClicked.
                Logger.log("Communication", "Releasing button at " + x1 + ", " + y1 + " ")

                // release state 2
                val releaseMessage = MessageEnvelope.createButtonPressMessage(context, x1, y1, 2)
                Communicator.sendMessageToDesktop(releaseMessage.toJsonString())

                // A cancelled gesture never counts as a click, even when `isProperlyClicked` would
                // accept the position.
                if (event.action != MotionEvent.ACTION_CANCEL && button.isProperlyClicked(event.x, event.y)) {

                    // click state 0
                    val json = MessageEnvelope.createButtonPressMessage(context, x1, y1, 0)
                    Communicator.sendMessageToDesktop(json.toJsonString())

                    button.doAnimation()

                    // The press sound plays only for a button that reports itself valid.
                    if (button.isValid()) {
                        SoundManager.playButtonPressSound()
                    }
                }

                // Runs for every release, cancel or outside event, whether or not it counted as a
                // click.
                ScreensaverManager.restart()
            }
            false
        }

        try {
            // If addView throws IllegalStateException, the error is only logged. The cells are
            // already marked and the method still reports true.
            buttonContainer?.addView(button)
            button.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    button.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        } catch (se: IllegalStateException) {
            Logger.log("Button", "Could not add button (" + x + ", " + y + "): " + se.message)
        }

        return true
    }

    /*
     * Handles update of sliders from desktop state changes.
     */
    fun updateConnectorsFromJsonValueChange(jsonString: String) {

        try {
            val json = JSONObject(jsonString)

            // The value is stored in SliderValueTable before the views are updated, so a slider
            // added later on this page starts from it.
            val id = json.getString("id")
            val value = json.getDouble("val").toFloat()

            // Update internal table
            SliderValueTable.set(id, value)

            // update visual sliders
            updateSlidersWithId(id, value)

        } catch (e: Exception) {
            Logger.log("Sliders", "Failed updating slider: ${e.message}")
        }
    }

    /*
     * Will updates all sliders with the new connected values
     */
    private fun updateSlidersWithId(id: String, value: Float) {
        if (connectorsOnThisPage.containsKey(id)) {
            Logger.log("Sliders", "Update slider " + id + " with " + value)

            for (location in connectorsOnThisPage[id].orEmpty()) {

                // Decodes the y * 100 + x encoding; for example, 203 gives x = 3, y = 2.
                val x1 = location % 100
                val y1 = location / 100

                val view = getControlAt(x1, y1)
                if (view is TouchSlider) {

                    if (view.connectorsV2.size > 0) {

                        // Only the slider's first connector with this id is used.
                        val matchingConnector = view.connectorsV2.firstOrNull { it.id == id }

                        matchingConnector?.let { connector ->

                            val clamped = when {
                                value > connector.rangeEnd -> 100f
                                value < connector.rangeStart -> 0f
                                else -> {
                                    100f * ((value - connector.rangeStart) / (connector.rangeEnd - connector.rangeStart))
                                }
                            }

                            Logger.log("Sliders", "Update connector " + x1 + ", " + y1 + " to " + clamped + "%")

                            // While the user has pressed the slider, incoming values do not move
                            // it. Only the arrival time is recorded.
                            if (!view.hasBeenPressed) {
                                view.updateProgressValue(clamped)
                            } else {
                                view.timeLastUpdateWasReceived = System.currentTimeMillis()
                                Logger.log("Sliders", "last value was min value??!?!?!")
                            }

                        }

                    } else {
                        // Set progress value if connectorsV2 not available

                        if (!view.hasBeenPressed) {
                            // Without v2 connectors, the raw value is passed on without range
                            // scaling.
                            view.updateProgressValue(value)
                        } else {
                            view.timeLastUpdateWasReceived = System.currentTimeMillis()
                            Logger.log("Sliders", "last value was min value??!?!?!")
                        }

                    }

                } else {
                    // The registered position now holds a different kind of control, for example
                    // after a slider was replaced by a button.
                    Logger.log("Sliders", "Slider on (" + x1 + ", " + y1 + ") is NOT a slider but another control, cannot update value")
                }
            }
        }
    }

    /**
     * Update control with new image if needed. Forces redraw of a button when forceRedraw is set
     */
    fun onImageReadyForControl(x: Int, y: Int, forceRedraw: Boolean) {
        // Buttons redraw only when they are waiting for an image or a redraw is forced. Sliders
        // are always invalidated softly. Nothing happens when no control sits at (x, y).
        Logger.log("Grid", "Redrawing button: $x, $y ($forceRedraw)")
        val view = getControlAt(x, y)
        if (view != null && view is TouchButton) {

            if (view.isWaitingOnImageToExist || forceRedraw) {
                view.reDraw()
            }

        } else if (view != null && view is TouchSlider) {
            view.softInvalidate()
        }
    }

    /**
     * Sets buttoncontainer and shows a message
     * @param context
     * @param msg message
     * @param submsg submessage
     * @param view container to add message to if none is set
     */
    fun clearPageAndShowMessage(context: Context, msg: String, submsg: String, view: RelativeLayout?) {
        // The passed view is used only when no container is set yet. An existing container is kept
        // and emptied. Occupation and connector registrations are not reset here.
        if (buttonContainer == null) {
            buttonContainer = view
        }
        buttonContainer?.removeAllViews()
        addNoButtonsMessage(context, msg, submsg)
    }

}
