/*
 * Builds layered Android drawables that draw coloured borders, both for a whole page background
 * (createBackground, chosen by the model's optionId) and for single buttons (getSingleLineBorder,
 * getRectangleShapeWithBorder). Each builder puts a GradientDrawable used only for its stroke on
 * top of a fill layer. The fill is a bitmap or a gradient, and it is left out for transparent
 * buttons. The pieces are wrapped in a LayerDrawable. Which sides of the border stay visible is
 * set by layer insets: a negative inset at least as wide as the stroke pushes that side's stroke
 * outside the bounds. Sizes come from string settings scaled by onePercent, by a percentage of the
 * button's lowest size, or by page grid measurements, and option 9 also recolours the action bar
 * and navigation bar.
 */
package rils.apps.touchportal.upgrades

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import rils.apps.touchportal.ButtonSizeInfo
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.extensions.hexColorToInt
import rils.apps.touchportal.upgrades.base.BackgroundInfo

object GraphicsUpgradeEdge {

    const val GUID = 101
    const val KEY_ROWSIZE = "KEY_ROWSIZE"
    const val KEY_BORDER_TYPE = "kRC"
    const val KEY_BORDER_COLOR = "kBC"
    /**
     * Read only by option 5, as a whole number of rows or columns the border spans; it defaults to
     * 1.
     */
    const val KEY_BORDER_SIZE = "kCC"
    /**
     * Read by options 6 and 9 as a decimal percentage, which is multiplied by onePercent to give
     * the stroke width in pixels.
     */
    const val KEY_BORDER_SIZE_OPTION6 = "kBS"
    const val KEY_COLUMNSIZE = "KEY_COLUMNSIZE"
    const val KEY_BUTTON_BG_COLOR = "kBBGC"

    /**
     * Any optionId other than 5, 6 or 9 yields null, so callers must handle getting no drawable.
     */
    fun createBackground(info: BackgroundInfo): Drawable? =
        when (info.model.optionId) {
            5 -> createBackgroundColumnRowBorders(info)
            6 -> createBackgroundWithBorder(info)
            9 -> createBackgroundSingleBorder(info)
            else -> null
        }

    /**
     * Option 9 puts a border on one edge only, chosen by the "kO" value. The stroke is drawn all
     * round, then each side that was not chosen is pushed out by exactly the stroke width, so that
     * side's stroke lies outside the bounds.
     */
    private fun createBackgroundSingleBorder(backgroundInfo: BackgroundInfo): Drawable {
        val onePercent = backgroundInfo.onePercent
        val borderColorHex = backgroundInfo.model.data[KEY_BORDER_COLOR] as String? ?: "#ffffff"
        val borderColor = borderColorHex.hexColorToInt()
        // Unlike option 6, kBS has no default here, so a missing or non-String value throws
        // instead of falling back.
        val marginLength = (backgroundInfo.model.data[KEY_BORDER_SIZE_OPTION6] as String)
            .toFloat() * onePercent
        // A missing "kO" becomes the text "null", which matches no side, so all four edges are
        // pushed out.
        val place = backgroundInfo.model.data["kO"].toString()
        val drawables = mutableListOf<android.graphics.drawable.Drawable>()

        var isImageSet = false

        // Add screen background if needed
        if (backgroundInfo.currentBackgroundImage.isNotEmpty()) {
            // When an image is set, the window must exist and its context must be an Activity, or
            // the cast throws.
            val bitmapDrawable = ToolUtil.getBackgroundDrawable(backgroundInfo.window?.context as Activity, backgroundInfo.currentBackgroundImage)

            if (bitmapDrawable != null){
                drawables.add(bitmapDrawable)
                isImageSet = true
            }
        }

        // Without a usable image the fill is a flat colour: the same start and end colour gives a
        // gradient with no visible change.
        if (!isImageSet) {
            drawables.add(getBackgroundGradient(backgroundInfo.backgroundColor, backgroundInfo.backgroundColor, 1))
        }

        // Add outer border
        val outerDrawable = GradientDrawable()
        // setStroke takes whole pixels, so the fraction is dropped; for example, 2.5 × 10.6 = 26.5
        // becomes 26.
        outerDrawable.setStroke(marginLength.toInt(), borderColor)
        drawables.add(outerDrawable)

        //Add Drawables to layer
        val layerDrawable = LayerDrawable(drawables.toTypedArray())

        // For example, with marginLength 20 and place "Left" the insets are left 0, top −20, right
        // −20 and bottom −20. The layer grows 20 px past three edges, and only the left stroke
        // stays inside.
        val leftInset = if (place == "Left") 0 else -marginLength.toInt()
        val rightInset = if (place == "Right") 0 else -marginLength.toInt()
        val topInset =  if (place == "Top") 0 else -marginLength.toInt()
        val bottomInset =   if (place == "Bottom") 0 else -marginLength.toInt()



        // The fill at index 0 keeps the full bounds; only the stroke layer at index 1 is shifted.
        layerDrawable.setLayerInset(0, 0, 0, 0, 0)
        layerDrawable.setLayerInset(
            1, leftInset,
            topInset,
            rightInset,
            bottomInset
        )


        // With the border on top, the action bar takes the border colour so that the bar matches
        // the border.
        if (place == "Top" && backgroundInfo.supportActionBar != null){
            backgroundInfo.supportActionBar.setBackgroundDrawable(ColorDrawable(borderColor))
        }

        //Change navigation bar color if it is on the bottom
        backgroundInfo.window?.let { win ->
            if (Build.VERSION.SDK_INT > 20 )  {
                // The navigation bar takes the border colour only when the border is at the bottom
                // and ToolUtil reports the system bar at the bottom. Otherwise it gets the page
                // background colour.
                win.context?.let { cntx ->
                    if (ToolUtil.isSystemBarOnBottom(cntx) && place == "Bottom"){
                        win.navigationBarColor =  borderColor
                    } else {
                        win.navigationBarColor =  backgroundInfo.backgroundColor
                    }
                }
            }
        }



        return layerDrawable
    }

    /**
     * Option 6 draws a border of equal width on all four edges. No insets are set, so the whole
     * stroke stays within the bounds, and a missing kBS means one percent.
     */
    private fun createBackgroundWithBorder(backgroundInfo: BackgroundInfo): Drawable {
        val borderColorHex = backgroundInfo.model.data[KEY_BORDER_COLOR] as String? ?: "#ffffff"

        val borderColor = borderColorHex.hexColorToInt()

        val marginLength = (backgroundInfo.model.data[KEY_BORDER_SIZE_OPTION6] as String? ?: "1")
            .toFloat() *  backgroundInfo.onePercent.toFloat()

        val drawables = mutableListOf<android.graphics.drawable.Drawable>()

        var isImageSet = false

        // Add screen background if needed
        if (backgroundInfo.currentBackgroundImage.isNotEmpty()) {
            val bitmapDrawable = ToolUtil.getBackgroundDrawable(backgroundInfo.window?.context as Activity, backgroundInfo.currentBackgroundImage)

            if (bitmapDrawable != null){
                drawables.add(bitmapDrawable)
                isImageSet = true
            }
        }

        if (!isImageSet) {
            drawables.add(getBackgroundGradient(backgroundInfo.backgroundColor, backgroundInfo.backgroundColor, 1))
        }

        // Add outer border
        val outerDrawable = GradientDrawable()
        outerDrawable.setStroke(marginLength.toInt(), borderColor)
        drawables.add(outerDrawable)

        //Add Drawables to layer
        val layerDrawable = LayerDrawable(drawables.toTypedArray())

        return layerDrawable
    }

    /**
     * Option 5 draws a border sized to span whole rows or columns of the page's button grid plus
     * the field margin. In every kRC branch below, the side whose inset stays 0 keeps its stroke,
     * and each other side is pushed out by the full stroke width marginThs.
     */
    private fun createBackgroundColumnRowBorders(backgroundInfo: BackgroundInfo): Drawable {

        // Row and column sizes must be present, but the border size decides the layout
        backgroundInfo.model.data[KEY_ROWSIZE] as Int
        backgroundInfo.model.data[KEY_COLUMNSIZE] as Int
        val borderPlacement = backgroundInfo.model.data[KEY_BORDER_TYPE] as String



        // The colour falls back to white only when the key is absent; a value that is present but
        // not a String throws at the cast.
        val borderColor = if (backgroundInfo.model.data.containsKey(KEY_BORDER_COLOR)){
            (backgroundInfo.model.data[KEY_BORDER_COLOR] as String).hexColorToInt()
        } else {
            Color.rgb(255, 255, 255)
        }

        // Parsed with toInt, so a decimal string such as "1.5" throws NumberFormatException,
        // unlike the float parsing of kBS in the other options.
        val marginLength = (backgroundInfo.model.data[KEY_BORDER_SIZE] as String? ?: "1").toInt()
        val drawables = mutableListOf<android.graphics.drawable.Drawable>()

        var isImageSet = false

        // Add screen background if needed
        if (backgroundInfo.currentBackgroundImage.isNotEmpty()) {
            val bitmapDrawable = ToolUtil.getBackgroundDrawable(backgroundInfo.window?.context as Activity, backgroundInfo.currentBackgroundImage)

            if (bitmapDrawable != null){
                drawables.add(bitmapDrawable)
                isImageSet = true
            }
        }

        if (!isImageSet) {
            drawables.add(getBackgroundGradient(backgroundInfo.backgroundColor, backgroundInfo.backgroundColor, 1))
        }

        // Add outer border
        val outerDrawable = GradientDrawable()

        // The overlay gets a stroke only in a matching kRC branch below. Any other placement
        // leaves it with no stroke, no fill and no insets, so only the background shows.
        drawables.add(outerDrawable)

        //Add Drawables to layer
        val layerDrawable = LayerDrawable(drawables.toTypedArray())

        //Create margins for inner Layer drawables
        when(borderPlacement) {
            "Rows Top & Bottom"->{

                // Row height is the page height minus both field margins and the gaps between
                // rows, split over the rows: height 1000, fieldMargin 20, 4 rows and vertical
                // space 20 give (1000 − 40 − 60) / 4 = 225.
                val buttonHeight = (backgroundInfo.pageSettings.height - (   backgroundInfo.pageSettings.fieldMargin *  2) - (   backgroundInfo.pageSettings.rows - 1 ) * backgroundInfo.pageSettings.verticalButtonSpace ) / backgroundInfo.pageSettings.rows
                // The stroke width covers the kCC rows, the field margin, half the gap after the
                // last covered row, and the full gaps between covered rows. With the numbers
                // above, kCC 1 gives 225 + 20 + 10 + 0 = 255, and kCC 2 gives 450 + 20 + 10 + 20 =
                // 500.
                val marginThs = ( buttonHeight  * marginLength ) + backgroundInfo.pageSettings.fieldMargin + (backgroundInfo.pageSettings.verticalButtonSpace * 0.5 ).toInt() + ((marginLength - 1)  *  backgroundInfo.pageSettings.verticalButtonSpace)

                outerDrawable.setStroke(marginThs , borderColor )

                // Left and right are pushed out, leaving the top and bottom strokes inside.
                layerDrawable.setLayerInset(
                    1, -marginThs,
                    0,
                    -marginThs, //Enter into width/height/top/left inset of button
                    0)
            }

            "Columns Right"->{
                // The same measure is taken across the width: width 1600, fieldMargin 20, 5
                // columns and horizontal space 20 give (1600 − 40 − 80) / 5 = 296.
                val buttonWidth = ((backgroundInfo.pageSettings.width - (   backgroundInfo.pageSettings.fieldMargin *  2) - (   backgroundInfo.pageSettings.columns - 1 ) * backgroundInfo.pageSettings.horizontalButtonSpace )) / backgroundInfo.pageSettings.columns
                // With kCC 1 this gives 296 + 20 + 10 + 0 = 326 px of stroke.
                val marginThs = ( buttonWidth  * marginLength ) + backgroundInfo.pageSettings.fieldMargin + (backgroundInfo.pageSettings.horizontalButtonSpace * 0.5 ).toInt() + (( marginLength - 1 )  *  backgroundInfo.pageSettings.horizontalButtonSpace)
                outerDrawable.setStroke(marginThs , borderColor )

                // Only the right inset stays 0, so only the right-hand stroke remains inside.
                layerDrawable.setLayerInset(
                    1, -marginThs,
                    -marginThs,
                    0,
                    -marginThs)
            }

            "Rows Top"->{ //Top
                val buttonHeight = (backgroundInfo.pageSettings.height - (   backgroundInfo.pageSettings.fieldMargin *  2) - (   backgroundInfo.pageSettings.rows - 1 ) * backgroundInfo.pageSettings.verticalButtonSpace ) / backgroundInfo.pageSettings.rows
                val marginThs = ( buttonHeight  * marginLength ) + backgroundInfo.pageSettings.fieldMargin + (backgroundInfo.pageSettings.verticalButtonSpace * 0.5 ).toInt() + ((marginLength - 1)  *  backgroundInfo.pageSettings.verticalButtonSpace)
                outerDrawable.setStroke(marginThs , borderColor )

                // Only the top inset stays 0, so only the top stroke remains inside.
                layerDrawable.setLayerInset(
                    1, -marginThs,
                    0,
                    -marginThs,
                    -marginThs,)
            }

            "Columns Left"->{ //Left
                val buttonWidth = ((backgroundInfo.pageSettings.width - (   backgroundInfo.pageSettings.fieldMargin *  2) - (   backgroundInfo.pageSettings.columns - 1 ) * backgroundInfo.pageSettings.horizontalButtonSpace )) / backgroundInfo.pageSettings.columns
                val marginThs = ( buttonWidth  * marginLength ) + backgroundInfo.pageSettings.fieldMargin + (backgroundInfo.pageSettings.horizontalButtonSpace * 0.5 ).toInt() + (( marginLength - 1 )  *  backgroundInfo.pageSettings.horizontalButtonSpace)
                outerDrawable.setStroke(marginThs , borderColor )

                // Only the left inset stays 0, so only the left-hand stroke remains inside.
                layerDrawable.setLayerInset(
                    1, 0,
                    -marginThs,
                    -marginThs,
                    -marginThs)
            }

            "Rows Bottom"->{ //Bottom
                val buttonHeight = (backgroundInfo.pageSettings.height - (   backgroundInfo.pageSettings.fieldMargin *  2) - (   backgroundInfo.pageSettings.rows - 1 ) * backgroundInfo.pageSettings.verticalButtonSpace ) / backgroundInfo.pageSettings.rows
                val marginThs = ( buttonHeight  * marginLength ) + backgroundInfo.pageSettings.fieldMargin + (backgroundInfo.pageSettings.verticalButtonSpace * 0.5 ).toInt() + ((marginLength - 1)  *  backgroundInfo.pageSettings.verticalButtonSpace)
                outerDrawable.setStroke(marginThs , borderColor )

                // Only the bottom inset stays 0, so only the bottom stroke remains inside.
                layerDrawable.setLayerInset(
                    1, -marginThs,
                    -marginThs,
                    -marginThs,
                    0,)
            }

            "Columns Left & Right"->{ //Left, Right
                val buttonWidth = ((backgroundInfo.pageSettings.width - (   backgroundInfo.pageSettings.fieldMargin *  2) - (   backgroundInfo.pageSettings.columns - 1 ) * backgroundInfo.pageSettings.horizontalButtonSpace )) / backgroundInfo.pageSettings.columns
                val marginThs = ( buttonWidth  * marginLength ) + backgroundInfo.pageSettings.fieldMargin + (backgroundInfo.pageSettings.horizontalButtonSpace * 0.5 ).toInt() + (( marginLength - 1 )  *  backgroundInfo.pageSettings.horizontalButtonSpace)
                outerDrawable.setStroke(marginThs , borderColor )

                // Left and right keep their strokes, while top and bottom are pushed out.
                layerDrawable.setLayerInset(
                    1, 0,
                    -marginThs,
                    0,
                    -marginThs)
            }
        }

        return layerDrawable
    }

    /**
     * Builds a button border on a single side, chosen by "kO". The border layer is index 0 when
     * the background is transparent and index 1 otherwise, which is why the inset calls branch.
     */
    fun getSingleLineBorder(graphicsUpgradeData: HashMap<String,String>,
                            buttonSizeInfo: ButtonSizeInfo,
                            isBackgroundTransparent:Boolean,
                            backgroundColor: Int,
                            backgroundEndColor: Int,
                            backgroundDirection: Int
    ):Drawable {

        // Overall Background Option
        val drawables = mutableListOf<android.graphics.drawable.Drawable>()

        // Add screen background if needed
        if (!isBackgroundTransparent) {
            drawables.add(getBackgroundGradient(backgroundColor, backgroundEndColor, backgroundDirection))
        }

        // All values are strings. "kM" and "kT" are whole-number percentages of
        // buttonSizeInfo.lowest(), so lowest 200 with "kM" "5" gives 200 × 0.01 × 5 = 10 px. A
        // non-integer string throws at toInt.
        val marginString = "kM" //Border margin
        val thicknessString = "kT" //Border thickness
        val colorString = "kC" //Border color

        // To determine border size and position
        val margin = graphicsUpgradeData[marginString]?.run {
            (buttonSizeInfo.lowest() * (0.01f) * this.toInt()).toInt()
        } ?: 0

        // When "kT" is present, the thickness is at least 1 px, so a small percentage never rounds
        // to nothing; when it is absent, the thickness is 0.
        var thickness = graphicsUpgradeData[thicknessString]?.run {
            Math.max(1, (buttonSizeInfo.lowest() * (0.01f) * this.toInt()).toInt())
        } ?: 0

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse; a missing
        // key gives white.
        val color = Color.parseColor(graphicsUpgradeData[colorString] ?: "#ffffff")

        // Create the square border
        val drawable = GradientDrawable()

        drawable.setStroke(thickness, color)
        // The transparent fill keeps the border layer from covering the background beneath it.
        drawable.setColor(android.graphics.Color.TRANSPARENT);

        drawables.add(drawable)

        //Add Drawables to layer
        val layerDrawable = LayerDrawable(drawables.toTypedArray())

        val place = graphicsUpgradeData["kO"].toString()


        // The chosen side is moved inward by margin, and the other sides are pushed out by
        // thickness so their strokes fall outside. A missing "kO" becomes "null" and matches no
        // side.
        val leftInset = if (place == "Left") margin else -thickness
        val rightInset = if (place == "Right") margin else -thickness
        val topInset =  if (place == "Top") margin else - thickness
        val bottomInset =   if (place == "Bottom") margin else -thickness

        if (isBackgroundTransparent) {
            layerDrawable.setLayerInset(
                0, leftInset,
                topInset,
                rightInset,
                bottomInset
            )
        } else {
            // The fill sits 1 px inside the border layer on every side. For example, thickness 4,
            // margin 10 and place "Top" give border insets −4, 10, −4, −4 and fill insets −3, 11,
            // −3, −3.
            layerDrawable.setLayerInset(
                0, leftInset + 1,
                topInset + 1,
                rightInset + 1,
                bottomInset + 1
            )
            layerDrawable.setLayerInset(
                1, leftInset,
                topInset,
                rightInset,
                bottomInset
            )
        }

        return layerDrawable
    }


    /**
     * Builds a full rectangular button border, optionally rounded and inset by "kM" on all sides.
     * It uses the same percentage rules as getSingleLineBorder, plus "kR" for the corner radius.
     */
    fun getRectangleShapeWithBorder(graphicsUpgradeData: HashMap<String,String>,
                                    buttonSizeInfo: ButtonSizeInfo,
                                    isBackgroundTransparent:Boolean,
                                    backgroundColor: Int,
                                    backgroundEndColor: Int,
                                    backgroundDirection: Int
    ):Drawable {

        // Overall Background option
        val drawables = mutableListOf<android.graphics.drawable.Drawable>()

        // Add screen background if needed
        val colorBackground = if (!isBackgroundTransparent) {
            getBackgroundGradient(backgroundColor, backgroundEndColor, backgroundDirection)
        } else null

        if (colorBackground!=null) {
            drawables.add(colorBackground)
        }


        val marginString = "kM" //Border margin
        val thicknessString = "kT" //Border thickness
        val colorString = "kC" //Border color
        val roundedBorderString = "kR" //Corner radius

        /* Handle Border lines of rectangle with border */

        // To determine border size and position
        val margin = graphicsUpgradeData[marginString]?.run {
            (buttonSizeInfo.lowest() * (0.01f) * this.toInt()).toInt()
        } ?: 0

        val thickness = graphicsUpgradeData[thicknessString]?.run {
            Math.max(1, (buttonSizeInfo.lowest() * (0.01f) * this.toInt()).toInt())
        } ?: 0

        val color = Color.parseColor(graphicsUpgradeData[colorString] ?: "#ffffff")

        val roundedShapeRadius = graphicsUpgradeData[roundedBorderString]?.run {
            (buttonSizeInfo.lowest() * (0.01f) * this.toInt()).toInt()
        } ?: 0

        // Create the square border
        val drawable = GradientDrawable()
        drawable.setStroke(thickness, color)
        drawable.setColor(android.graphics.Color.TRANSPARENT);

        // For Rounded Rectangle
        if (roundedShapeRadius > 0) {
            // The fill gets the same radius, replacing the 0 radius set in getBackgroundGradient,
            // so that fill and border share one corner shape.
            drawable.cornerRadius = roundedShapeRadius.toFloat()
            colorBackground?.let { it.cornerRadius = roundedShapeRadius.toFloat() }
        }

        drawables.add(drawable)

        //Add Drawables to layer
        val layerDrawable = LayerDrawable(drawables.toTypedArray())

        // The fill inset is the border inset plus half the stroke thickness; for example, margin
        // 10 and thickness 5 give 10 + 2 = 12.
        val margins = margin + (thickness * 0.5).toInt()


        if (isBackgroundTransparent) {
            // With no fill, the border is the only layer, at index 0.
            layerDrawable.setLayerInset(
                0, margin,
                margin,
                margin,
                margin,
            )
        } else {
            // Here index 0 is the fill and index 1 is the border.
            layerDrawable.setLayerInset(
                0, margins,
                margins,
                margins,
                margins,
            )
            layerDrawable.setLayerInset(
                1, margin,
                margin,
                margin,
                margin,
            )
        }
        return layerDrawable
    }

    /**
     * Builds the fill layer as a two-colour gradient with square corners. Directions 1, 2 and 3
     * select top-to-bottom, left-to-right and top-left-to-bottom-right, and any other value keeps
     * the GradientDrawable's default orientation.
     */
    private fun getBackgroundGradient(backgroundColor: Int, backgroundEndColor:Int, backgroundDirection: Int):GradientDrawable {
        val backGradient = GradientDrawable()
        backGradient.cornerRadius = 0f
        backGradient.colors = intArrayOf(backgroundColor, backgroundEndColor)


        when(backgroundDirection) {

            1 ->
                backGradient.orientation = GradientDrawable.Orientation.TOP_BOTTOM //1
            2 ->
                backGradient.orientation = GradientDrawable.Orientation.LEFT_RIGHT //2
            3 ->
                backGradient.orientation = GradientDrawable.Orientation.TL_BR //3

        }
        return backGradient
    }
}
