/*
 * Fills four corner brackets of the bounds in one path whose color cycles endlessly through the
 * hues. draw rebuilds the path whenever the bounds size changes and starts the color animation
 * once; each animation frame sets the paint color and calls invalidateSelf, which leads to another
 * draw. setVisible pauses and resumes that animator.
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
import android.graphics.PointF
import android.graphics.drawable.Drawable
import rils.apps.touchportal.DrawableUtil
import rils.apps.touchportal.extensions.isSame
import kotlin.math.min

class RgbCorners(
    val size: Float,
    val roundness: Float,
    val margin: Float,
    val length: Float
) : Drawable() {

    /**
     * Its color is overwritten by each animation update.
     */
    var elementPaint = Paint().apply { color = Color.BLUE }
    val elementPath = Path()

    private var animator: ValueAnimator? = null

    var w = 1f
    var h = 1f

    override fun draw(canvas: Canvas) {
        // w and h start at 1f, so the first draw with real bounds builds the paths and starts the
        // one animation. Later redraws from the animator skip this unless the size changed.
        if (!w.isSame(bounds.width().toFloat()) || !h.isSame(bounds.height().toFloat())) {
            w = bounds.width().toFloat()
            h = bounds.height().toFloat()
            initPaths()
            if (animator == null) initAnimation()
        }
        canvas.drawPath(elementPath, elementPaint)
    }

    private fun initAnimation() {
        val valueAnimator = ValueAnimator()
        animator = valueAnimator
        // Seven stops with red at both ends, so the repeat from last to first shows no jump; over
        // 4000 ms each of the six steps takes about 667 ms.
        valueAnimator.setIntValues(
            Color.rgb(255, 0, 0), Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0), Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255), Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )
        // ArgbEvaluator blends each channel on its own; plain int interpolation of packed colors
        // would pass through unrelated colors.
        valueAnimator.setEvaluator(ArgbEvaluator())
        valueAnimator.addUpdateListener {
            elementPaint.color = it.animatedValue as Int
            invalidateSelf()
        }
        valueAnimator.duration = 4000
        valueAnimator.repeatCount = ValueAnimator.INFINITE
        valueAnimator.start()
    }

    private fun initPaths() {
        // The path is reused, so it is cleared first; otherwise corners of the old size would stay
        // in it.
        elementPath.reset()
        val minSize = min(w, h)
        // size and length are percentages of the shorter side: for 400 by 200 bounds, percent is
        // 2, so length 10 gives arms 20 long and size 3 gives them 6 thick.
        val percent = minSize * 0.01f

        val elementLP = percent * length
        val elementSP = percent * size

        // With no roundness each corner is a six-point L with arms elementLP long along both edges
        // and elementSP thick, mirrored by swapping 0 with w or h.
        if (roundness == 0f) {

            // top left
            DrawableUtil.addShape(elementPath,
                PointF(elementLP, 0f), PointF(0f, 0f), PointF(0f, elementLP),
                PointF(elementSP, elementLP), PointF(elementSP, elementSP), PointF(elementLP, elementSP)
            )

            // top right
            DrawableUtil.addShape(elementPath,
                PointF(w - elementLP, 0F), PointF(w, 0F), PointF(w, elementLP),
                PointF(w - elementSP, elementLP), PointF(w - elementSP, elementSP), PointF(w - elementLP, elementSP)
            )

            // bottom left
            DrawableUtil.addShape(elementPath,
                PointF(0f, h - elementLP), PointF(0f, h), PointF(elementLP, h),
                PointF(elementLP, h - elementSP), PointF(elementSP, h - elementSP), PointF(elementSP, h - elementLP)
            )

            // bottom right
            DrawableUtil.addShape(elementPath,
                PointF(w - elementLP, h), PointF(w, h), PointF(w, h - elementLP),
                PointF(w-elementSP, h - elementLP ), PointF(w-elementSP, h - elementSP), PointF(w-elementLP, h - elementSP)
            )
        } else {
            // Each rounded corner gets its corner point: (0, 0), (w, 0), (w, h) and (0, h).
            DrawableUtil.addTopLeftCornerElement(elementPath, elementSP, elementLP, roundness, 0f, 0f)
            DrawableUtil.addTopRightCornerElement(elementPath, elementSP, elementLP, roundness, w, 0F)
            DrawableUtil.addBottomRightCornerElement(
                elementPath,
                elementSP,
                elementLP,
                roundness,
                w,
                h
            )
            DrawableUtil.addBottomLeftCornerElement(
                elementPath,
                elementSP,
                elementLP,
                roundness,
                0f,
                h
            )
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

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
