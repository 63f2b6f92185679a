/*
 * Draws a framed panel decoration that scales with its bounds. Each draw call derives sizes from
 * the bounds and fixed dp values. It then collects segments into one path through
 * DrawableUtil.addLine and polygons into a second path through DrawableUtil.addShape. The line
 * path is painted with linePaint before the shape path with elementPaint, so shapes cover lines
 * where they overlap. The showLines and showDot flags only add or drop pieces of that geometry.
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

import rils.apps.touchportal.DrawableUtil
import rils.apps.touchportal.ToolUtil

class RetroSciFiWf4Drawable(val context: Context, lineColor:Int, elementColor:Int, val backgroundColor: Int, val backgroundType:String, val showLines:Boolean, val showDot:Boolean): Drawable() {

    /**
     * These paints keep the default fill style, so each path is filled rather than stroked.
     */
    val linePaint = Paint().also { it.color = lineColor }
    val elementPaint = Paint().also { it.color = elementColor }
    val bgPaint = Paint().also { it.color = backgroundColor }

    override fun draw(canvas: Canvas) {
        // Only the size of bounds is read and coordinates start at 0,0, so bounds that are not at
        // the origin do not shift the drawing.
        val w:Float = bounds.width().toFloat()
        val h:Float = bounds.height().toFloat()

        // s is 30% of the shorter side, so w=200 and h=100 give 30.
        val s = if(w > h) h * 0.3f else w * 0.3f
        val s5dp = ToolUtil.dpToPixels(context, 5f).toFloat()
        val s2dp = ToolUtil.dpToPixels(context, 2f).toFloat()
        // b is half the gap between the 5dp and 2dp sizes. If those convert to 10 and 4 pixels, b
        // is 3, and the outer segments sit at x or y = b instead of on the edge.
        val b = (s5dp - s2dp) * 0.5f
        val s7dp = ToolUtil.dpToPixels(context, 7f).toFloat()
        val s40p = h * 0.4f
        val s35p = h * 0.35f
        val s25p = h * 0.25f
        val w55p = w * 0.55f
        val w85p = w * 0.85f

        val linePath = Path()
        DrawableUtil.addLine(linePath, s2dp, b, s25p + s7dp, b, h - 0.1f * h, 1 , 0)
        DrawableUtil.addLine(linePath, s2dp, b, s25p + s7dp, s25p + b, s7dp, 1 , 1)
        DrawableUtil.addLine(linePath, s2dp, s25p + b, s7dp, w - b, s7dp, 1 , 1)
        DrawableUtil.addLine(linePath, s2dp, w - b, s7dp, w - b, h - s40p, -1 , 0)
        DrawableUtil.addLine(linePath, s2dp, w - s40p, h - b, w - b, h - s40p, -1, -1)
        DrawableUtil.addLine(linePath, s2dp, s, h - b, w - s40p, h - b, 0, -1)
        if(showLines) {
            val s25pd2 = s25p / 2f
            val s5dp2 = 2 * s5dp
            DrawableUtil.addLine(linePath, s2dp, s25p + b + s5dp2, s7dp + s5dp2, s25p + b + w85p - w55p, s7dp + s5dp2, 0, 1)
            DrawableUtil.addLine(linePath, s2dp, s25p + b + s5dp2, s7dp + s5dp2, s25p + b + s5dp2 - s25pd2, s7dp + s5dp2 + s25pd2, 1, 1)
            DrawableUtil.addLine(linePath, s2dp, w - s5dp2, s7dp + s5dp2, w - s5dp2, s7dp + s5dp2 + s25pd2, -1, 0)
            DrawableUtil.addLine(linePath, s2dp, w - s5dp2, s7dp + s5dp2, w - s5dp2 - s25pd2, s7dp + s5dp2, 0, 1)
            DrawableUtil.addLine(linePath, s2dp, w - s5dp2 - s40p, h - s5dp2, w - s5dp2 - s40p - 0.75f * s, h - s5dp2, 0, 1)
            DrawableUtil.addLine(linePath, s2dp, w - s5dp2 - s40p, h - s5dp2, w - s5dp2 - s40p + s25pd2, h - s5dp2 - s25pd2, 1, 1)
            // This diagonal and the disc below are never drawn together, because showDot picks one
            // of them.
            if(!showDot) {
                DrawableUtil.addLine(linePath, s2dp, w - b, h - s40p + s5dp2, w - b - 0.7f * s40p, h - s40p + s5dp2 + 0.7f * s40p, 1, 1)
            }
        }
        canvas.drawPath(linePath, linePaint)

        val shapePath = Path()
        DrawableUtil.addShape(shapePath, PointF(0f,h - 0.1f * h), PointF(s5dp, h - 0.1f * h), PointF(s5dp, h - s5dp), PointF(s, h - s5dp), PointF(s, h), PointF(0f,h))
        DrawableUtil.addShape(shapePath, PointF(s35p, s7dp), PointF(s35p + s7dp, 0f), PointF(w55p - s7dp, 0f), PointF(w55p, s7dp))
        if(showDot) {
            // All three arguments come from s40p/4. With h=100 that is 10, so the values sit 10
            // from the right and bottom edges.
            DrawableUtil.getDisc(shapePath, w - s40p/4f, h - s40p/4f, s40p/4f)
        }
        canvas.drawPath(shapePath, elementPaint)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java", ReplaceWith("PixelFormat.TRANSPARENT", "android.graphics.PixelFormat"))
    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }
}
