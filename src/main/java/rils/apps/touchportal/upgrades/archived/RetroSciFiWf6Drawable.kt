/*
 * Draws a third framed panel variant. Each draw call derives sizes from the bounds and fixed dp
 * values, builds an outline of segments with DrawableUtil.addLine and builds two corner polygons
 * with DrawableUtil.addShape. The line path is filled with linePaint, then the shape path with
 * elementPaint. showLines only adds extra segments near the bottom-left and top-right corners.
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

class RetroSciFiWf6Drawable(val context: Context, lineColor:Int, elementColor:Int, val backgroundColor: Int, val backgroundType:String, val showLines: Boolean): Drawable() {

    val linePaint = Paint().also { it.color = lineColor }
    val elementPaint = Paint().also { it.color = elementColor }
    val bgPaint = Paint().also { it.color = backgroundColor }

    override fun draw(canvas: Canvas) {
        val w:Float = bounds.width().toFloat()
        val h:Float = bounds.height().toFloat()

        val s = w * 0.3f
        val s5dp = ToolUtil.dpToPixels(context, 5f)
        val s2dp = ToolUtil.dpToPixels(context, 2f).toFloat()
        val s7dp = ToolUtil.dpToPixels(context, 7f).toFloat()
        val s3dp = ToolUtil.dpToPixels(context, 3f).toFloat()
        // h25p is a height fraction but also sets x positions as w - h25p, so the top-right notch
        // moves with height: w=300 and h=200 put it at x=250.
        val h25p = h * 0.25f
        val w35p = w * 0.35f
        val w125p = w * 0.125f

        val linePath = Path()
        DrawableUtil.addLine(linePath, s2dp, s7dp,s7dp ,w - h25p ,s7dp, 0, 1)
        DrawableUtil.addLine(linePath, s2dp, w - h25p ,s7dp ,w - h25p ,s7dp + h25p, 1, 0)
        // This diagonal's horizontal and vertical spans both equal h25p, so it always runs at 45
        // degrees whatever the bounds.
        DrawableUtil.addLine(linePath, s2dp,w - h25p ,s7dp + h25p, w, s7dp + h25p + h25p, 1, -1)
        DrawableUtil.addLine(linePath, s2dp, w, s7dp + h25p + h25p, w, h * 0.9f, -1, 0)
        DrawableUtil.addLine(linePath, s2dp, w * 0.25f, h, w - w35p, h, 0 , -1)
        DrawableUtil.addLine(linePath, s2dp, w * 0.25f, h, s7dp,h - w * 0.25f, 1, -1)
        DrawableUtil.addLine(linePath, s2dp, s7dp, h - w * 0.25f, s7dp, s7dp, 1, 0)


        if(showLines) {
            DrawableUtil.addLine(linePath, s2dp, 0f, h - w * 0.3f, 0f, h - w * 0.25f + s7dp, 1, 0)
            DrawableUtil.addLine(linePath, s2dp, 0f, h - w * 0.25f + s7dp, w * 0.25f - 2 * s7dp, h, 1, -1)

            DrawableUtil.addLine(linePath, s2dp, w - h25p -w125p, s3dp, w - h25p + s7dp - s3dp, s3dp, 0, 1)
            DrawableUtil.addLine(linePath, s2dp, w - h25p + s7dp - s3dp, s3dp, w - h25p + s7dp - s3dp, s3dp + w125p, 1, 0)
        }
        canvas.drawPath(linePath, linePaint)

        val shapePath = Path()
        DrawableUtil.addShape(shapePath, PointF(0f,0f), PointF(w * 0.25f,0f), PointF((w * 0.25f) + s7dp, s7dp), PointF(s7dp, s7dp), PointF(s7dp , h25p), PointF(0f, h25p - s7dp))
        // This shape begins at (w, h*0.9), the same point where the right-edge segment stops. Its
        // bottom edge ends at w - w35p, where the bottom segment also ends.
        DrawableUtil.addShape(shapePath, PointF(w,h * 0.9f), PointF(w,h), PointF(w - w35p, h), PointF(w - w35p ,h - s7dp), PointF(w - s7dp ,h - s7dp), PointF(w - s7dp ,h * 0.9f))
        canvas.drawPath(shapePath, elementPaint)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    @Deprecated("Deprecated in Java", ReplaceWith("PixelFormat.TRANSPARENT", "android.graphics.PixelFormat"))
    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }
}
