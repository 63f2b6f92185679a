/*
 * Paints a framed widget background from its current bounds on every draw: thin edge lines, thick
 * corner brackets sized from the shorter side, and an optional inset fill. The three Paints get
 * their colors once at construction, and draw only changes the alpha and shader of bgPaint. The
 * lines are stroked first, then the brackets, then the fill, which is inset inside them. The
 * roundness property chooses between straight six-point brackets and the DrawableUtil rounded
 * corner helpers. backgroundType chooses between no fill, a flat faded fill and a radial gradient.
 */
package rils.apps.touchportal.upgrades.archived

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import rils.apps.touchportal.DrawableUtil.addBlock
import rils.apps.touchportal.DrawableUtil.addBottomLeftCornerElement
import rils.apps.touchportal.DrawableUtil.addBottomRightCornerElement
import rils.apps.touchportal.DrawableUtil.addLine
import rils.apps.touchportal.DrawableUtil.addShape
import rils.apps.touchportal.DrawableUtil.addTopLeftCornerElement
import rils.apps.touchportal.DrawableUtil.addTopRightCornerElement
import rils.apps.touchportal.ToolUtil

class RetroSciFiWf1Drawable(val context: Context,
                            lineColor: Int,
                            elementColor: Int,
                            val backgroundColor: Int,
                            val roundness: Int,
                            val calculatedMargin: Int,
                            val backgroundType: String) : Drawable() {
    /**
     * Each Paint holds one color from init; only bgPaint is changed later, in draw.
     */
    private val linePaint : Paint = Paint()
    private val elementPaint : Paint = Paint()
    private val bgPaint : Paint = Paint()

    init {
        linePaint.color = lineColor
        elementPaint.color = elementColor
        bgPaint.color = backgroundColor
    }

    override fun draw(canvas: Canvas) {

        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // The square that fits inside the margins, e.g. bounds 300x200 with margin 10 give 200 -
        // 20 = 180, so touchBtnLen is 54.
        val size = height.coerceAtMost(width) - 2 * calculatedMargin
        val touchBtnLen = size * 0.3f
        // This local shadows the roundness property and turns its percent of the shorter side into
        // pixels, e.g. 10 on a 200 px side gives 10 * 0.01 * 200 = 20 px. The checks below use
        // this.roundness to read the raw property.
        val roundness = (roundness * (0.01 * height.coerceAtMost(width))).toFloat()
        val lineThicknessThick = ToolUtil.dpToPixels(context, 3f).toFloat()
        val lineThicknessThin = ToolUtil.dpToPixels(context, 1f).toFloat()
        // Half of the difference between the thick and thin widths, e.g. 9 px and 3 px give 3. The
        // thin lines are shifted inward by this amount from the margin edge.
        val deltaThickness = (lineThicknessThick - lineThicknessThin) * 0.5f


        val x0 = deltaThickness + calculatedMargin
        val y1 = height - deltaThickness - calculatedMargin
        val x1 = width - deltaThickness - calculatedMargin
        val y0 = deltaThickness + calculatedMargin
        // hy and wx are where the bottom and right brackets begin, touchBtnLen short of the far
        // margins, e.g. 200 - 10 - 54 = 136 on the height above.
        val hy = height - calculatedMargin - touchBtnLen
        val wx = width - calculatedMargin - touchBtnLen

        val linePath = Path()
        addLine(linePath, lineThicknessThin, x0, touchBtnLen, x0, hy, 1, 0)
        addLine(linePath, lineThicknessThin, touchBtnLen, y1, wx, y1, 0, -1)
        addLine(linePath, lineThicknessThin, x1, touchBtnLen, x1, hy, -1, 0)
        addLine(linePath, lineThicknessThin, touchBtnLen, y0, wx, y0, 0, 1)
        canvas.drawPath(linePath, linePaint)

        val elementPath = Path()

        // Only a raw roundness of exactly 0 gives square brackets; any other value takes the
        // rounded helpers.
        if (this.roundness == 0) {
            // Square corner brackets
            addShape(elementPath,
                    PointF(calculatedMargin + touchBtnLen, calculatedMargin + 0f),
                    PointF(calculatedMargin + 0f, calculatedMargin + 0f),
                    PointF(calculatedMargin + 0f, calculatedMargin + touchBtnLen),
                    PointF(calculatedMargin + lineThicknessThick, calculatedMargin + touchBtnLen),
                    PointF(calculatedMargin + lineThicknessThick, calculatedMargin + lineThicknessThick),
                    PointF(calculatedMargin + touchBtnLen, calculatedMargin + lineThicknessThick))
            // Each square bracket is an L of six points: two arms touchBtnLen long along the
            // margin edges, closed by inner points set lineThicknessThick inward, so the bracket
            // is that thick.
            addShape(elementPath,
                    PointF(wx, calculatedMargin + 0f),
                    PointF(width - calculatedMargin, calculatedMargin + 0f),
                    PointF(width - calculatedMargin, calculatedMargin + touchBtnLen),
                    PointF(width - calculatedMargin - lineThicknessThick, calculatedMargin + touchBtnLen),
                    PointF(width - calculatedMargin - lineThicknessThick, calculatedMargin + lineThicknessThick),
                    PointF(wx, calculatedMargin + lineThicknessThick))
            addShape(elementPath,
                    PointF(calculatedMargin + 0f, hy),
                    PointF(calculatedMargin + 0f, height - calculatedMargin),
                    PointF(calculatedMargin + touchBtnLen, height - calculatedMargin),
                    PointF(calculatedMargin + touchBtnLen, height - calculatedMargin - lineThicknessThick),
                    PointF(calculatedMargin + lineThicknessThick, height - calculatedMargin - lineThicknessThick),
                    PointF(calculatedMargin + lineThicknessThick, hy))
            addShape(elementPath,
                    PointF(wx, height - calculatedMargin),
                    PointF(width - calculatedMargin, height - calculatedMargin),
                    PointF(width - calculatedMargin, hy),
                    PointF(width - calculatedMargin - lineThicknessThick, hy),
                    PointF(width - calculatedMargin - lineThicknessThick, height - calculatedMargin - lineThicknessThick),
                    PointF(wx, height - calculatedMargin - lineThicknessThick))
        } else {
            // Rounded corner brackets
            addTopLeftCornerElement(elementPath, lineThicknessThick, touchBtnLen, roundness, calculatedMargin.toFloat(), calculatedMargin.toFloat())
            // Each rounded helper is anchored at its own outer corner of the margin box, with the
            // same thickness, arm length and pixel radius.
            addTopRightCornerElement(elementPath, lineThicknessThick, touchBtnLen, roundness, width - calculatedMargin, calculatedMargin.toFloat())
            addBottomRightCornerElement(elementPath, lineThicknessThick, touchBtnLen, roundness, width - calculatedMargin, height - calculatedMargin)
            addBottomLeftCornerElement(elementPath, lineThicknessThick, touchBtnLen, roundness, calculatedMargin.toFloat(), height - calculatedMargin)
        }
        canvas.drawPath(elementPath, elementPaint)

        // Any backgroundType other than "None" paints the fill; "Faded Normal" gives a flat color,
        // and every other value gives the gradient.
        if (backgroundType != "None") {
            if (backgroundType == "Faded Normal") {
                // This alpha replaces the alpha of backgroundColor, so the flat fill is always
                // drawn at 50 of 255.
                bgPaint.alpha = 50
            } else {
                bgPaint.alpha = 100
                // The radius is half the longer side, e.g. 150 for 300x200, so the gradient
                // reaches the midpoints of the shorter edges.
                var radius = if (width > height) {
                    width / 2.0f
                } else {
                    height / 2.0f
                }
                // RadialGradient rejects a radius of 0 or less, and empty bounds give 0 here, so
                // 100 stands in as the radius.
                if (radius < 1.0f) {
                    radius = 100.0f
                }
                val cx = width / 2.0f
                val cy = height / 2.0f
                // The color fades from backgroundColor at the centre to color 0, which has zero
                // alpha, at the radius. CLAMP keeps everything beyond the radius at that last
                // color.
                bgPaint.shader = RadialGradient(cx, cy, radius, backgroundColor, 0, Shader.TileMode.CLAMP)
            }

            val drawPath = Path()
            // The block is inset by twice the thick width plus the margin on every side, so width
            // and height each lose four thick widths plus two margins. It receives the raw
            // roundness property, not the pixel value worked out above.
            addBlock(drawPath, lineThicknessThick * 2 + calculatedMargin, lineThicknessThick * 2 + calculatedMargin,
                    (width - lineThicknessThick * 4) - 2 * calculatedMargin,
                    (height - lineThicknessThick * 4) - 2 * calculatedMargin, this.roundness.toFloat())
            canvas.drawPath(drawPath, bgPaint)
        }
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int = PixelFormat.TRANSPARENT

}
