/*
 * Draws an animated border: a sweep gradient with one bright band spins around the centre, clipped
 * to a rounded or square ring, over an optional linear-gradient fill. A ValueAnimator started in
 * init rotates a shared matrix from 0 to 360 once every speed milliseconds and invalidates the
 * drawable, and draw applies that matrix. Shaders and paths are sized from the canvas clip bounds
 * on the first draw. Hiding the drawable pauses the spin.
 */
package rils.apps.touchportal.upgrades.drawables

import android.animation.ValueAnimator
import android.graphics.Canvas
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

/**
 * Draw a round edge line around a rect
 *
 * @property roundness 0 to leave square
 */
class HighlightBorderDrawable(val size: Float, val roundness: Float, val color: Int, val highlightColor : Int, val margin : Int, val speed : Int, val colorStart : Int, val colorEnd : Int, val bgDirection : Int) : Drawable()
{

    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var width = 100
    var height = 100
    var bgPaint: Paint = Paint().apply {
        // A bgDirection of 1 gives a top-to-bottom gradient, 2 gives left-to-right, and any other
        // value runs diagonally; this first shader uses the 100 by 100 default size and is
        // replaced on the first draw.
        shader = LinearGradient(0f, 0f, if (bgDirection != 1) width.toFloat() else 0.0f, if (bgDirection != 2) height.toFloat() else 0.0f, colorStart, colorEnd, Shader.TileMode.CLAMP)
    }
    var matrix = Matrix()
    var path = Path()
    var innerPath = Path()
    private var animator: ValueAnimator? = null
    val colors: IntArray = intArrayOf(color, color, highlightColor, color)
    /**
     * The colour stays flat for most of the turn and peaks at highlightColor near 0.9, so one
     * short bright band sweeps round.
     */
    val positions = floatArrayOf(0f, 0.799f, 0.899f, 0.999f)
    var isSetup = false
    val isTransparent = colorStart == 0 && colorEnd == 0

    override fun setAlpha(alpha: Int)
    {
    }

    override fun setColorFilter(colorFilter: ColorFilter?)
    {
    }

    init
    {
        initAnimator()
        initRoundedCorners()
    }

    override fun draw(canvas: Canvas)
    {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()
        // Runs once, so a later change in clip size keeps the first shaders and paths.
        if (!isSetup)
        {
            paint.shader = SweepGradient(width * 0.5f, height * 0.5f, colors, positions)
            bgPaint.shader = LinearGradient(0f, 0f, if (bgDirection != 1) width.toFloat() else 0.0f, if (bgDirection != 2) height.toFloat() else 0.0f, colorStart, colorEnd, Shader.TileMode.CLAMP)
            isSetup = true
            initRoundedCorners()
        }
        // Clip and rotation are undone at the end of the draw; the rotation is concatenated to
        // the canvas's own matrix (a view's translation or scroll).
        val saveCount = canvas.save()
        // Above 0.9 the ring comes from the two rounded paths; otherwise it is a square ring of
        // width size at the bounds' edge.
        if (roundness > 0.9f)
        {
            canvas.clipPath(path)
            // When both gradient colours are 0, the inner area is cut out so only the ring is
            // painted.
            if (isTransparent)
            {
                canvas.clipPath(innerPath, Region.Op.DIFFERENCE)
            }
            canvas.concat(matrix)
            canvas.drawPaint(paint)
            if (!isTransparent)
            {
                // Restoring first undoes the rotation and clips, so the inner fill is drawn
                // unrotated over the middle of the spinning gradient.
                canvas.restoreToCount(saveCount)
                canvas.drawPath(innerPath, bgPaint)
            }
        }
        else
        {
            canvas.drawPaint(bgPaint)
            val rect = RectF(size, size, width - size, height - size)
            canvas.clipRect(rect, Region.Op.DIFFERENCE)
            canvas.concat(matrix)
            canvas.drawPaint(paint)
        }
        canvas.restoreToCount(saveCount)
    }

    private fun initRoundedCorners()
    {
        path.reset()
        val outerRect = RectF(margin.toFloat(), margin.toFloat(), width.toFloat() - margin, height.toFloat() - margin)
        path.addRoundRect(outerRect, roundness, roundness, Path.Direction.CW)
        path.close()
        var innerRound = roundness
        //fix potential negative numbers if the roundness is too small compared to the size
        innerRound -= if (roundness - size < 0) 1f else size


        innerPath.reset()
        val innerRect = RectF(margin + size, margin + size, width - size - margin, height - size - margin)
        innerPath.addRoundRect(innerRect, innerRound, innerRound, Path.Direction.CW)
        innerPath.close()
    }

    fun initAnimator()
    {
        animator = ValueAnimator.ofInt(0, 360).apply {
            // defaults to 0
            repeatCount = ValueAnimator.INFINITE
            // defaults to 300ms
            duration = speed.toLong()
            repeatMode = ValueAnimator.RESTART

            interpolator = LinearInterpolator()

            addUpdateListener {
                matrix.reset()
                // Turns about the centre by the animated angle; draw concatenates this matrix onto
                // the canvas.
                matrix.setRotate((it.animatedValue as Int).toFloat(), width * 0.5f, height * 0.5f)
                invalidateSelf()
            }
        }
        animator?.start()
    }

    /**
     * The animation holds still while the drawable is hidden: its view stopped, detached, or given
     * another drawable. It goes on when the drawable is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean
    {
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }

    override fun getOpacity(): Int
    {
        return PixelFormat.TRANSLUCENT
    }
}
