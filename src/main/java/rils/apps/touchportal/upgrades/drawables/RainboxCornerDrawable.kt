/*
 * Draws four L-shaped corner marks along the edge of the drawable, all in one color that sweeps
 * through the rainbow and back. The marks come from clipping: the outer rounded rectangle is kept,
 * the inner shape and a vertical and a horizontal middle strip are removed, and what is left is
 * filled. The clip paths are built in the constructor for a 100 by 100 size and rebuilt on any
 * draw whose clip bounds differ from the previous ones. The animator starts at construction and
 * sets the paint color on each frame before asking for a redraw.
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
import android.graphics.Region
import android.graphics.drawable.Drawable
import kotlin.math.max

class RainboxCornerDrawable(
    val size : Float,
    val roundness : Float,
    val margin : Int
) : Drawable() {

    var isSetup = false

    var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The size the constructor builds the paths for; the first draw at any other size rebuilds
     * them.
     */
    var width = 100
    var height = 100

    var path: Path = Path()
    var innerPath: Path = Path()

    var verticalBlockPath = Path()
    var horizontalBlockpath = Path()
    private var animator: ValueAnimator? = null

    override fun draw(canvas: Canvas) {
        // Compared before width and height are overwritten, so it reflects a change since the
        // previous draw.
        val resized = width != canvas.clipBounds.width() || height != canvas.clipBounds.height()
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()

        // The paths follow a change of size, e.g. a rotation.
        if (!isSetup || resized) {
            initRoundedCorners()
            isSetup = true
        }

        // Keeps the outer shape, removes the inner shape and both middle strips, which leaves four
        // L-shaped corners. The clips are undone at the end of the draw.
        val saveCount = canvas.save()
        // Above 0.9 the rounded innerPath cuts out the middle; otherwise a plain rectangle with
        // the same inset does.
        if (roundness > 0.9f) {
            canvas.clipPath(path)
            canvas.clipPath(innerPath, Region.Op.DIFFERENCE)
            canvas.clipPath(verticalBlockPath, Region.Op.DIFFERENCE)
            canvas.clipPath(horizontalBlockpath, Region.Op.DIFFERENCE)
            // drawPaint fills the whole remaining clip, which by now is only the four corners.
            canvas.drawPaint(paint)
        } else {
            // Square border: the margin and everything inset by size from it are removed.
            canvas.clipPath(path)
            canvas.clipRect(RectF(size + margin, size + margin, width - size - margin, height - size - margin), Region.Op.DIFFERENCE)
            canvas.clipPath(verticalBlockPath, Region.Op.DIFFERENCE)
            canvas.clipPath(horizontalBlockpath, Region.Op.DIFFERENCE)
            canvas.drawPaint(paint)
        }
        canvas.restoreToCount(saveCount)
    }

    private fun initRoundedCorners() {
        path.reset()
        path.addRoundRect(RectF(margin.toFloat(), margin.toFloat(), width.toFloat() - margin, height.toFloat() - margin), roundness, roundness, Path.Direction.CW)
        path.close()

        // roundness 20 with size 8 gives an inner radius of 12.
        val innerRadius = if (roundness - size < 0) 1f else size
        val innerRound = roundness - innerRadius

        innerPath.reset()
        innerPath.addRoundRect(RectF(size + margin, size + margin, width - size - margin, height - size - margin), innerRound, innerRound, Path.Direction.CW)
        innerPath.close()

        // The arms end size + blockWidth in from the margin. For width 200, margin 4, size 10 and
        // roundness 0, blockWidth is 8 and the vertical strip runs from x 22 to 178, so each top
        // and bottom arm is 18 long.
        val blockWidth = if (roundness < 0.9f) size * 0.8f else max(roundness, size * 0.8f)
        verticalBlockPath.reset()
        // Each strip spans the full height or width, so it cuts through both opposite sides of the
        // frame at once.
        verticalBlockPath.addRect(margin + size + blockWidth, 0f, width - size - margin - blockWidth , height.toFloat(), Path.Direction.CW)
        verticalBlockPath.close()
        horizontalBlockpath.reset()
        horizontalBlockpath.addRect(0f, margin + size + blockWidth , width.toFloat(), height - size - margin - blockWidth, Path.Direction.CW)
        horizontalBlockpath.close()
    }

    /**
     * The animation holds still while the drawable is hidden: its view stopped, detached, or given
     * another drawable. It goes on when the drawable is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // animator is assigned in the constructor, so after construction these calls reach it.
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        // Translucent because everything outside the four corners is left unpainted.
        return PixelFormat.TRANSLUCENT
    }

    init {
        // Placed after all property declarations because initializers run in textual order; paint,
        // the paths and animator must exist before these calls.
        initAnimator()
        initRoundedCorners()
    }

    fun initAnimator() {
        val va  = ValueAnimator()
        animator = va
        // ArgbEvaluator blends between neighboring colors. No interpolator is set, so the
        // animator's default easing applies over each 4000 ms pass, and REVERSE plays the colors
        // back from the last red to the first before repeating.
        va.setIntValues(
            Color.rgb(255, 0, 0),
            Color.rgb(255, 255 , 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )
        va.setEvaluator(ArgbEvaluator())
        va.addUpdateListener { valueAnimator ->
            paint.color = valueAnimator.animatedValue as Int
            invalidateSelf()
        }
        va.duration = 4000
        va.repeatCount = ValueAnimator.INFINITE
        va.repeatMode = ValueAnimator.REVERSE
        va.start()
    }
}
