/*
 * Paints a rectangle, inset by margin and rounded when roundness is above 0.9, with a sweep
 * gradient centred on the canvas clip bounds. initGradient picks the seven-stop palette at
 * construction. The first draw builds the shader and, when isAnimated, starts an endless animator.
 * On each tick, calculateColor blends every stop partway toward the next palette entry, a new
 * shader is swapped in and the drawable is invalidated, so the colours travel around the centre.
 */
package rils.apps.touchportal.upgrades.drawables

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

/**
 * roundness is a corner radius in pixels, speed the milliseconds of one animation cycle, and
 * margin the inset on every side.
 */
class RainbowBackgroundDrawableV4(val roundness: Float,
                                  val speed: Int,
                                  val margin: Int,
                                  val gradientType: String,
                                  val isAnimated: Boolean): Drawable() {

    /**
     * Never reset, so the one-time work in draw happens only on the first draw.
     */
    private var isSetup = false
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var width = 100
    var height = 100
    var path = Path()
    private var animator: ValueAnimator? = null
    /**
     * First and last entries are equal so the sweep meets itself without a seam. The animator
     * reads only indices 0..5.
     */
    private var colors = intArrayOf(Color.rgb(255,0,0),
        Color.rgb(255,255,0),
        Color.rgb(0,255,0),
        Color.rgb(0,255,255),
        Color.rgb(0,0,255),
        Color.rgb(255,0,255),
        Color.rgb(255,0,0))
    /**
     * Replaced on every animation tick; its initial contents are never drawn.
     */
    private var tmpColors = intArrayOf(Color.rgb(255,0,0),
        Color.rgb(255,255,0),
        Color.rgb(0,255,0),
        Color.rgb(0,255,255),
        Color.rgb(0,0,255),
        Color.rgb(255,0,255),
        Color.rgb(255,0,0))
    /**
     * One offset per colour, about a sixth of a turn apart; it must have as many entries as
     * colors.
     */
    private val positions = floatArrayOf(0f,0.166f,0.333f,0.499f,0.666f,0.833f,1f)
    /**
     * One sixth of the animator's 0..1000 range, so each sixth of a cycle moves every stop one
     * palette step.
     */
    private val partSize = 166.66667f
    var rect = RectF(0f, 0f, width.toFloat(), height.toFloat())

    init {
        // Runs before any draw, so the first shader already uses the chosen palette.
        initGradient()
    }

    override fun draw(canvas: Canvas) {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()

        // Runs once. Later size changes do not rebuild the shader; the rect follows each draw.
        if(!isSetup) {
            paint.shader = SweepGradient((width*0.5f), (height*0.5f), colors, positions)
            // Started here rather than in the constructor, so the first tick has a real size to
            // centre on.
            if(isAnimated) initAnimator()

            initRoundedCorners()

            isSetup = true
        }
        // Example: a 200×100 clip with margin 8 gives a rect from (8,8) to (192,92).
        rect.set(margin.toFloat(), margin.toFloat(), (width - margin).toFloat(), (height - margin).toFloat())

        if(roundness > 0.9f ) {
            canvas.drawRoundRect(rect, roundness, roundness, paint)
        } else {
            canvas.drawRect(rect, paint)
        }
    }

    private fun initRoundedCorners(){
        path.reset()
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rect, roundness, roundness, Path.Direction.CW)
        path.close()
    }

    private fun initAnimator(){
        // Near 1000, partIndex is 5 and progress is close to 1, so stop k is back at colors[k];
        // RESTART then jumps back to 0 without a visible break.
        val valueAnimator = ValueAnimator.ofInt(0, 1000)
        animator = valueAnimator
        valueAnimator.let {

            it.repeatCount = ValueAnimator.INFINITE
            it.duration = speed.toLong()
            it.repeatMode = ValueAnimator.RESTART
            it.interpolator = LinearInterpolator()
            it.addUpdateListener {animation ->
                val value = animation.animatedValue as Int
                // Example: value 250 gives partIndex 1 and progress 83.33/166.67 = 0.5, so stop 0
                // sits halfway between colors[1] and colors[2].
                val progress = (value % partSize)/partSize
                val partIndex = (value/partSize).toInt()
                val argb = ArgbEvaluator()
                val color0 = calculateColor(0, partIndex, progress, argb)
                val color1 = calculateColor(1, partIndex, progress, argb)
                val color2 = calculateColor(2, partIndex, progress, argb)
                val color3 = calculateColor(3, partIndex, progress, argb)
                val color4 = calculateColor(4, partIndex, progress, argb)
                val color5 = calculateColor(5, partIndex, progress, argb)
                // The seventh stop repeats color0 to close the sweep.
                tmpColors = intArrayOf(color0, color1, color2, color3, color4, color5, color0)
                // Uses the latest width and height, so while animated the centre follows size
                // changes.
                paint.shader = SweepGradient((width*0.5f), (height*0.5f), tmpColors, positions)

                invalidateSelf()
            }

            it.start()
        }
    }

    /**
     * Stop paletteIndex takes palette entry paletteIndex + partIndex, wrapped into 0..5, blended
     * toward the next entry (5 wraps to 0) by progress. Example: stop 4 in part 3 blends colors[1]
     * toward colors[2].
     */
    private fun calculateColor(paletteIndex: Int, partIndex: Int, progress: Float, colorEvaluator: ArgbEvaluator):Int{
        // A single subtraction of 6 is enough because the sum is at most 11.
        val colorIndex = (paletteIndex + partIndex).let { index ->
            if(index > 5) (index - 6)
            else index
        }

        val nextIndex = (colorIndex + 1).let { index ->
            if(index > 5) 0 else index
        }

        return (colorEvaluator.evaluate(progress, colors[colorIndex], colors[nextIndex]) as Int)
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

    override fun setAlpha(alpha: Int) {  }

    override fun setColorFilter(colorFilter: ColorFilter?) {  }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        // Reported as translucent because the margin and rounded corners leave pixels unpainted.
        return PixelFormat.TRANSLUCENT
    }
}
