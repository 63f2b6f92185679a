/*
 * Builds closed outline contours onto an Android Path passed in by the caller: slanted strips,
 * plain or rounded rectangles, polygons, L-shaped corner brackets and circles. Each method only
 * appends to the given Path, so several shapes can be stacked into one Path and then filled or
 * stroked together. Nothing is kept between calls.
 */
package rils.apps.touchportal

import android.graphics.Path
import android.graphics.PointF

object DrawableUtil {
    /**
     * Adds a four-sided strip made of the segment from (x, y) to (x2, y2) and the same segment
     * moved by (shiftX·size, shiftY·size). For example, with size 3, shiftX 1 and shiftY 0, a
     * vertical segment becomes a band 3 pixels wide to its right.
     */
    fun addLine(path: Path, size: Float, x: Float, y: Float, x2: Float, y2: Float, shiftX: Int, shiftY: Int) {
        val xShift = shiftX * size
        val yShift = shiftY * size
        path.moveTo(x, y)
        path.lineTo(x2, y2)
        path.lineTo(x2 + xShift, y2 + yShift)
        path.lineTo(x + xShift, y + yShift)
        path.close()
    }

    /**
     * Zero roundness gives a sharp rectangle. Otherwise each corner is cut back by roundness along
     * both edges and bridged by a quadratic curve whose control point is the corner itself.
     */
    fun addBlock(path: Path, startX: Float, startY: Float, width: Float, height: Float, roundness: Float) {
        if (roundness == 0f) {
            path.moveTo(startX, startY)
            path.lineTo(startX, startY + height)
            path.lineTo(startX + width, startY + height)
            path.lineTo(startX + width, startY)
            path.close()
        } else {
            path.moveTo(startX, startY + height - roundness)
            path.lineTo(startX, startY + roundness)
            path.quadTo(startX, startY, startX + roundness, startY)
            path.lineTo(startX + width - roundness, startY)
            path.quadTo(startX + width, startY, startX + width, startY + roundness)
            path.lineTo(startX + width, startY + height - roundness)
            path.quadTo(startX + width, startY + height, startX + width - roundness, startY + height)
            path.lineTo(startX + roundness, startY + height)
            path.quadTo(startX, startY + height, startX, startY + height - roundness)
            path.close()
        }
    }

    /**
     * Joins the points in order into a closed polygon. With two or fewer points nothing is added.
     */
    fun addShape(path: Path, vararg points: PointF) {
        if (points.size > 2) {
            path.moveTo(points[0].x, points[0].y)
            for (i in 1 until points.size) {
                path.lineTo(points[i].x, points[i].y)
            }
            path.close()
        }
    }

    /**
     * Adds an L bracket at the origin, with arms of length length and thickness size. The outer
     * corner is rounded by roundness, and the inner corner curves toward (size, size). The other
     * three corner methods mirror this shape, taking x as the right edge and y as the bottom edge.
     */
    fun addTopLeftCornerElement(path: Path, size: Float, length: Float, roundness: Float, x: Float, y: Float) {
        path.moveTo(length, 0.0f)
        path.lineTo(roundness, 0.0f)
        path.quadTo(0.0f, 0.0f, 0.0f, roundness)
        path.lineTo(0.0f, length)
        path.lineTo(size, length)
        path.lineTo(size, roundness)
        path.quadTo(size, size, roundness, size)
        path.lineTo(length, size)
        path.close()
    }

    fun addTopRightCornerElement(path: Path, size: Float, length: Float, roundness: Float, x: Float, y: Float) {
        path.moveTo(x - length, 0.0f)
        path.lineTo(x - roundness, 0.0f)
        path.quadTo(x, 0.0f, x, roundness)
        path.lineTo(x, length)
        path.lineTo(x - size, length)
        path.lineTo(x - size, roundness)
        path.quadTo(x - size, size, x - roundness, size)
        path.lineTo(x - length, size)
        path.close()
    }

    fun addBottomRightCornerElement(path: Path, size: Float, length: Float, roundness: Float, x: Float, y: Float) {
        path.moveTo(x - length, y)
        path.lineTo(x - roundness, y)
        path.quadTo(x, y, x, y - roundness)
        path.lineTo(x, y - length)
        path.lineTo(x - size, y - length)
        path.lineTo(x - size, y - roundness)
        path.quadTo(x - size, y - size, x - roundness, y - size)
        path.lineTo(x - length, y - size)
        path.close()
    }

    fun addBottomLeftCornerElement(path: Path, size: Float, length: Float, roundness: Float, x: Float, y: Float) {
        path.moveTo(length, y)
        path.lineTo(roundness, y)
        path.quadTo(0.0f, y, 0.0f, y - roundness)
        path.lineTo(0.0f, y - length)
        path.lineTo(size, y - length)
        path.lineTo(size, y - roundness)
        path.quadTo(size, y - size, roundness, y - size)
        path.lineTo(length, y - size)
        path.close()
    }

    fun getDisc(path: Path, x: Float, y: Float, radius: Float) {
        path.moveTo(x - radius, y)
        // Adds a full circle centred on (x, y), wound counter-clockwise, which matters when
        // overlapping contours are filled.
        path.addCircle(x, y, radius, Path.Direction.CCW)
        path.close()
    }

}
