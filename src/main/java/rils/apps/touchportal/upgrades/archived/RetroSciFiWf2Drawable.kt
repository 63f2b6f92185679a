/*
 * Paints a frame whose top-right corner is cut off, along with a tab on the left edge and an
 * L-shaped bracket at the bottom left. The inner guide lines and the corner triangle are optional.
 * Every size comes either from the current bounds or from fixed dp widths that ToolUtil converts
 * on each draw. Lines are stroked with linePaint before the filled shapes are drawn over them with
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
import rils.apps.touchportal.ToolUtil

class RetroSciFiWf2Drawable(val context: Context,
                            lineColor: Int,
                            elementColor: Int,
                            val backgroundColor: Int,
                            val backgroundType: String,
                            val showLines: Boolean,
                            val showTriangle: Boolean) : Drawable() {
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
        // buttonSize is 30% of the shorter side, e.g. bounds of 400x200 give 60.
        val buttonSize = if (width > height) height * 0.3f else width * 0.3f
        val thickness = ToolUtil.dpToPixels(context, 5f).toFloat()
        val thinness = ToolUtil.dpToPixels(context, 2f).toFloat()
        val deltaThickness = (thickness - thinness) * 0.5f
        val margin = ToolUtil.dpToPixels(context, 7f).toFloat()
        // With a height of 200, these give 20, 50 and 66 px. height1 is the gap at the bottom of
        // the left line, height2 sets the size of the corner cut, and height3 places the tab.
        val height1 = height * 0.1f
        val height2 = height * 0.25f
        val height3 = height * 0.33f

        val linePath = Path()
        // The left line stops height1 above the bottom, where the bracket begins, and the bottom
        // line begins where the bracket's foot ends.
        addLine(linePath, thinness, margin, 0f, margin, height - height1, 1, 0)
        addLine(linePath, thinness, margin - deltaThickness + buttonSize, height - deltaThickness, width, height - deltaThickness, 0, -1)
        addLine(linePath, thinness, width, height - deltaThickness, width, height2, -1, 0)
        // The diagonal runs from (width, height2) to (width - height2, 0). It is height2 across
        // and height2 down, so the cut is always at 45 degrees.
        addLine(linePath, thinness, width, height2, width - height2, 0f, -1, 1)
        addLine(linePath, thinness, width - height2, 0f, margin, 0f, 0, 1)
        if (showLines) {
            addLine(linePath, thinness, margin + 2 * thickness, 2 * thickness, buttonSize - thickness, 2 * thickness, 0, 1)
            addLine(linePath, thinness, margin + 2 * thickness, 2 * thickness, margin + 2 * thickness, 2 * thickness + height1, 1, 0)
        }
        canvas.drawPath(linePath, linePaint)

        val elementPath = Path()
        // The tab is margin wide. Its outer side is shorter by margin at each end, so its ends
        // slope, e.g. from 66..134 on the inner side to 73..127 at x = 0.
        addShape(elementPath,
                PointF(margin, height3),
                PointF(margin, height - height3),
                PointF(0f, (height - height3) - margin),
                PointF(0f, height3 + margin))
        // The bracket is thickness wide and rises height1 on the left edge and buttonSize along
        // the bottom, lined up with the two thin lines it joins.
        addShape(elementPath,
                PointF(margin - deltaThickness, height - height1),
                PointF(margin - deltaThickness + thickness, height - height1),
                PointF(margin - deltaThickness + thickness, height - thickness),
                PointF(margin - deltaThickness + buttonSize, height - thickness),
                PointF(margin - deltaThickness + buttonSize, height),
                PointF(margin - deltaThickness, height))
        if (showTriangle) {
            // The right angle sits at (baseX, baseY), two thicknesses in from the bottom-right
            // corner. Both legs are 15% of the width and point left and up.
            val triangleSize = 0.15f * width
            val baseX = width - 2 * thickness
            val baseY = height - 2 * thickness
            addShape(elementPath,
                    PointF(baseX, baseY),
                    PointF(baseX - triangleSize, baseY),
                    PointF(baseX, baseY - triangleSize))
        }
        canvas.drawPath(elementPath, elementPaint)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int = PixelFormat.TRANSPARENT

}
