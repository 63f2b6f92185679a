/*
 * Renders a configurable slider made of a background, a track, a filled value part, a control and
 * an optional title and icon, and turns touches into a progress from 0 to 100 that is handed to a
 * ThrottledMessageSender. fromJson or applyFromJson places the view on the page grid and copies
 * its style, and updateWith changes the style from an Intent. Both clear isSetup, so the next
 * onDraw runs setupGraphics, which needs the laid-out width and height to compute the track, value
 * and control rectangles. Touches go through calculateSliderPercentage and updateProgressValue,
 * which move only the value end and the control without rebuilding the layout. Connector
 * adjustments recolour the track and the value and rewrite the title text from the progress.
 */
package rils.apps.touchportal.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import rils.apps.touchportal.Api
import rils.apps.touchportal.Connection
import rils.apps.touchportal.FontApi
import rils.apps.touchportal.PageInfo
import rils.apps.touchportal.ThrottledMessageSender
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.extensions.resizeByHeight
import rils.apps.touchportal.extensions.resizeByWidth
import rils.apps.touchportal.models.CanvasTextRenderable
import rils.apps.touchportal.models.ConnectorInfo
import rils.apps.touchportal.result.ResultControlUpdate
import rils.apps.touchportal.snapshot.ButtonSnapShot
import rils.apps.touchportal.snapshot.SnapShotStore

/**
 * Orientation values read from the JSON key kSD and from the Intent extra of the same name; onDraw
 * and calculateSliderPercentage handle only these two.
 */
const val BAR_ORIENTATION_VERTICAL = 0

const val BAR_ORIENTATION_HORIZONTAL = 1

/**
 * Title positions. NONE skips the title in onDraw; TOP, BOTTOM and CENTER set where the text goes
 * and, for a vertical bar, which end of the bar gives up room for it.
 */
const val TITLE_LOCATION_NONE = 0

const val TITLE_LOCATION_TOP = 1

const val TITLE_LOCATION_BOTTOM = 2

const val TITLE_LOCATION_CENTER = 3

class TouchSlider(context: Context) : View(context) {

    companion object {

        /**
         * Builds a slider and applies its JSON; a JSONException from one of the strict reads in
         * applyFromJson reaches the caller.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(context: Context, sliderObject: JSONObject, pageInfo: PageInfo, x: Int, y: Int): TouchSlider {

            val slider = TouchSlider(context)
            slider.applyFromJson(context, sliderObject, pageInfo, x, y)

            return slider
        }
    }

    var gridLayoutX = 0
    var gridLayoutY = 0
    /**
     * Exists from ACTION_DOWN to ACTION_UP; each press creates a new one.
     */
    var throttledSender: ThrottledMessageSender? = null
    /**
     * Set on release, and cleared by startCheckIfPressingIsProcessed once no update has been
     * received for more than 250 ms.
     */
    var hasBeenPressed = false
    /**
     * The last value sent during a drag; it is reset to Float.MIN_VALUE after release. That
     * constant is the smallest positive float, not a negative number.
     */
    var lastValue = Float.MIN_VALUE
    /**
     * Compared with the clock by the check that runs after release; a value within the last 250 ms
     * keeps hasBeenPressed set.
     */
    var timeLastUpdateWasReceived = System.currentTimeMillis()
    var isSetup = false
    var textRenderable: CanvasTextRenderable? = null
    /**
     * A percentage from 0 to 100, which multiplier turns into a fraction for the geometry.
     * updateProgressValue clamps it, but applyFromJson and applySnapshot assign it as given.
     */
    var progress = 40f
    /**
     * The scale used by calculateSliderPercentage, whose result is then capped at 100.
     */
    var max = 100
    var fullsizeRect = RectF()
    var isBackgroundVisible = true
    var backgroundColorStart = Color.GRAY
    var backgroundColorEnd = Color.GRAY
    var backgroundDirection = 1
    var isBackgroundRoundness = false
    var backgroundRoundness = 0f
    /**
     * Connector-driven adjustments, filled in by attachLocalSliderAdjustment; each group stays off
     * until a connector of its type is attached.
     */
    var adjustmentColorContainerPercentageIsOn = false
    var adjustmentColorContainerPercentageColor1 = 1
    var adjustmentColorContainerPercentageColor2 = 1000
    var adjustmentColorValueIsOn = false
    var adjustmentColorValueMethod = 1
    var adjustmentColorValueColor1 = 1
    var adjustmentColorValueColor2 = 1
    var adjustmentTitleTextIsOn = false
    var adjustmentTitleText = ""
    var adjustmentTitleDecimalCount = 0
    var adjustmentTitleType = 1
    /**
     * The range used when the title shows a mapped value instead of the raw percentage.
     */
    var sliderRangeStart = 0f
    var sliderRangeEnd = 100f
    var barBackgroundColor = Color.GRAY
    var barOrientation = BAR_ORIENTATION_VERTICAL
    var isBarRounded = false
    /**
     * The percentage of the cross-axis size left empty on each side of the track, so 25 leaves the
     * middle 50%. At 40 or more, a rounded bar becomes a full pill.
     */
    var barSidesMargin = 0f
    /**
     * The percentage of the long-axis size left empty at each end of the track; it is stored as
     * one tenth of the number given in the JSON or the Intent.
     */
    var barEndPointMargin = 0f
    var barRadius = 0f
    var valueRadius = 0f
    var isBarShadowEnabled = false

    @Suppress("SpellCheckingInspection")
    var isInlayed = true
    /**
     * When set, touches are mapped against the whole view instead of only the track.
     */
    var useFullControlAreaForSliding = false
    var barPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.RED
        it.style = Paint.Style.FILL
    }
    var shadowPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.BLACK
        it.maskFilter = BlurMaskFilter(100f, BlurMaskFilter.Blur.SOLID)
    }
    var barRect = RectF()

    var valueColor = Color.BLUE
    var valuePaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.BLUE
        it.style = Paint.Style.FILL
    }

    var valueRect = RectF()
    var controlPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.GREEN
        it.style = Paint.Style.FILL
    }
    /**
     * The centre of the control: at the value end along the bar, and in the middle of the track
     * across it.
     */
    var controlLocation = PointF()
    var controlRadius = 10f
    var controlColor = Color.GRAY
    var controlType = 0
    var controlImageName = ""
    var controlImageBitmap: Bitmap? = null

    /**
     * Converts the progress from 0–100 into a fraction from 0 to 1.
     */
    var multiplier: Float = 0.01F
    /**
     * The width and height of a rectangle or image control, which is centred on controlLocation.
     */
    var controlShape = PointF()

    var titleLocation = TITLE_LOCATION_NONE
    var titleBody = ""
    var titleLines = "".split("\n")
    var titleFont = ""
    var titleColor = Color.GRAY
    var titleAlignment = 0
    var titleFontSize = -1
    var isTitleShadowEnabled = false
    /**
     * The three title spacings are percentages of the view size; setupGraphics turns them into
     * pixels when it creates the CanvasTextRenderable.
     */
    var titleOffset = 4 // percentage
    var titleHorizontalOffset = 4 // percentage
    var titleExtraLineSpace = 2 // percentage

    var textPaint = Paint().also {
        it.isAntiAlias = true
        it.color = Color.WHITE
        it.style = Paint.Style.FILL
    }

    /**
     * 0 shows no icon; 1 takes room at the start of the bar and 2 at the end; 3 reserves no room
     * and is placed in onDraw.
     */
    var iconLocation = 0
    var iconImageName = ""
    var iconBitmap: Bitmap? = null
    /**
     * setupGraphics sets these to 15% and 70% of the view's cross-axis size. iconSize stays at 1f
     * until then, and onDraw reads that value as no icon.
     */
    var iconOffset = 0f
    var iconSize = 1f
    var bitmapPaint = Paint().also {
        it.isAntiAlias = true
    }

    /**
     * One grid cell plus its spacing; this is the base for the title text size.
     */
    var baseWidth = 100f
    var columnCount = 1

    val connectors = ArrayList<String>()
    /**
     * Filled from connectorIdsV2 when that list is present; connectors, from connectorIds, is
     * filled only when the V2 list is absent.
     */
    val connectorsV2 = ArrayList<ConnectorInfo>()

    var bgGradient = Paint().also {
        it.isAntiAlias = true
        it.color = Color.GRAY
        it.style = Paint.Style.FILL
    }
    /**
     * A vertical margin that centres a horizontal bar together with its title; setupGraphics sets
     * it, and onDraw reuses it to place the title.
     */
    var centeringVerticalOffset = 0f

    /**
     * Places the view on the page grid through RelativeLayout margins, copies the style keys with
     * their defaults, reads the connectors and restores the saved progress; the geometry waits for
     * the next draw.
     */
    @Throws(JSONException::class)
    fun applyFromJson(context: Context, sliderObject: JSONObject, pageInfo: PageInfo, x: Int, y: Int) {
        val size = Point(sliderObject.optInt("COLS", 1), sliderObject.optInt("ROWS", 1))
        gridLayoutX = x
        gridLayoutY = y
        baseWidth = (pageInfo.buttonSizeHorizontalWithoutSpace + pageInfo.horizontalButtonSpace).toFloat()
        columnCount = size.x

        // Cell pitch times column index, plus the margins: a 100 px cell, 10 px spacing, x = 2 and
        // a 5 px field margin give left = 225.
        val left = (pageInfo.buttonSizeHorizontalWithoutSpace + pageInfo.horizontalButtonSpace) * x +
            pageInfo.fieldMargin + pageInfo.offsetHorizontal
        val top = (pageInfo.buttonSizeVerticalWithoutSpace + pageInfo.verticalButtonSpace) * y +
            pageInfo.fieldMargin + pageInfo.offsetVertical
        // A span of n cells covers the n cells and the n - 1 gaps between them, so 3 columns of
        // 100 px with 10 px gaps give 320.
        val sliderWidth = pageInfo.buttonSizeHorizontalWithoutSpace +
            (size.x - 1) * (pageInfo.buttonSizeHorizontalWithoutSpace + pageInfo.horizontalButtonSpace)
        val sliderHeight = pageInfo.buttonSizeVerticalWithoutSpace +
            (size.y - 1) * (pageInfo.buttonSizeVerticalWithoutSpace + pageInfo.verticalButtonSpace)
        layoutParams = RelativeLayout.LayoutParams(sliderWidth, sliderHeight).also {
            it.setMargins(left, top, 0, 0)
        }

        isBackgroundVisible = !sliderObject.optBoolean("BiT", false)
        backgroundColorStart = sliderObject.optInt("BG", Color.GRAY)
        backgroundColorEnd = sliderObject.optInt("BE", Color.GRAY)
        backgroundDirection = sliderObject.optInt("BD", 1)
        isBackgroundRoundness = sliderObject.optBoolean("BiR", false)
        // The background's corner radius is 5% of the larger maximum button size, whatever the
        // slider's own size.
        backgroundRoundness = maxOf(pageInfo.maxButtonSizeHorizontal, pageInfo.maxButtonSizeVertical) * 0.05f

        barBackgroundColor = sliderObject.optInt("kSCAC", Color.RED)
        barOrientation = sliderObject.optInt("kSD", BAR_ORIENTATION_VERTICAL)
        isBarRounded = sliderObject.optBoolean("kSCHRC", true)
        barSidesMargin = sliderObject.optInt("kSCM", 25).toFloat()
        // The JSON number is scaled by 0.1, so the default 25 becomes 2.5, which means 2.5% of the
        // bar length at each end.
        barEndPointMargin = sliderObject.optInt("kSCTM", 25) * 0.1f
        isInlayed = sliderObject.optBoolean("kSCIIVA", true)
        useFullControlAreaForSliding = sliderObject.optBoolean("kSCIUFATS", true)
        valueColor = sliderObject.optInt("kSVAC", Color.BLUE)
        controlColor = sliderObject.optInt("kSCC", Color.GREEN)
        controlType = sliderObject.optInt("kSCTY", 0)
        controlImageName = sliderObject.optString("kSCI", "invalid_image")

        titleLocation = sliderObject.optInt("kSTP", TITLE_LOCATION_NONE)
        titleBody = sliderObject.optString("T", "")
        titleLines = titleBody.split("\n")
        titleFont = sliderObject.optString("FF", "")
        titleColor = sliderObject.optInt("TC", Color.GRAY)
        titleAlignment = sliderObject.optInt("TA", 0)
        titleFontSize = sliderObject.optInt("TS", -1)
        isTitleShadowEnabled = sliderObject.optBoolean("ITS", false)
        titleOffset = sliderObject.optInt("TO", 4)
        titleHorizontalOffset = sliderObject.optInt("THO", 4)
        titleExtraLineSpace = sliderObject.optInt("TELS", 2)

        iconLocation = sliderObject.optInt("kSIP", 0)
        iconImageName = sliderObject.optString("I", "invalid_image")

        if (sliderObject.has("connectorIdsV2")) {
            val jsonArray = sliderObject.getJSONArray("connectorIdsV2")
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                // When mobileSideType is present, mobileSideData is read with getJSONObject and
                // must exist, or a JSONException stops the whole apply. Without a type, the id is
                // empty and the data is an empty object.
                val id = if (json.has("mobileSideType")) json.getString("mobileSideType") else ""
                val data = if (json.has("mobileSideType")) json.getJSONObject("mobileSideData") else JSONObject()
                connectorsV2.add(
                    ConnectorInfo(
                        json.optString("connectorId"),
                        json.optDouble("rangeStart", 0.0).toFloat(),
                        json.optDouble("rangeEnd", 100.0).toFloat(),
                        json.optDouble("rangeScale", 1.0).toFloat(),
                        id,
                        data
                    )
                )
            }
        } else if (sliderObject.has("connectorIds")) {
            val jsonArray = sliderObject.getJSONArray("connectorIds")
            for (i in 0 until jsonArray.length()) {
                connectors.add(jsonArray.get(i).toString())
            }
        }

        // restore the last known progress unless the slider asks not to
        if (!sliderObject.optBoolean("kNFR", false)) {
            // Snapshots are looked up by page name and grid position, so a slider in the same cell
            // picks up the saved value.
            SnapShotStore.getButtonSnapShot(pageInfo.pageName, x, y)?.let {
                progress = it.sliderProgressValue
            }
        }

        // The sizes are not known until layout, so onDraw is left to build the geometry.
        isSetup = false
    }

    /**
     * Computes the paints, the title, the icon and all rectangles from the current settings and
     * the view's width and height. It gives valueRect a plain proportional length;
     * updateProgressValue later moves the value edge with its own formula, which allows for the
     * bar radius.
     */
    private fun setupGraphics() {
        bgGradient.shader = getBackgroundShader()
        barPaint.color = barBackgroundColor
        valuePaint.color = valueColor
        textPaint.color = titleColor
        controlPaint.color = controlColor
        val controlImagePath = Api.getIconPathByFilename(context, controlImageName)
        val iconImagePath = Api.getIconPathByFilename(context, iconImageName)

        if (isTitleShadowEnabled) {
            textPaint.setShadowLayer(10.6f, 0f, 0f, Color.BLACK)
        } else {
            textPaint.setShadowLayer(0f, 0f, 0f, Color.BLACK)
        }
        textPaint.typeface = FontApi.getFontTypeFace(context, titleFont)

        val extraFontScaling = 12f

        // The text size starts at baseWidth / 8.34. It is scaled by TS / 12 when TS is given, or
        // by the column count otherwise. A baseWidth of 110 gives 13.19; with TS 24 it becomes
        // 26.4, and with no TS and 3 columns it becomes 39.6.
        var baseTextSize = baseWidth / 8.34f

        if (titleFontSize != -1) {
            baseTextSize *= (titleFontSize / extraFontScaling)
        } else if (columnCount > 1) {
            baseTextSize *= columnCount
        }
        textPaint.textSize = baseTextSize

        // Alignments other than TouchButton's left and right constants fall back to centre.
        textPaint.textAlign = when (titleAlignment) {
            TouchButton.TEXT_ALIGNMENT_LEFT -> { // left
                Paint.Align.LEFT
            }
            TouchButton.TEXT_ALIGNMENT_RIGHT -> { // right
                Paint.Align.RIGHT
            }
            else -> { // center
                Paint.Align.CENTER
            }
        }

        val orientation = if (barOrientation == BAR_ORIENTATION_VERTICAL) {
            CanvasTextRenderable.SliderOrientation.ORIENTATION_VERTICAL
        } else {
            CanvasTextRenderable.SliderOrientation.ORIENTATION_HORIZONTAL
        }

        if (adjustmentTitleTextIsOn) {
            // Type 1 shows the percentage itself, and other types map it into the connector range:
            // with a range of 0–200 and progress 40, the value is 80, written as 80.0 with one
            // decimal. The result replaces $sliderval in the template.
            val progressVal = if (adjustmentTitleType == 1) {
                String.format("%." + adjustmentTitleDecimalCount + "f", progress)
            } else {
                val interval = sliderRangeEnd - sliderRangeStart
                val displayValue = sliderRangeStart + (interval * (0.01f * progress))
                String.format("%." + adjustmentTitleDecimalCount + "f", displayValue)
            }

            titleBody = adjustmentTitleText.replace("\$sliderval", progressVal)
        }

        // space reserved below (startSpace) and above (endSpace) the bar
        var startSpace = 0
        var endSpace = 0
        // A renderable is built when there is title text or a title location; its offsets are the
        // percentage settings applied to the current height and width.
        if (!titleBody.isBlank() || titleLocation != TITLE_LOCATION_NONE) {
            textRenderable = CanvasTextRenderable(
                titleBody,
                textPaint,
                height * titleOffset * 0.01,
                width * titleHorizontalOffset * 0.01,
                height * titleExtraLineSpace * 0.01,
                orientation
            )

            // Only a vertical bar gives up length for the title. TOP takes it from the upper end;
            // CENTER instead shrinks the renderable's stored height by one title offset; any other
            // location takes it from the lower end.
            if (titleLocation != TITLE_LOCATION_NONE && barOrientation == BAR_ORIENTATION_VERTICAL) {
                when (titleLocation) {
                    TITLE_LOCATION_TOP -> {
                        endSpace += textRenderable!!.height.toInt()
                    }

                    TITLE_LOCATION_CENTER -> {
                        textRenderable!!.height =
                            (textRenderable!!.height.toDouble() - (height * titleOffset) * 0.01).toFloat()
                    }

                    else -> {
                        startSpace += textRenderable!!.height.toInt()
                    }
                }
            }
        }

        // The icon's size and gap come from the cross-axis dimension, which is the width for a
        // vertical bar and the height for a horizontal one. A width of 100 gives iconSize 70,
        // iconOffset 15, and 85 px reserved at the start for location 1 or at the end for location
        // 2. An unknown orientation gives a size of 0 and no bitmap.
        if (iconLocation != 0 && iconImageName.isNotBlank()) {
            val base = when (barOrientation) {
                BAR_ORIENTATION_VERTICAL -> width.toFloat()
                BAR_ORIENTATION_HORIZONTAL -> height.toFloat()
                else -> {
                    0f
                }
            }
            iconSize = 0.7f * base
            iconOffset = 0.15f * base
            val space = (iconSize + iconOffset).toInt()
            when (iconLocation) {
                1 -> startSpace += space
                2 -> endSpace += space
            }

            // The decoded file is resized to iconSize pixels high and then recycled; a missing
            // file or a size of zero leaves iconBitmap as it was.
            if (iconImagePath.isNotBlank() && File(iconImagePath).exists()) {
                BitmapFactory.decodeFile(iconImagePath)?.let { bmp ->
                    if (iconSize.toInt() > 0) {
                        iconBitmap = bmp.resizeByHeight(iconSize.toInt())
                    }
                    bmp.recycle()
                }
            }
        }

        // Example with width 400, height 100, end margin 2.5, side margin 25 and no title or icon:
        // endSpacing is 10 and sideSpacing 25, so the track runs from 10 to 390 across and, with a
        // centeringVerticalOffset of 25, from 25 to 75 down.
        if (barOrientation == BAR_ORIENTATION_HORIZONTAL) {
            // LTR calculations
            val endSpacing = width * 0.01f * barEndPointMargin
            val sideSpacing = height * 0.01F * barSidesMargin
            val w = width - endSpacing - endSpacing
            val scaleWidth = w - startSpace - endSpace
            val h = (height - sideSpacing) - sideSpacing
            val toalHeightLen = h + (textRenderable?.height ?: 0f)

            centeringVerticalOffset = (height - toalHeightLen) * 0.5f

            barRect.left = endSpacing + startSpace
            barRect.right = barRect.left + scaleWidth

            // With the title at the bottom, the bar sits at the top of the centred block; with a
            // centred title, the bar starts at the top edge; otherwise the bar sits below the
            // title's height.
            barRect.top = when (titleLocation) {
                TITLE_LOCATION_BOTTOM -> centeringVerticalOffset
                TITLE_LOCATION_CENTER -> 0f
                else -> (textRenderable?.height ?: 0f) + centeringVerticalOffset
            }
            barRect.bottom = barRect.top + h

            // A rounded bar with a side margin below 40 gets a radius of 15% of the view's
            // cross-axis size; from 40 on, the radius is half the track thickness, which gives
            // fully round ends.
            barRadius = if (isBarRounded) {
                if (barSidesMargin < 40f) {
                    height * 0.15f
                } else {
                    h * 0.5f
                }
            } else {
                0f
            }

            valueRadius = barRadius

            val inlayAmount = if (isInlayed) 2 else 0

            val valueWidth = barRect.width() * (progress * multiplier)

            valueRect.bottom = barRect.bottom - inlayAmount
            valueRect.left = barRect.left + inlayAmount
            valueRect.right = barRect.left + valueWidth + inlayAmount
            valueRect.top = barRect.top + inlayAmount

            // The control starts at the value end, centred across the track, and its circle radius
            // is 0.75 of the track thickness.
            controlLocation.x = barRect.left + valueWidth
            controlLocation.y = barRect.top + ((barRect.bottom - barRect.top) * 0.5f)
            controlRadius = (barRect.bottom - barRect.top) * 0.75F

            // A rectangle or image control is a tenth of the scale length wide and 1.5 times the
            // track thickness high, capped at the view height; the control image is resized to
            // that height.
            controlShape.apply {
                x = scaleWidth * 0.1f
                y = minOf((barRect.bottom - barRect.top) * 1.5f, height.toFloat())
            }

            if (controlImagePath.isNotBlank() && File(controlImagePath).exists()) {
                BitmapFactory.decodeFile(controlImagePath)?.let { bmp ->
                    controlImageBitmap = bmp.resizeByHeight(controlShape.y.toInt())
                }
            }
        } else {
            // Vertical example with width 100, height 400, margins 2.5 and 25 and no title or
            // icon: endSpacing is 10 and sideSpacing 25, so the track runs from 25 to 75 across
            // and from 10 to 390 down, with a radius of 15 when it is rounded with a side margin
            // under 40.
            val endSpacing = (height * 0.01f) * barEndPointMargin
            val sideSpacing = width * 0.01F * barSidesMargin
            val barLength = height - endSpacing - endSpacing - startSpace
            val scaleHeight = barLength - endSpace
            val barThickness = width - sideSpacing - sideSpacing
            barRadius = if (isBarRounded) {
                if (barSidesMargin < 40f) {
                    width * 0.15f
                } else {
                    barThickness * 0.5f
                }
            } else {
                0f
            }
            valueRadius = barRadius

            barRect.left = sideSpacing
            barRect.right = width - sideSpacing

            // endSpace is taken at the top and startSpace at the bottom, so the bottom edge ends
            // at height - endSpacing - startSpace.
            barRect.top = endSpace + endSpacing
            barRect.bottom = barRect.top + scaleHeight

            val inlayAmount = if (isInlayed) 2 else 0

            // The value fills upward from the bottom of the track, and the control sits on the
            // value's top edge.
            val valueHeight = barRect.height() * (progress * multiplier)
            valueRect.bottom = barRect.bottom - inlayAmount
            valueRect.left = barRect.left + inlayAmount
            valueRect.right = barRect.right - inlayAmount
            valueRect.top = barRect.bottom - valueHeight + inlayAmount

            controlLocation.y = barRect.bottom - valueHeight
            controlLocation.x = barRect.left + ((barRect.right - barRect.left) * 0.5f)
            controlRadius = (barRect.right - barRect.left) * 0.75F

            // Rectangle and image controls are 1.5 times the value width wide and a tenth of the
            // track length high; the image is resized to that width.
            controlShape.x = (valueRect.right - valueRect.left) * 1.5f
            controlShape.y = (barRect.bottom - barRect.top) * 0.1F

            if (controlImagePath.isNotBlank() && File(controlImagePath).exists()) {
                BitmapFactory.decodeFile(controlImagePath)?.let { bmp ->
                    controlImageBitmap = bmp.resizeByWidth(controlShape.x.toInt())
                }
            }
        }

        isSetup = true
    }

    /**
     * Moves the value end and the control to a new progress and refreshes the title text without
     * rebuilding the rest of the layout; the old and new values are logged first.
     */
    fun updateProgressValue(progress: Float) {
        Logger.log(
            "TP_TEST",
            "Update slider progress from ${this.progress} to $progress with multiplier $multiplier on version ${Connection.desktopVersion}"
        )

        // Clamped to the range 0 to 100, so -5 becomes 0 and 130 becomes 100.
        this.progress = minOf(0f.coerceAtLeast(progress), 100f)
        if (barOrientation == BAR_ORIENTATION_HORIZONTAL) {
            // Below 1%, the value shrinks to two radii, which is just its rounded cap, and the
            // control rests one control radius in from the start of the bar.
            if (this.progress < 1f) {
                valueRect.right = barRect.left + barRadius + barRadius
                controlLocation.x = barRect.left + controlRadius
                controlLocation.y = barRect.top + ((barRect.bottom - barRect.top) * 0.5f)
            } else {
                // At 1% or more, the fill covers the progress fraction of the length left after
                // both radii, plus the two radii, minus 2 px. With track left 10, width 380,
                // radius 15 and progress 50: 350 × 0.5 = 175, so right = 10 + 175 + 30 - 2 = 213.
                val valueWidth = (barRect.width() - barRadius - barRadius) * (this.progress * multiplier)

                valueRect.right = barRect.left + valueWidth + barRadius + barRadius - 2
                // The control's centre is kept at least one control radius from each view edge, so
                // the circle stays inside the view.
                controlLocation.x =
                    maxOf(controlRadius, minOf(valueRect.right, width - controlRadius))
                controlLocation.y = barRect.top + ((barRect.bottom - barRect.top) * 0.5f)
            }
        } else {
            // Mirrors the horizontal case along the vertical axis: the value's top edge moves, and
            // the control follows it, clamped one radius inside the top and bottom of the view.
            if (this.progress < 1f) {
                valueRect.top = barRect.bottom - barRadius - barRadius
                controlLocation.y = barRect.bottom - controlRadius
                controlLocation.x = valueRect.left + ((valueRect.right - valueRect.left) * 0.5f)
            } else {
                val valueHeight = (barRect.height() - barRadius - barRadius) * (this.progress * multiplier)
                valueRect.top = barRect.bottom - valueHeight - barRadius - barRadius + 2
                controlLocation.y = maxOf(controlRadius, minOf(valueRect.top, height - controlRadius))
                controlLocation.x = valueRect.left + ((valueRect.right - valueRect.left) * 0.5f)
            }
        }

        // The same text as in setupGraphics, but pushed into the existing renderable; without a
        // renderable, nothing changes.
        if (adjustmentTitleTextIsOn) {

            val progressVal = if (adjustmentTitleType == 1) {
                String.format("%." + adjustmentTitleDecimalCount + "f", this.progress)
            } else {
                val interval = sliderRangeEnd - sliderRangeStart
                val displayValue = sliderRangeStart + (interval * (0.01f * this.progress))
                String.format("%." + adjustmentTitleDecimalCount + "f", displayValue)
            }

            textRenderable?.updateTitle(adjustmentTitleText.replace("\$sliderval", progressVal))
        }

        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
        fullsizeRect.top = h.toFloat()
        fullsizeRect.bottom = 0f
        fullsizeRect.left = 0f
        fullsizeRect.right = w.toFloat()
        super.measure(w, h)
    }

    /**
     * The draw order is background, track, value, control, title, icon, so each later layer covers
     * the earlier ones.
     */
    override fun onDraw(canvas: Canvas) {
        // Rebuilds the geometry whenever a settings change has cleared isSetup; this is the first
        // point at which the view's size is known.
        if (!isSetup) {
            setupGraphics()
        }
        // draw background with optional rounded corners
        if (isBackgroundVisible) {
            if (isBackgroundRoundness) {
                canvas.drawRoundRect(fullsizeRect, backgroundRoundness, backgroundRoundness, bgGradient)
            } else {
                canvas.drawRect(fullsizeRect, bgGradient)
            }
        }

        Logger.log("TP_TEST", "On Draw: ${barRect.width()}")

        // draw bar

        if (adjustmentColorContainerPercentageIsOn) {
            // The track colour is blended from the two adjustment colours by progress on every
            // draw, which overwrites barPaint's colour.
            canvas.drawRoundRect(
                barRect,
                barRadius,
                barRadius,
                getPaintFromAdjContainerPercentage(barPaint)
            )
        } else {
            canvas.drawRoundRect(barRect, barRadius, barRadius, barPaint)
        }

        // The adjusted value paint gets a new gradient shader on each draw.
        if (adjustmentColorValueIsOn) {
            canvas.drawRoundRect(
                valueRect,
                valueRadius,
                valueRadius,
                adjustPaintForValue(valuePaint)
            )
        } else {
            canvas.drawRoundRect(valueRect, valueRadius, valueRadius, valuePaint)
        }

        // draw control
        when (controlType) {
            // Type 1 is a circle of controlRadius. Types 2 and 3 centre a rectangle or the image
            // on controlLocation by half of controlShape, and type 3 draws nothing without a
            // decoded image. Other types draw no control.
            1 -> {
                canvas.drawCircle(controlLocation.x, controlLocation.y, controlRadius, controlPaint)
            }

            3 -> {
                // Use slider image
                controlImageBitmap?.let {
                    canvas.drawBitmap(
                        it,
                        controlLocation.x - (0.5f * controlShape.x),
                        controlLocation.y - (0.5f * controlShape.y),
                        bitmapPaint
                    )
                }
            }

            2 -> {
                // draw a rectangle instead
                val controlLeft = controlLocation.x - (0.5f * controlShape.x)
                val controlTop = controlLocation.y - (0.5f * controlShape.y)

                canvas.drawRect(
                    controlLeft,
                    controlTop,
                    controlLeft + controlShape.x,
                    controlTop + controlShape.y,
                    controlPaint
                )
            }
        }

        // drawTitleText
        if (titleLocation > TITLE_LOCATION_NONE) {
            // The text lines are placed through CanvasTextRenderable, at an x chosen by the
            // alignment and a y anchor chosen by the location.
            when (barOrientation) {
                BAR_ORIENTATION_HORIZONTAL -> {
                    // horizontal
                    val yJust = when (titleLocation) {
                        // For a horizontal bar, a bottom title is drawn upward from the height
                        // minus the centring offset, a centred title from mid-height, and any
                        // other title downward from the centring offset.
                        TITLE_LOCATION_BOTTOM -> height - centeringVerticalOffset
                        TITLE_LOCATION_CENTER -> height * 0.5f
                        else -> centeringVerticalOffset
                    }

                    val order = if (titleLocation == TITLE_LOCATION_BOTTOM) {
                        CanvasTextRenderable.RenderingOrder.RENDER_BOTTOM_TO_TOP
                    } else {
                        CanvasTextRenderable.RenderingOrder.RENDER_TOP_TO_BOTTOM
                    }

                    when (titleAlignment) {
                        TouchButton.TEXT_ALIGNMENT_LEFT -> {
                            // align left
                            textRenderable?.draw(canvas, order, barRect.left, yJust, startWithOffset = false)
                        }

                        TouchButton.TEXT_ALIGNMENT_RIGHT -> {
                            // align right
                            textRenderable?.draw(canvas, order, barRect.right, yJust, startWithOffset = false)
                        }

                        else -> {
                            // align center
                            textRenderable?.draw(canvas, order, barRect.left + (barRect.right - barRect.left).times(0.5f), yJust, startWithOffset = false)
                        }
                    }
                }

                BAR_ORIENTATION_VERTICAL -> {
                    // vertical
                    val base = if (iconSize == 1f) 0f else iconSize

                    // For a vertical bar, the anchor is one of three points. It is the bottom
                    // minus the renderable's titleOffset, or mid-height moved down by half the
                    // title and half the icon, or, for a top title, the renderable's height less
                    // one offset. An iconSize still at 1f means no icon was sized, so it adds
                    // nothing.
                    val yJust = when (titleLocation) {
                        TITLE_LOCATION_BOTTOM -> height.toFloat() - (textRenderable?.titleOffset?.toFloat() ?: 0f)
                        TITLE_LOCATION_CENTER -> 0.5f * height + (0.5f * (textRenderable?.height ?: 0f)) + base * 0.5f
                        else -> textRenderable?.heightMinusSingleOffset() ?: 0f
                    }

                    val order = if (titleLocation == TITLE_LOCATION_BOTTOM) {
                        CanvasTextRenderable.RenderingOrder.RENDER_BOTTOM_TO_TOP
                    } else {
                        CanvasTextRenderable.RenderingOrder.RENDER_BOTTOM_TO_TOP
                    }

                    when (titleAlignment) {
                        TouchButton.TEXT_ALIGNMENT_LEFT -> {
                            // align left
                            textRenderable?.draw(canvas, order, 0f, yJust, startWithOffset = false)
                        }

                        TouchButton.TEXT_ALIGNMENT_RIGHT -> {
                            // align right
                            textRenderable?.draw(canvas, order, width.toFloat(), yJust, startWithOffset = false)
                        }

                        else -> {
                            // align center
                            textRenderable?.draw(canvas, order, width * 0.5f, yJust, startWithOffset = false)
                        }
                    }
                }
            }
        }

        // draw icon
        iconBitmap?.let {
            // Icons start at the top-left, inset by iconOffset; the cases below move them only
            // where listed.
            var iconLeft = iconOffset
            var iconTop = iconOffset

            when (iconLocation) {
                // Location 1 on a vertical bar: above the bottom title if there is one, otherwise
                // iconOffset above the bottom edge.
                1 -> {
                    if (barOrientation == BAR_ORIENTATION_VERTICAL) {
                        iconTop = if (titleLocation == TITLE_LOCATION_BOTTOM) {
                            height.toFloat() - (textRenderable?.height ?: 0f) - iconOffset - iconSize
                        } else {
                            height - iconOffset - iconSize
                        }
                    }
                }

                // Location 2: below a top title on a vertical bar, or at the right end of a
                // horizontal one.
                2 -> {
                    if (barOrientation == BAR_ORIENTATION_VERTICAL) {
                        iconTop += if (titleLocation == TITLE_LOCATION_TOP) (textRenderable?.height ?: 0f) else 0f
                    } else {
                        iconLeft = width - (iconOffset) - iconSize
                    }
                }

                3 -> {
                    if (barOrientation == BAR_ORIENTATION_VERTICAL) {
                        iconTop = when (titleLocation) {
                            TITLE_LOCATION_BOTTOM -> {
                                height.toFloat() - (textRenderable?.height ?: 0f) - iconOffset - iconSize
                            }

                            // In the centred case, (iconSize + textHeight - iconSize) × 0.5 is
                            // half the text height, so the top is mid-height less half the icon
                            // and half the text. Height 400, icon 70 and text 40 give 200 - 35 -
                            // 20 = 145.
                            TITLE_LOCATION_CENTER -> {
                                0.5f * height - iconSize * 0.5f - ((iconSize + (textRenderable?.height
                                    ?: 0f) - iconSize) * 0.5f)
                            }

                            else -> {
                                height - iconOffset - iconSize
                            }
                        }
                    }
                }
            }

            canvas.drawBitmap(it, iconLeft, iconTop, bitmapPaint)
        }
    }

    /**
     * Direction 2 runs left to right, 3 runs corner to corner, and every other value runs top to
     * bottom, each across the view's current size.
     */
    private fun getBackgroundShader(): LinearGradient {
        return when (backgroundDirection) {
            2 -> LinearGradient(
                0f,
                0f,
                width.toFloat(),
                0f,
                backgroundColorStart,
                backgroundColorEnd,
                Shader.TileMode.CLAMP
            )

            3 -> LinearGradient(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                backgroundColorStart,
                backgroundColorEnd,
                Shader.TileMode.CLAMP
            )

            else -> LinearGradient(
                0f,
                0f,
                0f,
                height.toFloat(),
                backgroundColorStart,
                backgroundColorEnd,
                Shader.TileMode.CLAMP
            )
        }
    }

    /**
     * Converts the touch to a percentage before acting on it. A down event starts a new sender
     * with the value, a move sends only changed values, and an up event applies the final value
     * and stops the sender.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val value = calculateSliderPercentage(event)
        Logger.log("TP_TEST", "Calculated Progress Value: $value")

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                updateProgressValue(value)
                throttledSender = ThrottledMessageSender(context, gridLayoutX, gridLayoutY)
                throttledSender?.start(value)
                lastValue = value
            }

            MotionEvent.ACTION_MOVE -> {
                if (lastValue != value) {
                    updateProgressValue(value)
                    throttledSender?.send(value)
                    lastValue = value
                }
            }

            MotionEvent.ACTION_UP -> {
                updateProgressValue(value)
                throttledSender?.stop()
                throttledSender = null
                // Marks the slider as just released and starts polling until incoming updates go
                // quiet.
                hasBeenPressed = true
                startCheckIfPressingIsProcessed()
                lastValue = Float.MIN_VALUE
            }
        }
        // Returning true consumes every event, so the view receives the rest of the gesture.
        return true
    }

    /**
     * Every 300 ms, checks whether more than 250 ms have passed since the last update was
     * received; if so, hasBeenPressed is cleared, and otherwise the check runs again. Each release
     * starts its own chain on the main looper.
     */
    private fun startCheckIfPressingIsProcessed() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (timeLastUpdateWasReceived + 250 < System.currentTimeMillis()) {
                hasBeenPressed = false
            } else {
                startCheckIfPressingIsProcessed()
            }
        }, 300)
    }

    /**
     * Maps a touch to a value from 0 to max along the bar, capped at 100; for a vertical bar the
     * scale is inverted, so the top is 100. Values below 0 are not cut here; updateProgressValue
     * clamps them.
     */
    fun calculateSliderPercentage(event: MotionEvent): Float {
        return when (barOrientation) {
            BAR_ORIENTATION_HORIZONTAL -> {
                // horizontal
                if (useFullControlAreaForSliding) {
                    // Full area: x / width × max. Track only: distance from the track start
                    // divided by the track length; with track left 10 and width 380, a touch at x
                    // 200 gives 190 / 380 × 100 = 50.
                    minOf(((max * event.x) / width), 100f)
                } else {
                    minOf((max * maxOf(event.x - barRect.left, 0f) / barRect.width()), 100f)
                }
            }
            BAR_ORIENTATION_VERTICAL -> {
                // vertical
                if (useFullControlAreaForSliding) {
                    // Vertical, full area, on a 400 px view: a touch at y 100 gives 100 - 25 = 75.
                    minOf((max - ((max * event.y) / height)), 100f)
                } else {
                    minOf((max - ((max * maxOf(event.y - barRect.top, 0f)) / barRect.height())), 100f)
                }
            }
            else -> 0f
        }
    }

    /**
     * Applies each extra only when it is present, with the current value as the fallback, then
     * clears isSetup so the next draw rebuilds everything. The returned ResultControlUpdate is new
     * and left unchanged.
     */
    fun updateWith(context: Context, intent: Intent): ResultControlUpdate {
        val updateResult = ResultControlUpdate()

        // sIsTrans carries transparency, so its value is stored inverted as visibility.
        if (intent.hasExtra("sIsTrans")) {
            val oldBackgroundTransparency = !isBackgroundVisible
            val newBgTranparency = intent.getBooleanExtra("sIsTrans", oldBackgroundTransparency)
            isBackgroundVisible = !newBgTranparency
        }

        if (intent.hasExtra("sCS")) {
            backgroundColorStart = intent.getIntExtra("sCS", backgroundColorStart)
        }

        if (intent.hasExtra("sCE")) {
            backgroundColorEnd = intent.getIntExtra("sCE", backgroundColorEnd)
        }

        if (intent.hasExtra("sCD")) {
            backgroundDirection = intent.getIntExtra("sCD", backgroundDirection)
        }

        if (intent.hasExtra("sHasC")) {
            isBackgroundRoundness = intent.getBooleanExtra("sHasC", isBackgroundRoundness)
        }

        // sBHasR and kSCHRC both set isBarRounded; when both are present, kSCHRC wins because it
        // is read later.
        if (intent.hasExtra("sBHasR")) {
            isBarRounded = intent.getBooleanExtra("sBHasR", isBarRounded)
        }

        if (intent.hasExtra("kSVAC")) {
            valueColor = intent.getIntExtra("kSVAC", valueColor)
        }

        if (intent.hasExtra("kSCAC")) {
            barBackgroundColor = intent.getIntExtra("kSCAC", barBackgroundColor)
        }

        if (intent.hasExtra("kSD")) {
            barOrientation = intent.getIntExtra("kSD", barOrientation)
        }

        if (intent.hasExtra("kSCHRC")) {
            isBarRounded = intent.getBooleanExtra("kSCHRC", isBarRounded)
        }

        if (intent.hasExtra("kSCM")) {
            barSidesMargin = intent.getIntExtra("kSCM", barSidesMargin.toInt()).toFloat()
        }

        if (intent.hasExtra("kSCTM")) {
            // Uses the same 0.1 scaling as the JSON; the fallback first multiplies the stored
            // value back by 10.
            barEndPointMargin = intent.getIntExtra("kSCTM", (barEndPointMargin * 10).toInt()) * 0.1F
        }

        if (intent.hasExtra("kSCIIVA")) {
            isInlayed = intent.getBooleanExtra("kSCIIVA", isInlayed)
        }

        if (intent.hasExtra("kSCIUFATS")) {
            useFullControlAreaForSliding = intent.getBooleanExtra("kSCIUFATS", useFullControlAreaForSliding)
        }

        if (intent.hasExtra("kSCC")) {
            controlColor = intent.getIntExtra("kSCC", controlColor)
        }

        if (intent.hasExtra("kSCTY")) {
            controlType = intent.getIntExtra("kSCTY", controlType)
        }

        if (intent.hasExtra("kSCI")) {
            val value = intent.getStringExtra("kSCI") ?: controlImageName
            controlImageName = value
            if (value.isNotBlank()) {
                File(Api.getIconPathByFilename(context, controlImageName)).exists()
            }
        }

        if (intent.hasExtra("kSTP")) {
            titleLocation = intent.getIntExtra("kSTP", titleLocation)
        }

        //T: Text
        if (intent.hasExtra("T")) {
            // titleLines is rebuilt from the new text.
            titleBody = intent.getStringExtra("T") ?: titleBody
            titleLines = titleBody.split("\n")
        }

        //FF: Font
        if (intent.hasExtra("FF")) {
            titleFont = intent.getStringExtra("FF") ?: titleFont
        }

        if (intent.hasExtra("TC")) {
            titleColor = intent.getIntExtra("TC", titleColor)
        }

        if (intent.hasExtra("TA")) {
            titleAlignment = intent.getIntExtra("TA", titleAlignment)
        }

        if (intent.hasExtra("TS")) {
            titleFontSize = intent.getIntExtra("TS", titleFontSize)
        }
        if (intent.hasExtra("ITS")) {
            isTitleShadowEnabled = intent.getBooleanExtra("ITS", isTitleShadowEnabled)
        }
        if (intent.hasExtra("TO")) {
            titleOffset = intent.getIntExtra("TO", titleOffset)
        }
        if (intent.hasExtra("THO")) {
            titleHorizontalOffset = intent.getIntExtra("THO", titleHorizontalOffset)
        }
        if (intent.hasExtra("TELS")) {
            titleExtraLineSpace = intent.getIntExtra("TELS", titleExtraLineSpace)
        }

        if (intent.hasExtra("kSIP")) {
            iconLocation = intent.getIntExtra("kSIP", iconLocation)
            if (iconLocation == 0) {
                iconBitmap?.recycle()
                iconBitmap = null
                iconImageName = ""
            }
        }
        if (intent.hasExtra("I")) {
            iconImageName = intent.getStringExtra("I") ?: iconImageName
        }

        isSetup = false
        invalidate()

        return updateResult
    }

    /**
     * Forces setupGraphics to run again on the next draw without changing any setting.
     */
    fun softInvalidate() {
        isSetup = false
        invalidate()
    }

    /**
     * Only the title text, the title colour and the progress come from this slider; every other
     * argument is a fixed constant.
     */
    fun snapshot(): ButtonSnapShot {
        return ButtonSnapShot(
            titleBody,
            titleColor,
            0,
            0,
            0,
            0,
            0,
            "",
            "",
            true,
            true,
            true,
            0,
            0,
            0,
            progress
        )
    }

    /**
     * A null snapshot is ignored. The progress is assigned as it is, and the geometry follows at
     * the next setupGraphics or updateProgressValue.
     */
    fun applySnapshot(snapshot: ButtonSnapShot?) {
        if (snapshot == null) return

        progress = snapshot.sliderProgressValue
    }

    /**
     * Turns on one adjustment chosen by the connector's mobileSideId; unknown ids change nothing.
     * Missing colours default to the current track or value colour.
     */
    fun attachLocalSliderAdjustment(cInfo: ConnectorInfo) {
        when (cInfo.mobileSideId) {
            "sliderContainerPercentageColor" -> {
                adjustmentColorContainerPercentageIsOn = true
                adjustmentColorContainerPercentageColor1 = cInfo.mobileSideData.optInt("color1", barBackgroundColor)
                adjustmentColorContainerPercentageColor2 = cInfo.mobileSideData.optInt("color2", barBackgroundColor)
            }

            "sliderValuePercentageColor" -> {
                adjustmentColorValueIsOn = true
                adjustmentColorValueColor1 = cInfo.mobileSideData.optInt("color1", valueColor)
                adjustmentColorValueColor2 = cInfo.mobileSideData.optInt("color2", valueColor)
                adjustmentColorValueMethod = cInfo.mobileSideData.optInt("method", 1)
            }

            "sliderText" -> {
                adjustmentTitleTextIsOn = true
                // Without a text entry, the template is $sliderval%, so progress 42 with no
                // decimals reads 42%.
                adjustmentTitleText = cInfo.mobileSideData.optString("text", "\$sliderval%")
                adjustmentTitleDecimalCount = cInfo.mobileSideData.optInt("decimals", 0)
                adjustmentTitleType = cInfo.mobileSideData.optInt("method", 1)
                sliderRangeStart = cInfo.rangeStart
                sliderRangeEnd = cInfo.rangeEnd
            }
        }
    }

    /**
     * Replaces the shader on the shared value paint and returns that same paint.
     */
    private fun adjustPaintForValue(valuePaint: Paint): Paint {
        valuePaint.shader = getSliderValueGradient()
        return valuePaint
    }

    private fun getSliderValueGradient(): Shader {
        return when (adjustmentColorValueMethod) {
            // Method 1 spans the track. Horizontally, colour1 sits at x = track width and colour2
            // at x = 0; vertically, colour1 sits at y = 0 and colour2 at y = track height. The
            // coordinates are the view's, not the track's.
            1 -> {
                // Color From Start To End Based On Track Color
                if (barOrientation == BAR_ORIENTATION_HORIZONTAL) {
                    LinearGradient(
                        barRect.width(),
                        0f,
                        0f,
                        0f,
                        adjustmentColorValueColor1,
                        adjustmentColorValueColor2,
                        Shader.TileMode.CLAMP
                    )
                } else {
                    LinearGradient(
                        0f,
                        0f,
                        0f,
                        barRect.height(),
                        adjustmentColorValueColor1,
                        adjustmentColorValueColor2,
                        Shader.TileMode.CLAMP
                    )
                }
            }

            // Method 2 spans the value: horizontally from its width back to 0, and vertically from
            // the value's top (colour1) to its bottom (colour2).
            2 -> {
                // Color From Start To End Based On Value Track
                if (barOrientation == BAR_ORIENTATION_HORIZONTAL) {
                    LinearGradient(
                        valueRect.width(),
                        0f,
                        0f,
                        0f,
                        adjustmentColorValueColor1,
                        adjustmentColorValueColor2,
                        Shader.TileMode.CLAMP
                    )
                } else {
                    LinearGradient(
                        0f,
                        valueRect.top,
                        0f,
                        valueRect.bottom,
                        adjustmentColorValueColor1,
                        adjustmentColorValueColor2,
                        Shader.TileMode.CLAMP
                    )
                }
            }

            // Method 3 is a single colour: colour2 at progress 0, moving toward colour1 as
            // progress rises and reaching it at 100, with colour2's alpha kept. Below 0.01
            // progress, colour2 is used unchanged.
            3 -> {
                // Solid Fill Changing Color
                val toDraw = if (progress < 0.01f) {
                    adjustmentColorValueColor2
                } else {
                    blendColors(adjustmentColorValueColor2, adjustmentColorValueColor1, progress * 0.01f)
                }

                LinearGradient(
                    0f,
                    0f,
                    valueRect.width(),
                    valueRect.height(),
                    toDraw,
                    toDraw,
                    Shader.TileMode.CLAMP
                )
            }

            else -> {
                // Any other method paints colour1 as a solid colour.
                LinearGradient(
                    0f,
                    0f,
                    valueRect.width(),
                    valueRect.height(),
                    adjustmentColorValueColor1,
                    adjustmentColorValueColor1,
                    Shader.TileMode.CLAMP
                )
            }
        }
    }

    /**
     * Blends from colour1 at progress 0 to colour2 at progress 100 and writes the result into the
     * given paint, which is barPaint in onDraw.
     */
    private fun getPaintFromAdjContainerPercentage(paint: Paint): Paint {
        paint.color = blendColors(
            adjustmentColorContainerPercentageColor1,
            adjustmentColorContainerPercentageColor2,
            progress * 0.01f
        )
        return paint
    }

    /**
     * Keeps the alpha of color1 and blends red, green and blue separately.
     */
    fun blendColors(color1: Int, color2: Int, blendPercentage: Float): Int {
        return Color.argb(
            Color.alpha(color1),
            blendChannel(Color.red(color1), Color.red(color2), blendPercentage),
            blendChannel(Color.green(color1), Color.green(color2), blendPercentage),
            blendChannel(Color.blue(color1), Color.blue(color2), blendPercentage)
        )
    }

    /**
     * A linear step from channel1 toward channel2, truncated toward zero: 0 to 200 at 0.25 gives
     * 50. The fraction is not clamped, so values outside 0 to 1 step past either end.
     */
    fun blendChannel(channel1: Int, channel2: Int, blendPercentage: Float): Int {
        val diff = channel2 - channel1
        return (channel1 + (diff * blendPercentage)).toInt()
    }
}
