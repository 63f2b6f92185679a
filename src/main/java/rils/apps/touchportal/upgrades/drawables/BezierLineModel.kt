package rils.apps.touchportal.upgrades.drawables

import android.graphics.PointF

data class BezierLineModel(val points: ArrayList<PointF>, val controlPoints1: ArrayList<PointF>, val controlPoints2: ArrayList<PointF>, val movements: ArrayList<PointF>, val swaps: ArrayList<Boolean>)
{
    var startingPoints = ArrayList<PointF>()

    init
    {
        for (point in points)
        {
            // Copies, not references, so every update is measured from the original positions
            // rather than compounding.
            startingPoints.add(PointF(point.x, point.y))
        }
    }

    /**
     * Needs movements and swaps as long as points, and both control lists one shorter. Start 50,
     * movement (10, 20), value 25 gives 50 + 10 - 5 = 55.
     */
    fun updateLine(value: Int)
    {
        //update the line height by percent sent in value
        var v = value
        //update the first point
        points.first().y = (startingPoints.first().y + movements.first().x - movements.first().y * v * 0.01f)
        //update the rest of the points
        for (i in 1 until points.size)
        {
            //change the direction of the line
            if (swaps[i])
            {
                // swaps[i] decides whether point i itself takes the flipped value or passes it on
                // to the next point.
                v = 100 - v
            }
            //move the control points
            controlPoints1[i-1].y = points[i-1].y
            points[i].y = (startingPoints[i].y + movements[i].x - movements[i].y * v * 0.01f)
            controlPoints2[i-1].y = points[i].y
            //change the direction of the line
            if (!swaps[i])
            {
                v = 100 - v
            }
        }
    }

    /**
     * Ignores movements.x and negates the offset: start 50, movement y 20, value 25 gives 45.
     */
    fun updateLine2(value: Int)
    {
        //update the line height by percent sent in value
        var v = value
        //update the first point
        points.first().y = (startingPoints.first().y - movements.first().y * v * 0.01f)
        //update the rest of the points
        for (i in 1 until points.size)
        {
            //change the direction of the line
            if (!swaps[i])
            {
                v = 100 - v
            }
            //move the control points
            controlPoints1[i-1].y = points[i-1].y
            points[i].y = (startingPoints[i].y + movements[i].y * -v * 0.01f)
            controlPoints2[i-1].y = points[i].y
        }
    }
}
