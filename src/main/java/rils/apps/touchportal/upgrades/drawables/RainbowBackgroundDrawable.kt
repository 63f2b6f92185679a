/*
 * Fills its clip with a seven-stop sweep gradient, optionally clipped to a rounded rectangle and
 * optionally turned about its centre. The constructor picks the palette from gradientType, builds
 * a path at the default 100 by 100 size and, when isAnimated is set, starts an animator that
 * rewrites matrix with a 0 to 360 degree rotation each frame. The first draw reads the real clip
 * size, builds the shader and path for it and marks setup done; later draws only clip, apply
 * matrix and paint.
 */
package rils.apps.touchportal.upgrades.drawables

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

class RainbowBackgroundDrawable(val roundness: Float, val speed: Int, val gradientType: String, val isAnimated: Boolean): Drawable() {
    var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var width: Int = 100
    var height: Int = 100
    var isSetup = false
    var matrix: Matrix = Matrix()
    var path: Path = Path()
    private var animator: ValueAnimator? = null
    /**
     * The first and last stops match, so the sweep shows no seam where its 1 end meets 0.
     */
    var colors: IntArray = intArrayOf(
        Color.rgb(255, 0, 0),
        Color.rgb(255, 255, 0),
        Color.rgb(0, 255, 0),
        Color.rgb(0, 255, 255),
        Color.rgb(0, 0, 255),
        Color.rgb(255, 0, 255),
        Color.rgb(255, 0, 0),
    )
    /**
     * Stops lie about a sixth of the turn apart, one for each colour.
     */
    val positions: FloatArray = floatArrayOf(0.0f, 0.166f, 0.333f, 0.499f, 0.666f, 0.833f, 1.0f)

    init {
        if (isAnimated) {
            this.initAnimator()
        }
        // The path uses the default 100 by 100 here and is rebuilt at the real size on the first
        // draw.
        this.initRoundedCorners()
        // The palette is set before any draw, and the shader is built from colors only in draw, so
        // the chosen palette is the one painted.
        this.initGradient()
    }

    override fun draw(canvas: Canvas) {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()

        if (!isSetup) {
            paint.shader = SweepGradient(width * 0.5f, height * 0.5f, colors, positions)
            initRoundedCorners()
            isSetup = true
        }
        val saveCount = canvas.save()
        // With roundness at or below 0.9 no clip is set and the corners stay square.
        if (roundness > 0.9f) {
            canvas.clipPath(path)
        }
        // The clip is set before concat, so the rounded outline stays still while only the colours
        // turn; drawPaint fills the whole clip, so rotation leaves no gaps.
        if (isAnimated) {
            canvas.concat(matrix)
        }
        canvas.drawPaint(paint)
        canvas.restoreToCount(saveCount)
    }

    private fun initRoundedCorners() {
        path.reset()
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rect, roundness, roundness, Path.Direction.CW)
        path.close()
    }

    private fun initAnimator() {
        // One cycle is a full 360 degree turn in speed milliseconds; the value is an Int, so the
        // rotation steps in whole degrees.
        animator = ValueAnimator.ofInt(0, 360).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = speed.toLong()
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                matrix.reset()
                matrix.setRotate((animation.animatedValue as Int).toFloat(), width * 0.5f, height * 0.5f)
                invalidateSelf()
            }
            start()
        }
    }

    private fun initGradient() {
        // Names match exactly and case-sensitively; any other value keeps the default rainbow.
        when {
            gradientType == "Pastel" -> {
                colors = intArrayOf(
                    Color.rgb(130, 255, 130),
                    Color.rgb(130, 255, 255),
                    Color.rgb(130, 130, 255),
                    Color.rgb(255, 130, 255),
                    Color.rgb(255, 130, 130),
                    Color.rgb(255, 255, 130),
                    Color.rgb(130, 255, 130),
                )
            }
            gradientType == "Golden" -> {
                colors = intArrayOf(
                    Color.rgb(230, 230, 26),
                    Color.rgb(127, 127, 26),
                    Color.rgb(26, 26, 26),
                    Color.rgb(127, 76, 192),
                    Color.rgb(230, 26, 127),
                    Color.rgb(230, 127, 76),
                    Color.rgb(230, 230, 26),
                )
            }
            else -> {}
        }
    }

    /**
     * The animation holds still while the drawable is hidden: its view stopped, detached, or given
     * another drawable. It goes on when the drawable is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // Without isAnimated the animator stays null and these ?. calls do nothing.
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
