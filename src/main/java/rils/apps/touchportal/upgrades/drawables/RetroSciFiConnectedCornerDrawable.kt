/*
 * Fills a curved band shaped like a bracket corner: its outer corner is rounded and its thickness
 * along two edges is a fraction of the bounds set by the column and row counts. isTop and isLeft
 * choose one of four mirrored outlines, built fresh on each draw.
 */
package rils.apps.touchportal.upgrades.drawables

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class RetroSciFiConnectedCornerDrawable(
    val color: Int,
    val margin: Int,
    val isTop: Boolean,
    val isLeft: Boolean,
    val totalColCount: Int,
    val colCount: Int,
    val totalRowCount: Int,
    val rowCount: Int,
) : Drawable() {

    val paint = Paint().apply {
        color = this@RetroSciFiConnectedCornerDrawable.color
    }

    override fun draw(canvas: Canvas) {
        val w = bounds.width()
        val h = bounds.height()

        // Float division: with totalColCount 4, colCount 1 and width 200, col is 50 and mw is 150;
        // a zero total gives infinity or NaN instead of an exception.
        val col = colCount.toFloat() / totalColCount.toFloat() * w.toFloat()
        val row = rowCount.toFloat() / totalRowCount.toFloat() * h.toFloat()

        val mw = w.toFloat() - col
        val mh = h.toFloat() - row
        val path = Path()
        // Each builder gets the inner curve's end points placed so the band is col thick where it
        // meets the top or bottom edge and row thick where it meets the left or right edge; for
        // isTop and isLeft the rounded outer corner sits at bottom right.
        when {
            isTop && isLeft -> createPathTopLeft(path, w.toFloat(), h.toFloat(), mw, mh)
            isTop -> createPathTopRight(path, w.toFloat(), h.toFloat(), col, mh)
            isLeft -> createPathBottomLeft(path, w.toFloat(), h.toFloat(), mw, row)
            else -> createPathBottomRight(path, w.toFloat(), h.toFloat(), col, row)
        }
        canvas.drawPath(path, paint)
    }

    private fun createPathTopLeft(path: Path, w: Float, h: Float, col: Float, row: Float) {
        path.moveTo(0f, h)
        path.lineTo(w * 0.5f, h)
        path.quadTo(w, h, w, 0f)
        path.lineTo(col, 0f)
        path.quadTo(col, row, 0f, row)
        path.close()
    }

    private fun createPathTopRight(path: Path, w: Float, h: Float, col: Float, row: Float) {
        path.moveTo(w, h)
        path.lineTo(w * 0.5f, h)
        path.quadTo(0f, h, 0f, 0f)
        path.lineTo(col, 0f)
        path.quadTo(col, row, w, row)
        path.close()
    }

    private fun createPathBottomRight(path: Path, w: Float, h: Float, col: Float, row: Float) {
        path.moveTo(w, 0f)
        path.lineTo(w * 0.5f, 0f)
        path.quadTo(0f, 0f, 0f, h)
        path.lineTo(col, h)
        path.quadTo(col, row, w, row)
        path.close()
    }

    private fun createPathBottomLeft(path: Path, w: Float, h: Float, col: Float, row: Float) {
        path.moveTo(0f, 0f)
        path.lineTo(w * 0.5f, 0f)
        path.quadTo(w, 0f, w, h)
        path.lineTo(col, h)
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
