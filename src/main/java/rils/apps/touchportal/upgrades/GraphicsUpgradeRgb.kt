/*
 * Builds the Drawables for RGB graphics options: borders, backgrounds and corner effects, most of
 * them animated. getButtonBackground serves button option ids 1 to 10, and createBackground serves
 * page-background option ids 21, 22, 23, 25 and 26. Each picks a builder by id and returns null
 * for any other id. Most builders read string settings from a map and scale sizes by one percent
 * of the button's smallest side or by info.onePercent. They then either stack GradientDrawables in
 * a LayerDrawable whose stroke or fill a ValueAnimator recolors, or hand the values to a dedicated
 * drawable class, choosing the non-V4 class from Android N up. Every ValueAnimator here is started
 * inside its builder before the drawable is returned and is wrapped by animatedLayers, which
 * pauses and resumes it with the drawable's visibility.
 */
package rils.apps.touchportal.upgrades

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import rils.apps.touchportal.ButtonSizeInfo
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.extensions.getColorInt
import rils.apps.touchportal.extensions.getInt
import rils.apps.touchportal.extensions.hexColorToInt
import rils.apps.touchportal.upgrades.base.BackgroundInfo
import rils.apps.touchportal.upgrades.drawables.HighlightBorderDrawable
import rils.apps.touchportal.upgrades.drawables.HighlightBorderDrawableV4
import rils.apps.touchportal.upgrades.drawables.RainbowBackgroundDrawable
import rils.apps.touchportal.upgrades.drawables.RainbowBackgroundDrawableV4
import rils.apps.touchportal.upgrades.drawables.RainbowBorderDrawable
import rils.apps.touchportal.upgrades.drawables.RainbowBorderDrawableV4
import rils.apps.touchportal.upgrades.drawables.RgbCorners

object GraphicsUpgradeRgb {

    const val GUID = 201

    /**
     * Ids 1 to 10 each map to one builder, and any other id gives null. The background color, end
     * color and direction reach only the border builders; ids 4, 7, 9 and 10 build their drawable
     * from data and the button size alone.
     */
    fun getButtonBackground(
            graphicsUpgradeOptionId: Int,
            data: HashMap<String, String?>,
            buttonSizeInfo: ButtonSizeInfo,
            isBackgroundTransparent: Boolean,
            backgroundColor: Int,
            backgroundEndColor: Int,
            backgroundDirection: Int
    ): Drawable? {
        return when (graphicsUpgradeOptionId) {
            1 -> createSingleColorBorder(data, buttonSizeInfo, isBackgroundTransparent, backgroundColor, backgroundEndColor, backgroundDirection)
            2 -> createDoubleColorBorder(data, buttonSizeInfo, isBackgroundTransparent, backgroundColor, backgroundEndColor, backgroundDirection)
            3 -> createRainbowBorder(data, buttonSizeInfo, isBackgroundTransparent, backgroundColor, backgroundEndColor, backgroundDirection)
            4 -> createRainbowBackground(data, buttonSizeInfo)
            5 -> createRainbowAnimatedBorder(data, buttonSizeInfo, isBackgroundTransparent, backgroundColor, backgroundEndColor, backgroundDirection)
            6 -> createHighlightAnimatedBorder(data, buttonSizeInfo, isBackgroundTransparent, backgroundColor, backgroundEndColor, backgroundDirection)
            7 -> createRainbowCorners(data, buttonSizeInfo)
            8 -> createRainbowGradient(data, buttonSizeInfo, isBackgroundTransparent, backgroundColor, backgroundEndColor, backgroundDirection)
            // Ids 9 and 10 share one builder, and the flag decides whether the rainbow background
            // animates.
            9 -> createRainbowGradientBackground(data, buttonSizeInfo, false) //Background
            10 -> createRainbowGradientBackground(data, buttonSizeInfo, true)  //Background Animated
            else -> return null
        }
    }

    /**
     * Radius and margin are scaled by one percent of the smallest side, so a 150 px side and a kR
     * of 10 give a 15 px radius. From Android N the drawable gets radius, speed, preset and the
     * animate flag; below N the V4 class also gets the margin. A missing or null kP becomes
     * "Default".
     */
    private fun createRainbowGradientBackground(data: HashMap<String, String?>, buttonSizeInfo: ButtonSizeInfo, animated: Boolean): Drawable {
        // 1% of the button's smallest dimension
        val onePercent: Float = buttonSizeInfo.lowest() * 0.01f

        val radius: Float = data.getInt("kR", 0) * onePercent
        val preset = data["kP"] ?: "Default"
        val speed = data.getInt("kS", 2000)
        val margin = (data.getInt("kM", 0) * onePercent).toInt()

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RainbowBackgroundDrawable(
                radius,
                speed,
                preset,
                animated
            )
        } else {
            RainbowBackgroundDrawableV4(
                radius,
                speed,
                margin,
                preset,
                animated
            )
        }
    }

    /**
     * Builds a border that pulses between the chosen color and a brighter copy of it. It sits over
     * the button's own background gradient unless that background is transparent. Layers are
     * stacked background first and border second, so the border draws on top.
     */
    private fun createSingleColorBorder(data: HashMap<String, String?>, buttonSizeInfo: ButtonSizeInfo, backgroundTransparent: Boolean, backgroundColor: Int, backgroundEndColor: Int, backgroundGradientDirection: Int): Drawable? {
        // 1% of the button's smallest dimension
        val onePercent: Float = buttonSizeInfo.lowest() * 0.01f

        val layers = ArrayList<Drawable>()
        val margin = (data.getInt("kM", 0) * onePercent).toInt()
        // stroke stays a Float here and is truncated only when passed to setStroke. With a 200 px
        // smallest side and a kT of 3, stroke is 6.0 and halfStroke is 3.0.
        val stroke: Float = data.getInt("kT", 1) * onePercent
        val halfStroke: Float = 0.5f * stroke
        val radius: Float = data.getInt("kR", 0) * onePercent
        val color = data.getColorInt("kC", Color.rgb(0, 0, 0))
        val speed = data.getInt("kS", 2000)
        val preset = data["kP"]
        // Only "Normal" and "Heavy" pick their own scale; a missing kP or any other value gives
        // 1.3.
        val brightScale: Double = if(preset == "Normal") {
            1.45
        } else if(preset == "Heavy") {
            1.6
        } else {
            1.3
        }

        // background stays null when the background is transparent, so the rounding step below
        // then changes only the border.
        var background: GradientDrawable? = null
        if (!backgroundTransparent) {
            background = getBackgroundGradient(
                backgroundColor,
                backgroundEndColor,
                backgroundGradientDirection
            )
            layers.add(background)
        }

        val borderGradient = GradientDrawable()
        borderGradient.setStroke(stroke.toInt(), color)
        borderGradient.setColor(Color.TRANSPARENT)
        if (radius > 0) {
            borderGradient.cornerRadius = radius
            if (background != null) {
                // The background's rounding grows by half the stroke: a radius of 10 and a stroke
                // of 6 give 13. With a radius of 0, both layers keep square corners.
                background.cornerRadius = radius + halfStroke
            }
        }
        layers.add(borderGradient)

        val colorAnimation = ValueAnimator()
        // The end color multiplies each RGB channel by brightScale and caps it at 255, so rgb(200,
        // 100, 50) at 1.3 becomes rgb(255, 130, 65). Color.rgb makes this end color fully opaque,
        // whatever alpha the chosen color has.
        colorAnimation.setIntValues(
            color,
            Color.rgb(Math.min(255, ((color shr 16 and 0xFF) * brightScale).toInt()),
                Math.min(255, ((color shr 8 and 0xFF) * brightScale).toInt()),
                Math.min(255, ((color shr 0 and 0xFF) * brightScale).toInt()))
        )
        // ArgbEvaluator blends each channel on its own. Without it, the ints would be interpolated
        // as plain numbers and pass through unrelated colors.
        colorAnimation.setEvaluator(ArgbEvaluator())
        // setStroke sets width and color together, so the width has to be passed again on every
        // frame.
        colorAnimation.addUpdateListener { animator -> borderGradient.setStroke(stroke.toInt(), animator.animatedValue as Int) }
        // With REVERSE, each pass takes half of speed, so one bright-and-back pulse lasts speed
        // ms: 1000 ms each way for the default 2000. A speed of 1 gives a zero duration, and a
        // negative speed makes the duration setter throw.
        colorAnimation.duration = (speed / 2).toLong()
        colorAnimation.repeatCount = ObjectAnimator.INFINITE
        colorAnimation.repeatMode = ObjectAnimator.REVERSE
        // The animator starts here and repeats without end, calling setStroke on borderGradient
        // while the returned drawable is shown (see animatedLayers).
        colorAnimation.start()

        val layerDrawable = animatedLayers(layers, colorAnimation)
        // Index 0 is whichever layer was added first. That is the border when the background is
        // transparent; otherwise it is the background, which sits one pixel further in than the
        // border at index 1.
        if(backgroundTransparent) {
            layerDrawable.setLayerInset(0, margin, margin, margin, margin)
        } else {
            layerDrawable.setLayerInset(0, margin + 1, margin + 1, margin + 1, margin + 1)
            layerDrawable.setLayerInset(1, margin, margin, margin, margin)
        }
        return layerDrawable
    }

    /**
     * Works like the single-color border, except that the stroke fades from kC to kC2 and back,
     * each way taking half of speed.
     */
    private fun createDoubleColorBorder(data: HashMap<String, String?>, buttonSizeInfo: ButtonSizeInfo, backgroundTransparent: Boolean, backgroundColor: Int, backgroundEndColor: Int, backgroundGradientDirection: Int): Drawable? {
        // 1% of the button's smallest dimension
        val onePercent: Float = buttonSizeInfo.lowest() * 0.01f

        val layers = ArrayList<Drawable>()
        val margin = (data.getInt("kM", 0) * onePercent).toInt()
        // Unlike the single-color border, the stroke is truncated to whole pixels before halving.
        // A onePercent of 1.5 and a kT of 3 give 4, so halfStroke is 2.0.
        val stroke: Int = (data.getInt("kT", 1) * onePercent).toInt()
        val halfStroke: Float = stroke * 0.5f
        val radius: Float = data.getInt("kR", 0) * onePercent
        val color = data.getColorInt("kC", Color.rgb(0, 0, 0))
        val color2 = data.getColorInt("kC2", Color.rgb(0, 0, 0))
        val speed = data.getInt("kS", 2000)

        var background: GradientDrawable? = null
        if (!backgroundTransparent) {
            background = getBackgroundGradient(
                backgroundColor,
                backgroundEndColor,
                backgroundGradientDirection
            )
            layers.add(background)
        }

        val borderGradient = GradientDrawable()
        borderGradient.setStroke(stroke, color)
        borderGradient.setColor(Color.TRANSPARENT)
        if (radius > 0) {
            borderGradient.cornerRadius = radius
            if (background != null) {
                background.cornerRadius = radius + halfStroke
            }
        }
        layers.add(borderGradient)

        val colorAnimation = ValueAnimator()
        colorAnimation.setIntValues(color, color2)
        colorAnimation.setEvaluator(ArgbEvaluator())
        colorAnimation.addUpdateListener { animator -> borderGradient.setStroke(stroke, animator.animatedValue as Int) }
        colorAnimation.duration = (speed / 2).toLong()
        colorAnimation.repeatCount = ObjectAnimator.INFINITE
        colorAnimation.repeatMode = ObjectAnimator.REVERSE
        colorAnimation.start()

        val layerDrawable = animatedLayers(layers, colorAnimation)
        if(backgroundTransparent) {
            layerDrawable.setLayerInset(0, margin, margin, margin, margin)
        } else {
            layerDrawable.setLayerInset(0, margin + 1, margin + 1, margin + 1, margin + 1)
            layerDrawable.setLayerInset(1, margin, margin, margin, margin)
        }
        return layerDrawable
    }

    /**
     * Cycles the border through the hues instead of between fixed colors. Layering, rounding and
     * insets follow the single-color border.
     */
    private fun createRainbowBorder(data: HashMap<String, String?>, buttonSizeInfo: ButtonSizeInfo, backgroundTransparent: Boolean, backgroundColor: Int, backgroundEndColor: Int, backgroundGradientDirection: Int): Drawable? {
        // 1% of the button's smallest dimension
        val onePercent: Float = buttonSizeInfo.lowest() * 0.01f

        val layers = ArrayList<Drawable>()
        val margin = (data.getInt("kM", 0) * onePercent).toInt()
        val stroke: Int = (data.getInt("kT", 1) * onePercent).toInt()
        val halfStroke: Float = stroke * 0.5f
        val radius: Float = data.getInt("kR", 0) * onePercent
        val speed = data.getInt("kS", 2000)

        var background: GradientDrawable? = null
        if (!backgroundTransparent) {
            background = getBackgroundGradient(
                backgroundColor,
                backgroundEndColor,
                backgroundGradientDirection
            )
            layers.add(background)
        }

        val borderGradient = GradientDrawable()
        // No stroke is set here; the border gets its width and color only from the update listener
        // below.
        borderGradient.setColor(Color.TRANSPARENT)
        if (radius > 0) {
            borderGradient.cornerRadius = radius
            if (background != null) {
                background.cornerRadius = radius + halfStroke
            }
        }
        layers.add(borderGradient)

        val colorAnimation = ValueAnimator()
        // Seven stops give six equal segments over one duration. Starting and ending on red lets
        // the default RESTART repeat loop without a jump. At the default speed of 2000, each hue
        // step takes about 333 ms.
        colorAnimation.setIntValues(
            Color.rgb(255, 0, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )
        colorAnimation.setEvaluator(ArgbEvaluator())
        colorAnimation.addUpdateListener { animator -> borderGradient.setStroke(stroke, animator.animatedValue as Int) }
        colorAnimation.duration = speed.toLong()
        colorAnimation.repeatCount = ObjectAnimator.INFINITE
        colorAnimation.start()

        val layerDrawable = animatedLayers(layers, colorAnimation)
        if(backgroundTransparent) {
            layerDrawable.setLayerInset(0, margin, margin, margin, margin)
        } else {
            layerDrawable.setLayerInset(0, margin + 1, margin + 1, margin + 1, margin + 1)
            layerDrawable.setLayerInset(1, margin, margin, margin, margin)
        }
        return layerDrawable
    }

    /**
     * Fills the margin-inset button area with a color that cycles through the hues; the button's
     * own background settings are not read.
     */
    private fun createRainbowBackground(data: HashMap<String, String?>, buttonSizeInfo: ButtonSizeInfo): Drawable? {
        // 1% of the button's smallest dimension
        val onePercent: Float = buttonSizeInfo.lowest() * 0.01f

        val layers = ArrayList<Drawable>()
        val margin = (data.getInt("kM", 0) * onePercent).toInt()
        val radius: Float = data.getInt("kR", 0) * onePercent
        val speed = data.getInt("kS", 2000)

        val background = GradientDrawable()
        if (radius > 0) {
            background.cornerRadius = radius
        }
        layers.add(background)

        val colorAnimation = ValueAnimator()
        colorAnimation.setIntValues(
            Color.rgb(255, 0, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )
        colorAnimation.setEvaluator(ArgbEvaluator())
        // Both gradient colors get the same value, so each frame is a solid fill.
        colorAnimation.addUpdateListener { animator -> background.colors = intArrayOf(
            animator.animatedValue as Int, animator.animatedValue as Int
        ) }
        colorAnimation.duration = speed.toLong()
        colorAnimation.repeatCount = ObjectAnimator.INFINITE
        colorAnimation.start()

        val layerDrawable = animatedLayers(layers, colorAnimation)
        layerDrawable.setLayerInset(0, margin, margin, margin, margin)
        return layerDrawable
    }

    /**
     * Passes width, radius, speed, margin and preset to the rainbow border class for the running
     * Android version, with the animate flag on. A transparent background sends 0, which equals
     * Color.TRANSPARENT, as both gradient colors; otherwise the button's start and end colors go
     * through unchanged.
     */
    private fun createRainbowAnimatedBorder( data: HashMap<String, String?>, buttonSizeInfo: ButtonSizeInfo, backgroundTransparent: Boolean, backgroundColor: Int, backgroundEndColor: Int, backgroundGradientDirection: Int ): Drawable? {
        // 1% of the button's smallest dimension
        val onePercent: Float = buttonSizeInfo.lowest() * 0.01f

        val width = data.getInt("kT", 1) * onePercent
        val radius = data.getInt("kR", 0) * onePercent
        val preset = data["kP"] ?: "Default"
        val speed = data.getInt("kS", 2000)
        // margin stays a Float and is truncated only when passed on, so 2.5 becomes 2.
        val margin = data.getInt("kM", 0) * onePercent

        var gradientStart = backgroundColor
        var gradientEnd = backgroundEndColor
        if(backgroundTransparent){
            gradientStart = 0
        }
        if(backgroundTransparent){
            gradientEnd = 0
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RainbowBorderDrawable(
                width,
                radius,
                speed,
                gradientStart,
                gradientEnd,
                margin.toInt(),
                backgroundGradientDirection,
                preset,
                true
            )
        } else {
            RainbowBorderDrawableV4(
                width,
                radius,
                speed,
                gradientStart,
                gradientEnd,
                margin.toInt(),
                backgroundGradientDirection,
                preset,
                true
            )
        };
    }

    /**
     * Takes the same arguments as the animated rainbow border, but with the flag off and speed
     * fixed at 2000, so kS is not read.
     */
    private fun createRainbowGradient( data: HashMap<String, String?>, buttonSizeInfo: ButtonSizeInfo, backgroundTransparent: Boolean, backgroundColor: Int, backgroundEndColor: Int, backgroundGradientDirection: Int ): Drawable? {
        // 1% of the button's smallest dimension
        val onePercent: Float = buttonSizeInfo.lowest() * 0.01f

        val width = data.getInt("kT", 1) * onePercent
        val radius = data.getInt("kR", 0) * onePercent
        val preset = data["kP"] ?: "Default"
        val margin = data.getInt("kM", 0) * onePercent

        var gradientStart = backgroundColor
        var gradientEnd = backgroundEndColor
        if(backgroundTransparent){
            gradientStart = 0
        }
        if(backgroundTransparent){
            gradientEnd = 0
        }

        val speed = 2000

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RainbowBorderDrawable(
                width,
                radius,
                speed,
                gradientStart,
                gradientEnd,
                margin.toInt(),
                backgroundGradientDirection,
                preset,
                false
            )
        } else {
            RainbowBorderDrawableV4(
                width,
                radius,
                speed,
                gradientStart,
                gradientEnd,
                margin.toInt(),
                backgroundGradientDirection,
                preset,
                false
            )
        };

    }

    /**
     * Reads the same size keys as the rainbow border plus the colors kC and kC2, and hands them to
     * the highlight border class for the running Android version. A transparent background sends 0
     * for both gradient colors.
     */
    private fun createHighlightAnimatedBorder( data: HashMap<String, String?>, buttonSizeInfo: ButtonSizeInfo, backgroundTransparent: Boolean, backgroundColor: Int, backgroundEndColor: Int, backgroundGradientDirection: Int ): Drawable? {
        // 1% of the button's smallest dimension
        val onePercent: Float = buttonSizeInfo.lowest() * 0.01f

        val width = data.getInt("kT", 1) * onePercent
        val radius = data.getInt("kR", 0) * onePercent
        val border = data.getInt("kM", 0) * onePercent
        val color = data.getColorInt("kC", Color.rgb(0, 0, 0))
        val color2 = data.getColorInt("kC2", Color.rgb(0, 0, 0))

        var gradientStart = backgroundColor
        var gradientEnd = backgroundEndColor
        if(backgroundTransparent){
            gradientStart = 0
        }
        if(backgroundTransparent){
            gradientEnd = 0
        }

        val speed = data.getInt("kS", 2000)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            HighlightBorderDrawable(
                width,
                radius,
                color,
                color2,
                border.toInt(),
                speed,
                gradientStart,
                gradientEnd,
                backgroundGradientDirection
            )
        } else {
            HighlightBorderDrawableV4(
                width,
                radius,
                color,
                color2,
                border.toInt(), speed,
                gradientStart,
                gradientEnd,
                backgroundGradientDirection
            )
        };
    }

    /**
     * Unlike the other builders, these four values are passed as given rather than scaled by one
     * percent of the button size. kL defaults to 1.
     */
    private fun createRainbowCorners(data: HashMap<String, String?>, buttonSizeInfo: ButtonSizeInfo): Drawable {
        val margin = data.getInt("kM", 0).toFloat()
        val thickness = data.getInt("kT", 1).toFloat()
        val roundness = data.getInt("kR", 0).toFloat()
        val length = data.getInt("kL", 1).toFloat()
        return RgbCorners(thickness, roundness, margin, length)
    }

    /**
     * The layers of a drawable that [animator] animates. The animation holds still while the
     * drawable is hidden: its view stopped, detached, or given another drawable, as when a button
     * or page is rebuilt. It goes on when the drawable is shown again.
     */
    private fun animatedLayers(layers: ArrayList<Drawable>, animator: ValueAnimator) = object : LayerDrawable(layers.toTypedArray()) {
        override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
            if (visible) animator.resume() else animator.pause()
            // Passes on the base class's result, so callers still learn whether visibility
            // changed.
            return super.setVisible(visible, restart)
        }
    }

    /**
     * Builds a two-color gradient with square corners; builders that round the border set
     * cornerRadius afterwards. Passing the same color twice gives a solid fill. A direction other
     * than 1, 2 or 3 keeps GradientDrawable's default top-to-bottom orientation.
     */
    private fun getBackgroundGradient(backgroundColor: Int, backgroundEndColor: Int, backgroundGradientDirection: Int): GradientDrawable {
        val buttonBackgroundD = GradientDrawable()
        buttonBackgroundD.cornerRadius = 0f
        buttonBackgroundD.colors = intArrayOf(backgroundColor, backgroundEndColor)
        // 1 = vertical, 2 = horizontal, 3 = diagonal
        when (backgroundGradientDirection) {
            1 -> buttonBackgroundD.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM)
            2 -> buttonBackgroundD.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT)
            3 -> buttonBackgroundD.setOrientation(GradientDrawable.Orientation.TL_BR)
        }
        return buttonBackgroundD
    }

    /**
     * Picks the page-background builder by info.model.optionId. Any id other than 21, 22, 23, 25
     * or 26 gives null.
     */
    fun createBackground(info: BackgroundInfo): Drawable? {

        when(info.model.optionId) {
            21 -> return createBackgroundPulsatingColorBorder(info)
            22 -> return createBackgroundDoublePulsatingColorBorder(info)
            23 -> return setBackgroundRainbowPulsatingBorder(info)
            25 -> return setBackgroundRainbowAnimatedGradientBorder(info)
            26 -> return setBackgroundHighlightAnimatedBorder(info)
        }

        return null
    }

    /**
     * Stacks the page image, or a solid background color, under a highlight border sized by
     * info.onePercent, and puts both layers in a plain LayerDrawable.
     */
    private fun setBackgroundHighlightAnimatedBorder(info: BackgroundInfo): Drawable? {

        val onePercent = info.onePercent
        // A present kT must be a numeric string: a null value fails the cast, and non-digits make
        // toInt throw. An absent kT gives a 1 px stroke that is not scaled. The product is
        // truncated, so a kT of 3 with onePercent 1.7 gives 5.
        val stroke = if (info.model.data.containsKey("kT")) {
            (((info.model.data["kT"] as String).toInt() * onePercent)).toInt()
        } else {
            1
        }

        val radius: Int = if (info.model.data.containsKey("kR")) {
            (((info.model.data["kR"] as String).toInt() * onePercent)).toInt()
        } else {
            0
        }

        // Colors come from hex strings through hexColorToInt; an absent key gives opaque black.
        val color1 = if (info.model.data.containsKey("kC")) {
            (info.model.data["kC"] as String).hexColorToInt()
        } else {
            Color.rgb(0, 0, 0)
        }

        val color2 = if (info.model.data.containsKey("kC2")) {
            (info.model.data["kC2"] as String).hexColorToInt()
        } else {
            Color.rgb(0, 0, 0)
        }

        // An absent or null kS falls back to 2000; any other value must parse as an integer.
        val speed = (info.model.data["kS"] as String? ?: "2000").toInt()

        val layers = ArrayList<Drawable>()

        var hasImage = false
        if(info.currentBackgroundImage.isNotEmpty()) {
            // The image layer replaces the solid background. When an image is set, info.window must
            // be non-null with an Activity context, or the cast throws. A null drawable falls back
            // to the solid color below.
            val d = ToolUtil.getBackgroundDrawable((info.window?.context as Activity), info.currentBackgroundImage )
            if(d != null) {
                layers.add(d)
                hasImage = true
            }
        }

        if(!hasImage) {
            // The same color twice, with direction 1, gives a solid fill of info.backgroundColor.
            layers.add(getBackgroundGradient(info.backgroundColor, info.backgroundColor, 1))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Fixed arguments: 0 where the button path passes the kM-derived value, 0 for both
            // gradient colors, and direction 1.
            layers.add(HighlightBorderDrawable(
                stroke.toFloat(),
                radius.toFloat(),
                color1,
                color2,
                0,
                speed,
                0,
                0,
                1
            ))
        } else {
            layers.add(HighlightBorderDrawableV4(
                stroke.toFloat(),
                radius.toFloat(),
                color1,
                color2,
                0, speed,
                0,
                0,
                1

            ))
        }



        // Layer 0, the image or solid color, keeps zero insets and fills the drawable's bounds.
        val layerDrawable = LayerDrawable(layers.toTypedArray())
        layerDrawable.setLayerInset(0, 0, 0, 0, 0)

        return layerDrawable
    }

    /**
     * Uses the same layering as the highlight builder, but with a rainbow border on top: preset
     * "Default", animation on, zero margin, gradient colors 0 and direction 1.
     */
    private fun setBackgroundRainbowAnimatedGradientBorder(info: BackgroundInfo): Drawable? {

        val onePercent = info.onePercent
        val stroke = if (info.model.data.containsKey("kT")) {
            (((info.model.data["kT"] as String).toInt() * onePercent)).toInt()
        } else {
            1
        }

        val radius: Int = if (info.model.data.containsKey("kR")) {
            (((info.model.data["kR"] as String).toInt() * onePercent)).toInt()
        } else {
            0
        }

        val speed = (info.model.data["kS"] as String? ?: "2000").toInt()

        val layers = ArrayList<Drawable>()

        var hasImage = false
        if(info.currentBackgroundImage.isNotEmpty()) {
            val d = ToolUtil.getBackgroundDrawable((info.window?.context as Activity), info.currentBackgroundImage )
            if(d != null) {
                layers.add(d)
                hasImage = true
            }
        }

        if(!hasImage) {
            layers.add(getBackgroundGradient(info.backgroundColor, info.backgroundColor, 1))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            layers.add(RainbowBorderDrawable(
                stroke.toFloat(),
                radius.toFloat(),
                speed,
                0,
                0,
                0,
                1,
                "Default",
                true

            ))
        } else {
            layers.add(RainbowBorderDrawableV4(
                stroke.toFloat(),
                radius.toFloat(),
                speed,
                0,
                0, 0,
                1,
                "Default",
                true
            ))
        }



        val layerDrawable = LayerDrawable(layers.toTypedArray())
        layerDrawable.setLayerInset(0, 0, 0, 0, 0)

        return layerDrawable
    }

    /**
     * Draws a GradientDrawable border whose stroke cycles through the hues over the page image or
     * solid color, and wraps both layers in animatedLayers so the animator follows visibility.
     */
    private fun setBackgroundRainbowPulsatingBorder(info: BackgroundInfo): Drawable? {

        val onePercent = info.onePercent

        val layers = ArrayList<Drawable>();

        val stroke = if (info.model.data.containsKey("kT")) {
            (((info.model.data["kT"] as String).toInt() * onePercent)).toInt()
        } else {
            1
        }

        val radius: Int = if (info.model.data.containsKey("kR")) {
            (((info.model.data["kR"] as String).toInt() * onePercent)).toInt()
        } else {
            0
        }

        val speed = (info.model.data["kS"] as String? ?: "2000").toInt()

        var hasImage = false
        if(!info.currentBackgroundImage.isNullOrEmpty()) {
            val d = ToolUtil.getBackgroundDrawable((info.window?.context as Activity), info.currentBackgroundImage )
            if(d != null) {
                layers.add(d)
                hasImage = true
            }
        }

        if(!hasImage) {
            layers.add(getBackgroundGradient(info.backgroundColor, info.backgroundColor, 1))
        }

        // No stroke is set before the animator's first update; the listener sets width and color
        // together.
        val borderGradient = GradientDrawable()
        if(radius > 0) {
            borderGradient.cornerRadius = radius.toFloat()
        }

        layers.add(borderGradient)

        val colorAnimation = ValueAnimator()
        colorAnimation.setIntValues(Color.rgb(255, 0, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0))
        colorAnimation.setEvaluator(ArgbEvaluator())
        colorAnimation.addUpdateListener { animator -> borderGradient.setStroke(stroke, animator.animatedValue as Int) }
        colorAnimation.duration = speed.toLong()
        colorAnimation.repeatCount = ObjectAnimator.INFINITE
        // Unlike the button rainbow border, REVERSE makes the colors run from red to magenta and
        // then back in reverse order, each direction taking speed ms.
        colorAnimation.repeatMode = ObjectAnimator.REVERSE
        colorAnimation.start()

        val layerDrawable = animatedLayers(layers, colorAnimation)
        layerDrawable.setLayerInset(0, 0, 0, 0, 0)
        return layerDrawable
    }

    /**
     * Pulses a border between kC and kC2 over the page image or solid color. No layer insets are
     * set, so both layers fill the bounds.
     */
    private fun createBackgroundDoublePulsatingColorBorder(info: BackgroundInfo): Drawable? {
        val onePercent = info.onePercent

        val layers = ArrayList<Drawable>();

        val stroke = if (info.model.data.containsKey("kT")) {
            (((info.model.data["kT"] as String).toInt() * onePercent)).toInt()
        } else {
            1
        }

        val radius: Int = if (info.model.data.containsKey("kR")) {
            (((info.model.data["kR"] as String).toInt() * onePercent)).toInt()
        } else {
            0
        }

        val color1 = if (info.model.data.containsKey("kC")) {
            (info.model.data["kC"] as String).hexColorToInt()
        } else {
            Color.rgb(0, 0, 0)
        }

        val color2 = if (info.model.data.containsKey("kC2")) {
            (info.model.data["kC2"] as String).hexColorToInt()
        } else {
            Color.rgb(0, 0, 0)
        }

        val speed = (info.model.data["kS"] as String? ?: "2000").toInt()

        var hasImage = false
        if(!info.currentBackgroundImage.isNullOrEmpty()) {
            val d = ToolUtil.getBackgroundDrawable((info.window?.context as Activity), info.currentBackgroundImage )
            if(d != null) {
                layers.add(d)
                hasImage = true
            }
        }

        if(!hasImage) {
            layers.add(getBackgroundGradient(info.backgroundColor, info.backgroundColor, 1))
        }

        val borderGradient = GradientDrawable()
        // The stroke starts at color1, so the border is drawn in that color before the first
        // update.
        borderGradient.setStroke(stroke, color1)
        if(radius > 0) {
            borderGradient.cornerRadius = radius.toFloat()
        }

        layers.add(borderGradient)

        val colorAnimation = ValueAnimator()
        colorAnimation.setIntValues(color1, color2)
        colorAnimation.setEvaluator(ArgbEvaluator())
        colorAnimation.addUpdateListener { animator -> borderGradient.setStroke(stroke, animator.animatedValue as Int) }
        // Each direction takes half of speed, so a full color1-to-color2-and-back pulse lasts
        // speed ms.
        colorAnimation.duration = (speed / 2).toLong()
        colorAnimation.repeatCount = ObjectAnimator.INFINITE
        colorAnimation.repeatMode = ObjectAnimator.REVERSE
        colorAnimation.start()

        return animatedLayers(layers, colorAnimation)
    }

    /**
     * Page version of the single-color pulse: the border brightens by the preset's scale and back
     * again, over the page image or solid color.
     */
    private fun createBackgroundPulsatingColorBorder(info: BackgroundInfo): Drawable? {
        val onePercent = info.onePercent

        val layers = ArrayList<Drawable>();

        val stroke = if (info.model.data.containsKey("kT")) {
            (((info.model.data["kT"] as String).toInt() * onePercent)).toInt()
        } else {
            1
        }

        val radius: Int = if (info.model.data.containsKey("kR")) {
            (((info.model.data["kR"] as String).toInt() * onePercent)).toInt()
        } else {
            0
        }

        val color = if (info.model.data.containsKey("kC")) {
            (info.model.data["kC"] as String).hexColorToInt()
        } else {
            Color.rgb(0, 0, 0)
        }

        val speed = (info.model.data["kS"] as String? ?: "2000").toInt()

        // An absent or null kP becomes "Gentle". That default, like any name other than "Normal"
        // or "Heavy", selects 1.3.
        val preset = (info.model.data["kP"] ?: "Gentle")
        val brightScale: Double = if(preset == "Normal") {
            1.45
        } else if(preset == "Heavy") {
            1.6
        } else {
            1.3
        }

        var hasImage = false
        if(!info.currentBackgroundImage.isNullOrEmpty()) {
            val d = ToolUtil.getBackgroundDrawable((info.window?.context as Activity), info.currentBackgroundImage )
            if(d != null) {
                layers.add(d)
                hasImage = true
            }
        }

        if(!hasImage) {
            layers.add(getBackgroundGradient(info.backgroundColor, info.backgroundColor, 1))
        }

        val borderGradient = GradientDrawable()
        borderGradient.setStroke(stroke, color)
        if(radius > 0) {
            borderGradient.cornerRadius = radius.toFloat()
        }

        layers.add(borderGradient)

        val colorAnimation = ValueAnimator()
        // The end color is built as in the button pulse, each channel times brightScale and capped
        // at 255, so rgb(100, 200, 40) at 1.6 becomes rgb(160, 255, 64).
        colorAnimation.setIntValues(
            color,
            Color.rgb(Math.min(255, ((color shr 16 and 0xFF) * brightScale).toInt()),
                Math.min(255, ((color shr 8 and 0xFF) * brightScale).toInt()),
                Math.min(255, ((color shr 0 and 0xFF) * brightScale).toInt()))
        )
        colorAnimation.setEvaluator(ArgbEvaluator())
        colorAnimation.addUpdateListener { animator -> borderGradient.setStroke(stroke, animator.animatedValue as Int) }
        colorAnimation.duration = (speed / 2).toLong()
        colorAnimation.repeatCount = ObjectAnimator.INFINITE
        colorAnimation.repeatMode = ObjectAnimator.REVERSE
        colorAnimation.start()

        // Neither layer gets an inset here, unlike the button builders, which inset by the margin.
        return animatedLayers(layers, colorAnimation)
    }

}
