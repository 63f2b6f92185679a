/*
 * Draws a gradient background in a rounded rectangle, with waveCount translucent white wave shapes
 * across its lower part, and each wave is reshaped by its own repeating animator. The first draw
 * reads the canvas clip bounds and then builds the waves and their animators, the rounded clip
 * path and the gradient shader. It then sets isSetup so that this work is not repeated. Each
 * animator update passes a value from 0 to 100 to its BezierLineModel and calls invalidateSelf,
 * which leads to another draw that rebuilds every wave path from the model's points. setVisible
 * pauses and resumes the animators along with the framework's visibility change.
 */
package rils.apps.touchportal.upgrades.drawables

import android.animation.IntEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.animation.AccelerateDecelerateInterpolator
import rils.apps.touchportal.extensions.dpToPx
import java.util.Random

class WavesDrawable(
    val waveCount: Int,
    val backgroundColor: Int,
    val backgroundEndColor: Int,
    val backgroundDirection: Int,
) : Drawable() {
    /**
     * White at alpha 25 out of 255, so each wave only lightens what lies beneath it, and where
     * waves overlap they build up brighter bands.
     */
    var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.argb(25, 255, 255, 255)
    }
    var backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Read by the wave builders and by the closing lines in drawWave; draw sets both from the clip
     * bounds before either of them runs.
     */
    var width = 100
    var height = 100

    var path: Path = Path()
    var clipPath: Path = Path()
    /**
     * Set after the setup on the first draw, and nothing in this class clears it, so the waves,
     * clip path and shader keep the size seen on that draw while width and height keep following
     * later draws.
     */
    var isSetup = false
    /**
     * One BezierLineModel per wave, in drawing order; initWave adds each entry together with its
     * animator.
     */
    var waves = ArrayList<BezierLineModel>()
    /**
     * Kept so that setVisible can pause and resume the infinite animators, which could not be
     * reached again without these references.
     */
    private val animators = ArrayList<ValueAnimator>()
    override fun draw(canvas: Canvas) {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()
        if(isSetup) {
        }else{
            // initWave runs after width and height are read, because createSmallWave derives every
            // point from them.
            initWave()
            // The round rect spans the full bounds, with a 10 dp corner radius on both axes.
            clipPath.reset()
            clipPath.addRoundRect(
                0f, 0f, width.toFloat(), height.toFloat(), 10.dpToPx.toFloat(),
                10.dpToPx.toFloat(), Path.Direction.CW
            )
            clipPath.close()
            // 1 = vertical, 2 = horizontal, 3 = diagonal gradient
            when (backgroundDirection) {
                // A backgroundDirection other than 1, 2 or 3 sets no shader, so drawPaint fills
                // with the plain color of backgroundPaint.
                1 -> {
                    backgroundPaint.shader =
                        LinearGradient(0f, 0f, 0f, height.toFloat(), backgroundColor, backgroundEndColor, Shader.TileMode.CLAMP)

                }
                2 -> {
                    backgroundPaint.shader =
                        LinearGradient(0f, 0f, width.toFloat(), 0f, backgroundColor, backgroundEndColor, Shader.TileMode.CLAMP)
                }
                3 -> {
                    backgroundPaint.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), backgroundColor, backgroundEndColor,
                        Shader.TileMode.CLAMP)
                }
            }
            isSetup = true
        }
        // The clip limits drawPaint and the wave paths to the rounded rectangle, until the
        // restore.
        val saveCount = canvas.save()
        canvas.clipPath(clipPath)
        drawWave(canvas)
        canvas.restoreToCount(saveCount)
    }
    /**
     * Fills the clip with the gradient first, then paints each wave over it in list order with the
     * shared translucent paint; one Path object is reset and reused for every wave.
     */
    private fun drawWave(
        canvas: Canvas,
    ) {
        canvas.drawPaint(backgroundPaint)
        waves.forEachIndexed { _, model ->
            path.reset()
            // The curve starts at the model's first point and reaches each following point i with
            // a cubic whose control points are entry i - 1 of controlPoints1 and of
            // controlPoints2, so each control list needs one entry fewer than points.
            path.moveTo(model.points.first().x, model.points.first().y)
            (1 until  model.points.size).forEach {
                path.cubicTo(
                    model.controlPoints1[it - 1].x,
                    model.controlPoints1[it - 1].y,
                    model.controlPoints2[it - 1].x,
                    model.controlPoints2[it - 1].y,
                    model.points[it].x,
                    model.points[it].y
                )
            }
            // Going down to the bottom-right corner, across to the bottom-left and back to the
            // start closes the shape, so the fill covers everything below the curve down to the
            // bottom edge.
            path.lineTo(width.toFloat(), height.toFloat())
            path.lineTo(0f, height.toFloat())
            path.lineTo(model.points.first().x, model.points.first().y)
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Builds waveCount waves, each with its own animator; a waveCount of zero or less builds none,
     * and drawWave then paints only the background.
     */
    private fun initWave() {
        waves.clear()
        (0..waveCount-1).forEach {
            val wave = createSmallWave()
            val anim = ValueAnimator()
            // Each frame hands updateLine2 an integer from 0 to 100; with REVERSE and INFINITE
            // repeats, the value climbs for 3000 ms, falls back for 3000 ms and keeps going.
            anim.setIntValues(0, 100)
            anim.setEvaluator(IntEvaluator())
            anim.addUpdateListener { valueAnimator ->
                wave.updateLine2(valueAnimator.animatedValue as Int)
                // invalidateSelf asks the drawable's callback for a redraw, which runs draw and
                // rebuilds the path from the updated model.
                invalidateSelf()
            }
            anim.interpolator = AccelerateDecelerateInterpolator()
            anim.duration = 3000
            anim.repeatMode = ValueAnimator.REVERSE
            anim.repeatCount = ValueAnimator.INFINITE
            // All animators start together, with the same duration and interpolator.
            anim.start()
            animators.add(anim)
            waves.add(wave)
        }
    }
    /**
     * Builds a two-point wave: one cubic from the left edge at 66% of the height to the right edge
     * at 95%, with both control points at mid-width, one at each of those heights. For height 200
     * this gives (0, 132) to (width, 190), controls (width/2, 132) and (width/2, 190), and a
     * fanSize of 58.
     */
    private fun createSmallWave(
    ): BezierLineModel {
        val biggestBoundary = height * 0.95f
        val smallestBoundary = height * 0.66f
        val fanSize = biggestBoundary - smallestBoundary

        val points = ArrayList<PointF>()
        val controlPoints1 = ArrayList<PointF>()
        val controlPoints2 = ArrayList<PointF>()
        val movements = ArrayList<PointF>()
        val swaps = ArrayList<Boolean>()

        points.add(PointF(0f, smallestBoundary))
        points.add(PointF(width.toFloat(), biggestBoundary))

        controlPoints1.add(PointF(width * 0.5f, smallestBoundary))
        controlPoints2.add(PointF(width * 0.5f, biggestBoundary))

        // Both points get a vertical movement of fanSize and a swap flag of true, and these are
        // passed to BezierLineModel with the geometry.
        movements.add(PointF(0f, fanSize))
        movements.add(PointF(0f, fanSize))

        swaps.add(true)
        swaps.add(true)

        return BezierLineModel(
            points,
            controlPoints1,
            controlPoints2,
            movements,
            swaps
        )
    }
    private fun createWave(
        totalWaveCount: Int,
        waveIndex: Int,
        wavePoints: Int,
        initWeight: Float
    ): BezierLineModel {
        val biggestBoundary = height * 0.95f
        val smallestBoundary = height * 0.66f
        val random = Random()

        val points = ArrayList<PointF>()
        val controlPoints1 = ArrayList<PointF>()
        val controlPoints2 = ArrayList<PointF>()
        val movements = ArrayList<PointF>()
        val swaps = ArrayList<Boolean>()
        val duration = ArrayList<Int>()
        val xOffset = ((width) / ((wavePoints - 1).toFloat()))
        val controlHorizontalOffset = xOffset * 0.5f
        val controlVerticalOffset = (biggestBoundary - smallestBoundary) * (1 - initWeight)

        (0 until  wavePoints).forEach { posIndex ->
            val yPosition = biggestBoundary - (random.nextFloat() * controlVerticalOffset)
            points.add(PointF(posIndex * xOffset, yPosition))
            when (posIndex) {
                0 -> {
                    controlPoints1.add(PointF(controlHorizontalOffset, points[posIndex].y))
                }
                wavePoints - 1 -> {
                    controlPoints2.add(PointF(posIndex*xOffset - controlHorizontalOffset, points[posIndex].y))
                }
                else -> {
                    controlPoints1.add(PointF(posIndex*xOffset + controlHorizontalOffset, points[posIndex].y))
                    controlPoints2.add(PointF(posIndex*xOffset - controlHorizontalOffset, points[posIndex].y))
                }
            }
            // smaller of the distances to the two boundaries
            var upVerticalBoundary = biggestBoundary - yPosition
            if(upVerticalBoundary >= yPosition-smallestBoundary) {
                upVerticalBoundary = yPosition-smallestBoundary
            }
            movements.add(PointF(0f, random.nextFloat() * upVerticalBoundary*2))
            swaps.add(random.nextBoolean())
            duration.add(random.nextInt(99))
        }

        return BezierLineModel(
            points,
            controlPoints1,
            controlPoints2,
            movements,
            swaps
        )
    }

    /**
     * The waves hold still while the drawable is hidden: its view stopped, detached, or given
     * another drawable. They go on when the drawable is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        animators.forEach { if (visible) it.resume() else it.pause() }
        return super.setVisible(visible, restart)
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        // Reported as translucent because the wave paint has partial alpha and the rounded corners
        // leave some pixels uncovered.
        return PixelFormat.TRANSLUCENT
    }
}
