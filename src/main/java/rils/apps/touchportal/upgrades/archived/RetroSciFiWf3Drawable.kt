/*
 * Paints a frame with a cut bottom-right corner and a gap in its top edge. A thick bar fills that
 * gap, and a tab sits on the left edge; inner guide lines and a corner dot are optional. Every
 * position is a fraction of the current bounds or a dp width that ToolUtil converts on each draw.
 * The lines go down first with linePaint, and the filled shapes are drawn over them with
 * elementPaint.
 */
package rils.apps.touchportal.upgrades.archived

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import rils.apps.touchportal.DrawableUtil.addLine
import rils.apps.touchportal.DrawableUtil.addShape
import rils.apps.touchportal.DrawableUtil.getDisc
import rils.apps.touchportal.ToolUtil

class RetroSciFiWf3Drawable(val context: Context,
                            lineColor: Int,
                            elementColor: Int,
                            val backgroundColor: Int,
                            val backgroundType: String,
                            val showLines: Boolean,
                            val showDot: Boolean) : Drawable() {
    val linePaint = Paint()
    val elementPaint = Paint()
    val bgPaint = Paint()

    init {
        linePaint.color = lineColor
        elementPaint.color = elementColor
        bgPaint.color = backgroundColor
    }

    override fun draw(canvas: Canvas) {

        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        val thickness = ToolUtil.dpToPixels(context, 5f).toFloat()
        val thinness = ToolUtil.dpToPixels(context, 2f).toFloat()
        val deltaThickness = (thickness - thinness) * 0.5f
        val margin = ToolUtil.dpToPixels(context, 7f).toFloat()
        // With a height of 200, height1 is 80 and sets both offsets of the corner cut; height2 is
        // 40 and ends the inner left line and the tab.
        val height1 = height * 0.4f
        val height2 = height * 0.2f

        val linePath = Path()
        addLine(linePath, thinness, margin, deltaThickness, margin, height, 1, 0)
        // The top edge stops at 55% of the width and starts again at 85%. The bar added below
        // fills the space between them.
        addLine(linePath, thinness, margin, deltaThickness, width * 0.55f, deltaThickness, 0, 1)
        addLine(linePath, thinness, width * 0.85f, deltaThickness, width, deltaThickness, 0, 1)
        val y0 = height - height1
        addLine(linePath, thinness, width, deltaThickness, width, y0, -1, 0)
        val x0 = width - height1
        // The cut runs from (x0, height) to (width, y0), and both of its offsets equal height1, so
        // it lies at 45 degrees. For 400x200 it goes from (320, 200) to (400, 120).
        addLine(linePath, thinness, x0, height, width, y0, -1, -1)
        addLine(linePath, thinness, margin, height, x0, height, 0, -1)
        if (showLines) {
            // The inner top line is 30% of the width long, measured from margin, so it matches the
            // length of the top bar.
            addLine(linePath, thinness, margin + 2 * thickness, 2 * thickness, margin + (width * 0.85f) - (width * 0.55f), 2 * thickness, 0, 1)
            addLine(linePath, thinness, margin + 2 * thickness, 2 * thickness, margin + 2 * thickness, height2, 1, 0)
            addLine(linePath, thinness, width - 2 * thickness, 2 * thickness, width - 2 * thickness, y0 - thickness, -1, 0)
            // This short inner diagonal moves two thicknesses left and two down, which keeps it
            // parallel to the outer cut.
            addLine(linePath, thinness, width - 2 * thickness, y0 - thickness, width - 4 * thickness, y0 + thickness, -1, -1)
        }
        canvas.drawPath(linePath, linePaint)

        val elementPath = Path()
        // The tab runs from 33% to 80% of the height on the inner side. Its outer side is shorter
        // by margin at each end.
        addShape(elementPath,
                PointF(margin, height * 0.33f),
                PointF(margin, height - height2),
                PointF(0f, (height - height2) - margin),
                PointF(0f, margin + (height * 0.33f)))
        // The bar is thickness tall and covers exactly the gap left in the top edge, from 55% to
        // 85% of the width.
        addShape(elementPath,
                PointF(width * 0.55f, 0f),
                PointF(width * 0.85f, 0f),
                PointF(width * 0.85f, thickness),
                PointF(width * 0.55f, thickness))
        if (showDot) {
            // The radius is height1 / 4, or 0.1 of the height, and the disc touches the bottom and
            // right edges. For 400x200 its centre is (380, 180), which is about 28 px from the
            // cut's centreline. With radius 20, the disc stays inside the corner that the cut
            // removes, clear of the diagonal.
            val radius = height1 / 4.0f
            val x = width - radius
            val y = height - radius
            getDisc(elementPath, x, y, radius)
        }
        canvas.drawPath(elementPath, elementPaint)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int = PixelFormat.TRANSPARENT

}
