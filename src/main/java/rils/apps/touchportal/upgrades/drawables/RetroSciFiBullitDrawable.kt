/*
 * Fills a bullet shape in the paint color: a flat back and a rounded tip pointing toward
 * direction, rebuilt as a fresh path on every draw. draw picks one of four builders that mirror
 * each other along x or y. With isOpen set, a builder adds two closed subpaths instead: the
 * rounded body and a thin bar at the flat end, split by a gap.
 */
package rils.apps.touchportal.upgrades.drawables

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class RetroSciFiBullitDrawable(
    val color: Int,
    val direction: String,
    val isOpen: Boolean
) : Drawable() {

    val paint = Paint().apply {
        color = this@RetroSciFiBullitDrawable.color
    }

    override fun draw(canvas: Canvas) {

        val w = bounds.width()
        val h = bounds.height()

        // Shapes span 0 to width and height from the canvas origin, not from bounds.left and
        // bounds.top. Any direction other than these four strings leaves the path empty, so
        // nothing is drawn.
        val path = Path()
        when (direction) {
            "Left" -> addPathLeftBullet(path, w.toFloat(), h.toFloat())
            "Right" -> addPathRightBullet(path, w.toFloat(), h.toFloat())
            "Down" -> addPathDownBullet(path, w.toFloat(), h.toFloat())
            "Up" -> addPathUpBullet(path, w.toFloat(), h.toFloat())
        }
        canvas.drawPath(path, paint)
    }

    private fun addPathDownBullet(path: Path, w: Float, h: Float) {
        // Straight sides end at 60% of the height; two quadratic curves with the bottom corners as
        // control points meet at the bottom center to round the tip.
        val mh = h - h * .4f
        if (isOpen) {
            // For h = 100: bar from y 0 to 12, gap to 20, body from 20 down to the tip.
            val mh2 = h * .12f
            val mh3 = h * .2f
            path.moveTo(0f, mh3)
            path.lineTo(0f, mh)
            path.quadTo(0f, h, w * .5f, h)
            path.quadTo(w, h, w, mh)
            path.lineTo(w, mh3)
            path.close()
            path.moveTo(0f, mh2)
            path.lineTo(w, mh2)
            path.lineTo(w, 0f)
            path.lineTo(0f, 0f)
            path.close()
        } else {
            path.moveTo(0f, 0f)
            path.lineTo(0f, mh)
            path.quadTo(0f, h, w * 0.5f, h)
            path.quadTo(w, h, w, mh)
            path.lineTo(w, 0f)
            path.close()
        }
    }

    private fun addPathUpBullet(path: Path, w: Float, h: Float) {
        // Mirror of the down bullet: curves start at 40% of the height; when open the body stops
        // at 80% and the bar covers 88% to the bottom.
        val mh = h * .4f
        if (isOpen) {
            val mh2 = h - h * .12f
            val mh3 = h - h * .2f
            path.moveTo(0f, mh3)
            path.lineTo(0f, mh)
            path.quadTo(0f, 0f, w * 0.5f, 0f)
            path.quadTo(w, 0f, w, mh)
            path.lineTo(w, mh3)
            path.close()
            path.moveTo(0f, mh2)
            path.lineTo(w, mh2)
            path.lineTo(w, h)
            path.lineTo(0f, h)
            path.close()
        } else {
            path.moveTo(0f, h)
            path.lineTo(0f, mh)
            path.quadTo(0f, 0f, w * 0.5f, 0f)
            path.quadTo(w, 0f, w, mh)
            path.lineTo(w, h)
            path.close()
        }
    }

    private fun addPathLeftBullet(path: Path, w: Float, h: Float) {
        // Mirror of the right bullet: the tip curves from 40% of the width to the left edge; when
        // open the body ends at 80% and the bar spans 88% to the right edge.
        val mw = w * .4f
        if (isOpen) {
            val mw2 = w - w * 0.12f
            val mw3 = w - w * 0.2f
            path.moveTo(mw3, 0f)
            path.lineTo(mw, 0f)
            path.quadTo(0f, 0f, 0f, h * .5f)
            path.quadTo(0f, h, mw, h)
            path.lineTo(mw3, h)
            path.close()
            path.moveTo(mw2, 0f)
            path.lineTo(mw2, h)
            path.lineTo(w, h)
            path.lineTo(w, 0f)
            path.close()
        } else {
            path.moveTo(w, 0f)
            path.lineTo(mw, 0f)
            path.quadTo(0f, 0f, 0f, h * .5f)
            path.quadTo(0f, h, mw, h)
            path.lineTo(w, h)
            path.close()
        }
    }

    private fun addPathRightBullet(path: Path, width: Float, height: Float) {
        // The tip curves from 60% of the width to the right edge; when open the bar spans 0 to 12%
        // and the body starts at 20%.
        val mw = width - width * .4f
        if (isOpen) {
            val mw2 = width * 0.12f
            val mw3 = width * 0.2f
            path.moveTo(mw3, 0f)
            path.lineTo(mw, 0f)
            path.quadTo(width, 0f, width, height * .5f)
            path.quadTo(width, height, mw, height)
            path.lineTo(mw3, height)
            path.close()
            path.moveTo(mw2, 0f)
            path.lineTo(mw2, height)
            path.lineTo(0f, height)
            path.lineTo(0f, 0f)
            path.close()
        } else {
            path.moveTo(0f, 0f)
            path.lineTo(mw, 0f)
            path.quadTo(width, 0f, width, height * .5f)
            path.quadTo(width, height, mw, height)
            path.lineTo(0f, height)
            path.close()
        }
    }

    /**
     * Traces a band from the bottom-left corner through a rounded bottom-right corner up to the
     * top edge, back to col, then curving through (col, row) to the left edge.
     */
    private fun createPathTopLeft(path: Path, w: Float, h: Float, col: Float, row: Float) {
        path.moveTo(0f, h)
        path.lineTo(w * 0.5f, h)
        path.quadTo(w, h, w, 0f)
        path.lineTo(col, 0f)
        path.quadTo(col, row, 0f, row)
        path.close()
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
