/*
 * Draws a second framed panel variant. Each draw call derives sizes from the bounds and fixed dp
 * values, adds segments to one path through DrawableUtil.addLine and adds polygons to another
 * through DrawableUtil.addShape. The line path is filled with linePaint before the shape path with
 * elementPaint, so shapes sit on top. There are no option flags, so the geometry depends only on
 * the bounds size and the dp conversions.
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

class RetroSciFiWf5Drawable(val context: Context, lineColor:Int, elementColor:Int, val backgroundColor: Int, val backgroundType:String): Drawable() {

    val linePaint = Paint().also { it.color = lineColor }
    val elementPaint = Paint().also { it.color = elementColor }
    val bgPaint = Paint().also { it.color = backgroundColor }

    override fun draw(canvas: Canvas) {
        val w:Float = bounds.width().toFloat()
        val h:Float = bounds.height().toFloat()

        // s here is 30% of the width alone, so w=200 gives 60 whatever the height.
        val s = w * 0.3f
        val s5dp = ToolUtil.dpToPixels(context, 5f).toFloat()
        val s2dp = ToolUtil.dpToPixels(context, 2f).toFloat()
        val b = (s5dp - s2dp) * 0.5f
        val s7dp = ToolUtil.dpToPixels(context, 7f).toFloat()
        val s10p = h * 0.1f
        val w35p = w * 0.35f
        // w15p is also used as a y offset below, so the top-left corner pieces grow with width,
        // not height; w=200 makes it 30.
        val w15p = w * 0.15f
        val w10p = w * 0.1f
        val h85p = h *0.85f
        val h45p = h * 0.45f

        val linePath = Path()
        DrawableUtil.addLine(linePath, s2dp, w - s7dp, 0f, w - s7dp, h, -1, 0)
        DrawableUtil.addLine(linePath, s2dp, w - s7dp, h, s, h, 0, -1)
        DrawableUtil.addLine(linePath, s2dp, w35p, 0f , w - s7dp, 0f, 0, 1)
        DrawableUtil.addLine(linePath, s2dp, w35p,0f , w35p - w15p, w15p, 1, 1)
        DrawableUtil.addLine(linePath, s2dp, w35p - w15p, w15p, w15p, w15p, 0, 1)
        // The left segment starts at y = 2*w15p - b + s5dp, the same y where the third shape's
        // left arm ends. It stops at h - w15p - s10p, where the second shape's left arm begins.
        DrawableUtil.addLine(linePath, s2dp, b, w15p - b + s5dp + w15p, b, h - w15p - s10p, 1 , 0)
        canvas.drawPath(linePath, linePaint)

        val shapePath = Path()
        DrawableUtil.addShape(shapePath, PointF(w - s7dp,h45p), PointF(w, h45p + s7dp), PointF(w, h85p - s7dp), PointF(w - s7dp, h85p))
        DrawableUtil.addShape(shapePath, PointF(s,h), PointF(w15p, h), PointF(b, h - w15p), PointF(b, h - w15p - s10p), PointF(b + s7dp, h - w15p - s10p + s7dp), PointF(b + s7dp, h - w15p), PointF(w15p, h - s7dp), PointF(s - s7dp, h - s7dp) )
        DrawableUtil.addShape(shapePath, PointF(w15p, w15p - b), PointF(w15p, w15p - b + s5dp), PointF(w10p, w15p - b + s5dp), PointF(s5dp, w15p - b + s5dp + w10p), PointF(s5dp, w15p - b + s5dp + w15p), PointF(0f, w15p - b + s5dp + w15p), PointF(0f, w15p - b + s5dp + w10p), PointF(w10p, w15p - b))
        canvas.drawPath(shapePath, elementPaint)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java", ReplaceWith("PixelFormat.TRANSPARENT", "android.graphics.PixelFormat"))
    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }
}
