/*
 * Draws a rounded-rectangle border filled with a sweep gradient around the drawable's center, and
 * fills the area inside it with a two-color linear gradient, or leaves that area see-through when
 * both background colors are 0. Shaders, rectangles and the inner cutout path are built once, on
 * the first draw, from the canvas clip bounds at that time, and the animator is started there when
 * isAnimated is set. Each animation frame blends the palette one step along, installs a new sweep
 * shader and asks for a redraw. The palette is picked in the init block from gradientType, after
 * the default colors are assigned.
 */
package rils.apps.touchportal.upgrades.drawables

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator
import kotlin.math.max

class RainbowBorderDrawableV4(
    val size : Float,
    val roundness : Float,
    val speed : Int,
    val colorStart : Int,
    val colorEnd : Int,
    val margin : Int,
    val bgDirection: Int,
    val gradientType: String,
    val isAnimated: Boolean
) : Drawable() {

    /**
     * Set by the first draw once it has built the shaders, shapes and animator; none of these are
     * rebuilt afterwards, so they keep the size of that first draw.
     */
    var isSetup = false
    var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var transparentPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Start at 1 so the shapes made during construction are valid; draw overwrites them on every
     * call, and each animation frame centers its new shader on the latest values.
     */
    var width = 1
    var height = 1

    var path: Path = Path()
    private var innerPath: Path = Path()
    private var animator: ValueAnimator? = null

    /**
     * Built while width and height are still 1, so this shader only holds until the first draw
     * replaces it. bgDirection 1 gives a top-to-bottom gradient, 2 a left-to-right one, and any
     * other value a diagonal from the top-left to the bottom-right corner.
     */
    var bgPaint: Paint = Paint().also {
        it.shader = LinearGradient (
            0f,
            0f,
            if (bgDirection != 1) width.toFloat() else 0f,
            if (bgDirection != 2) height.toFloat() else 0f,
            colorStart, colorEnd,
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Both colors being 0 means fully transparent black, so the background fill is skipped and the
     * inner area is clipped out instead.
     */
    private val isTransparent = colorStart == 0 && colorEnd == 0
    /**
     * Seven entries with the first repeated last, so the sweep ends on the color it starts with
     * and shows no seam where it closes.
     */
    var colors: IntArray = intArrayOf(Color.rgb(255, 0, 0), Color.rgb(255, 255 , 0), Color.rgb(0, 255, 0), Color.rgb(0, 255, 255), Color.rgb(0, 0, 255), Color.rgb(255, 0, 255), Color.rgb(255, 0, 0))
    /**
     * Replaced on each animation frame; the first shader in draw is built from colors instead.
     */
    var tmpColors: IntArray = intArrayOf(Color.rgb(255, 0, 0), Color.rgb(255, 255 , 0), Color.rgb(0, 255, 0), Color.rgb(0, 255, 255), Color.rgb(0, 0, 255), Color.rgb(255, 0, 255), Color.rgb(255, 0, 0))
    /**
     * Even stops at sixths of the turn, one per color.
     */
    private var positions: FloatArray = floatArrayOf(0f, 166F / 1000F, 333F / 1000F, 499F / 1000F, 666F / 1000F, 833F / 1000F, 1f)

    /**
     * Placeholders at 1x1; the first draw replaces both.
     */
    var rect: RectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
    var innerRect: RectF = RectF(0f, 0f, width.toFloat(), height.toFloat())

    override fun draw(canvas: Canvas) {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()

        if (!isSetup) {
            paint.shader = SweepGradient(
                width * 0.5f,
                height * 0.5f,
                colors,
                positions
            )
            transparentPaint.color = Color.TRANSPARENT
            bgPaint.shader = LinearGradient (
                0f,
                0f,
                if (bgDirection != 1) width.toFloat() else 0f,
                if (bgDirection != 2) height.toFloat() else 0f,
                colorStart, colorEnd,
                Shader.TileMode.CLAMP
            )
            // Outer edge of the border, inset by margin on every side: a 200x100 canvas with
            // margin 4 gives 4,4 to 196,96.
            rect = RectF(
                margin.toFloat(),
                margin.toFloat(),
                width.toFloat() - margin,
                height.toFloat() - margin
            )
            // The fill inside the border, a further size in from rect: with size 10 the same
            // canvas gives 14,14 to 186,86.
            innerRect = RectF(
                size + margin,
                size + margin,
                width - size - margin,
                height - size - margin
            )
            // When roundness is below size the radius is reduced by 1 instead of by size, and max
            // keeps it at 0 or more: roundness 20 and size 8 give 12, roundness 5 and size 8 give
            // 4.
            val innerRadius = if (roundness - size < 0) 1f else size
            val innerRound = max(roundness - innerRadius , 0f)
            innerPath.reset()
            innerPath.addRoundRect(RectF(size, size, width - size, height - size), innerRound, innerRound, Path.Direction.CW)
            innerPath.close()
            // Reached only on the first draw, so one animator is created per drawable.
            if (isAnimated) initAnimator()
            isSetup = true
        }

        // The save and restoreToCount bracket the clip so it does not carry over to whatever draws
        // on this canvas next.
        val saveCount = canvas.save()
        if (isTransparent){
            // Cutting out the inner path leaves only the ring of the border painted, until the
            // restore at the end of the draw.
            canvas.clipPath(innerPath, Region.Op.DIFFERENCE) //use innerPath when transparent
        }

        // The whole gradient rectangle is painted first; painting the inner fill over it is what
        // leaves only a ring of gradient visible.
        canvas.drawRoundRect(rect, roundness, roundness, paint)

        if (!isTransparent) canvas.drawRoundRect(innerRect, roundness, roundness, bgPaint)
        canvas.restoreToCount(saveCount)
    }

    private fun initAnimator() {
        // Counts 0 to 1000 once every speed milliseconds at a steady rate, then starts again from
        // 0, so the colors travel at a constant speed and wrap around.
        val valueAnimator: ValueAnimator = ValueAnimator.ofInt(0, 1000)
        animator = valueAnimator
        valueAnimator.repeatCount = ValueAnimator.INFINITE
        valueAnimator.duration = speed.toLong()
        valueAnimator.repeatMode = ValueAnimator.RESTART
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.addUpdateListener { valueAnimator ->
            val value: Int = valueAnimator.animatedValue as Int
            // each of the six color segments spans a sixth of the 0..1000 range
            val progress = value.toFloat() % 166.66667f / 166.66667f
            // For value = 250, index is 1 and progress is 0.5, halfway from the second color to the
            // third.
            val index = (value.toFloat() / 166.66667f).toInt()
            val colorEvaluator = ArgbEvaluator()
            // Each slot moves progress of the way toward its next palette color, and index shifts
            // which palette color each slot starts from, so the colors appear to move around the
            // border.
            val firstCol = calculateColor(0, index, progress, colorEvaluator)
            // The last slot repeats the first so the sweep stays seamless, as with colors.
            tmpColors = intArrayOf(firstCol, calculateColor(1, index, progress, colorEvaluator), calculateColor(2, index, progress, colorEvaluator), calculateColor(3, index, progress, colorEvaluator), calculateColor(4, index, progress, colorEvaluator), calculateColor(5, index, progress, colorEvaluator), firstCol)
            paint.shader = SweepGradient(width * 0.5f, height * 0.5f, tmpColors, positions)
            invalidateSelf()
        }

        valueAnimator.start()
    }

    /**
     * Returns slot i shifted by index, blended from colors[a] toward the next color by progress.
     * Indices wrap within 0..5, and colors[6] is never read. For example, index 4 with i = 3
     * blends colors[1] into colors[2].
     */
    private fun calculateColor(
        i: Int,
        index: Int,
        progress: Float,
        colorEvaluator: ArgbEvaluator
    ): Int {
        var aIndex: Int = index + i
        if (aIndex > 5) aIndex -= 6
        var bIndex: Int = aIndex + 1
        if (bIndex > 5) bIndex = 0
        return colorEvaluator.evaluate(progress, colors[aIndex], colors[bIndex]) as Int
    }

    private fun initGradient() {
        // Any other gradientType keeps the default rainbow; each set again repeats its first color
        // last.
        if (gradientType == "Pastel") {
            colors = intArrayOf(Color.rgb(130, 255, 130), Color.rgb(130, 255 , 255), Color.rgb(130, 130, 255), Color.rgb(255, 130, 255), Color.rgb(255, 130, 130), Color.rgb(255, 255, 130), Color.rgb(130, 255, 130))
        } else if (gradientType == "Golden") {
            colors = intArrayOf(Color.rgb(230, 230, 26), Color.rgb(127, 127 , 26), Color.rgb(26, 26, 26), Color.rgb(127, 76, 192), Color.rgb(230, 26, 127), Color.rgb(230, 127, 76), Color.rgb(230, 230, 26))
        }
    }

    /**
     * The animation holds still while the drawable is hidden: its view stopped, detached, or given
     * another drawable. It goes on when the drawable is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // animator is null until the first draw, and stays null when isAnimated is false, so until
        // then only the visibility is recorded.
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        // Translucent because the margin, the rounded corners and, when transparent, the middle
        // are left unpainted.
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Runs after the property initializers above it, so the chosen palette replaces the default
     * colors instead of being overwritten by them.
     */
    init {
        initGradient()
    }
}
