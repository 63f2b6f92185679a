/*
 * Draws a border ring filled with a sweep gradient around an interior filled with a linear
 * gradient from colorStart to colorEnd, both inset by margin. The first draw sizes both shaders
 * and builds the outer and inner rounded paths. When isAnimated, it also starts an animator that
 * rotates matrix about the centre. Each draw clips to the outer path, fills the whole clip with
 * the sweep, then paints the inner path over it with bgPaint, unless both interior colours are 0,
 * when the inner path is clipped out instead.
 */
package rils.apps.touchportal.upgrades.drawables

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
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

/**
 * size is the border thickness in pixels. With bgDirection 1 the interior gradient runs top to
 * bottom, with 2 left to right, and with any other value diagonally to the bottom-right corner.
 */
class RainbowBorderDrawable(val size: Float,
                            val roundness: Float,
                            val speed: Int,
                            val colorStart: Int,
                            val colorEnd: Int,
                            val margin: Int,
                            val bgDirection: Int,
                            val gradientType: String,
                            val isAnimated: Boolean): Drawable() {

    /**
     * Never reset, so the paths, rects and gradient extents keep the size from the first draw.
     */
    var isSetup = false
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Overwritten from the clip bounds on every draw; the animator reads them for its pivot.
     */
    var width = 1
    var height = 1
    var path = Path()
    var colors = intArrayOf(Color.rgb(255,0,0),
        Color.rgb(255,255,0),
        Color.rgb(0,255,0),
        Color.rgb(0,255,255),
        Color.rgb(0,0,255),
        Color.rgb(255,0,255),
        Color.rgb(255,0,0))
    /**
     * One offset per colour; it must have as many entries as colors.
     */
    private val positions = floatArrayOf(0f,0.166f,0.333f,0.499f,0.666f,0.833f,1f)
    /**
     * Stays the identity until the first animation tick.
     */
    private var matrix = Matrix()
    private var innerPath = Path()
    private var animator: ValueAnimator? = null
    /**
     * These hold placeholders from init until the first draw replaces them with margin-inset
     * rects.
     */
    var rect: RectF
    var innerRect: RectF
    /**
     * Built while width and height are still 1, so its gradient spans a single pixel until the
     * first draw rebuilds it.
     */
    var bgPaint = run {
        Paint().apply {
            val toX = if(bgDirection != 1) width.toFloat() else 0f
            val toY = if(bgDirection != 2) height.toFloat() else 0f

            shader = LinearGradient(0f, 0f,
                toX, toY,
                colorStart, colorEnd,
                Shader.TileMode.CLAMP)
        }
    }
    /**
     * Computed once from the constructor arguments.
     */
    private val isTransparent = colorStart == 0 && colorEnd == 0

    init {
        rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        innerRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

        initGradient()
    }

    @SuppressLint("DrawAllocation")
    override fun draw(canvas: Canvas) {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()

        if(!isSetup) {
            paint.shader = SweepGradient((width*0.5f), (height*0.5f), colors, positions)

            // Example with a 300×100 clip: direction 1 runs (0,0)→(0,100), direction 2 runs
            // (0,0)→(300,0), and any other value runs (0,0)→(300,100).
            val toX = if(bgDirection != 1) width.toFloat() else 0f
            val toY = if(bgDirection != 2) height.toFloat() else 0f
            bgPaint.shader = LinearGradient(0f, 0f,
                toX, toY,
                colorStart, colorEnd,
                Shader.TileMode.CLAMP)

            initRoundedCorners()
            rect = RectF(margin.toFloat(), margin.toFloat(), (width - margin).toFloat(), (height - margin).toFloat())
            innerRect = RectF(margin + size, margin + size, (width - size - margin), (height - size - margin))

            // Started only after the paths exist and the size is known.
            if(isAnimated) initAnimator()

            isSetup = true
        }

        // The outline clip bounds all painting. In the transparent case, the DIFFERENCE clip
        // leaves only the border ring. Both are undone at the end of the draw.
        val saveCount = canvas.save()
        canvas.clipPath(path)
        if(isTransparent) canvas.clipPath(innerPath, Region.Op.DIFFERENCE)

        // concat turns the sweep on top of the canvas's own matrix (a view's translation or
        // scroll). drawPaint fills the entire clip, so the rotated sweep leaves no uncovered
        // corners.
        if(isAnimated) canvas.concat(matrix)
        canvas.drawPaint(paint)

        if(!isTransparent){
            if(isAnimated){
                // Back to the canvas's own matrix so the interior gradient does not rotate with
                // the border.
                canvas.restoreToCount(saveCount)
            }
            // The sweep also covered the interior, so this fill leaves the rainbow showing only in
            // the ring.
            canvas.drawPath(innerPath, bgPaint)
        }
        // If the animated branch already restored, the canvas is back at saveCount and this call
        // changes nothing.
        canvas.restoreToCount(saveCount)
    }

    private fun initRoundedCorners(){
        path.reset()
        val rect = RectF(margin.toFloat(), margin.toFloat(), (width - margin).toFloat(), (height - margin).toFloat())
        path.addRoundRect(rect, roundness, roundness, Path.Direction.CW)
        path.close()

        // When roundness ≥ size, the inner radius is roundness − size, so the corners stay
        // concentric. Otherwise it is roundness − 1, floored at 0. Examples: roundness 20 and size
        // 6 give 14; roundness 4 and size 6 give 3; roundness 0.5 gives 0.
        val newRoundness = max(roundness - (roundness - size).let { innerRoundness ->
            if(innerRoundness < 0) 1f
            else size
        }, 0f)

        innerPath.reset()
        // Inset by margin + size, so the ring between the two paths is size pixels wide.
        val innerRect = RectF(margin + size, margin + size, (width - size - margin), (height - size - margin))
        innerPath.addRoundRect(innerRect, newRoundness, newRoundness, Path.Direction.CW)
        innerPath.close()
    }

    private fun initAnimator(){
        // Integer degrees, so the sweep turns in whole-degree steps, making one full turn every
        // speed milliseconds.
        val valueAnimator = ValueAnimator.ofInt(0, 360)
        animator = valueAnimator

        valueAnimator.let {

            it.repeatCount = ValueAnimator.INFINITE
            it.duration = speed.toLong()
            it.repeatMode = ValueAnimator.RESTART
            it.interpolator = LinearInterpolator()
            it.addUpdateListener {

                (valueAnimator.animatedValue as Int).toFloat().let {
                    matrix.reset()
                    // setRotate replaces any earlier angle rather than adding to it. The pivot
                    // uses the current size, so the spin stays centred after a resize.
                    matrix.setRotate(it, (width*0.5f), (height*0.5f))
                }

                // Forces a redraw that applies the new rotation.
                invalidateSelf()
            }

            it.start()
        }
    }

    private fun initGradient(){
        // The match is case-sensitive; any other value keeps the rainbow.
        when {
            gradientType == "Pastel" -> colors = intArrayOf(Color.rgb(130,255,130),
                Color.rgb(130,255,255),
                Color.rgb(130,130,255),
                Color.rgb(255,130,255),
                Color.rgb(255,130,130),
                Color.rgb(255,255,130),
                Color.rgb(130,255,130))
            gradientType == "Golden" -> colors = intArrayOf(Color.rgb(230,230,26),
                Color.rgb(127,127,26),
                Color.rgb(26,26,26),
                Color.rgb(127,76,192),
                Color.rgb(230,26,127),
                Color.rgb(230,127,76),
                Color.rgb(230,230,26))
        }
    }

    /**
     * The animation holds still while the drawable is hidden: its view stopped, detached, or given
     * another drawable. It goes on when the drawable is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        // Reported as translucent because the margin, the corners and a see-through interior leave
        // pixels unpainted.
        return PixelFormat.TRANSLUCENT
    }
}
