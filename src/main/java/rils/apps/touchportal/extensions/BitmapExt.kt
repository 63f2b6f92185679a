/*
 * Scales a bitmap to a target height or width, deriving the other side from the aspect ratio, with
 * filtering off.
 */
package rils.apps.touchportal.extensions

import android.graphics.Bitmap

fun Bitmap.resizeByHeight(height: Int): Bitmap
{
    val ratio = this.height.toFloat() / width.toFloat()
    // Example: a 200x100 bitmap resized to height 50 gives a ratio of 0.5 and a width of 100.
    val scaledWidth = Math.round(height / ratio)
    return Bitmap.createScaledBitmap(this, scaledWidth, height, false)
}

fun Bitmap.resizeByWidth(width: Int): Bitmap
{
    val ratio = this.width.toFloat() / this.height.toFloat()
    val scaledHeight = Math.round(width / ratio)
    return Bitmap.createScaledBitmap(this, width, scaledHeight, false)
}
