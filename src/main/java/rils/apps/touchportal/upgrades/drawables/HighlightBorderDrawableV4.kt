/*
 * Draws an animated border: a rounded rectangle filled by a sweep gradient whose single highlight
 * band circles the centre, with the inner area either cut out or covered by a linear-gradient
 * background. The animator started from the constructor rebuilds the sweep shader's colour and
 * position arrays on every frame and invalidates. The first draw reads the clip bounds and builds
 * the rectangles, paths and shaders; later draws only paint. Both sides share width, height,
 * paint, tmpColors and positions, so until the first draw the animator centres its sweep at 50,50
 * from the default 100 by 100 size.
 */
package rils.apps.touchportal.upgrades.drawables

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

@Suppress("NAME_SHADOWING")
class HighlightBorderDrawableV4(val size: Float, val roundness: Float, val color: Int, val highlightColor: Int, val margin: Int, val speed: Int, val colorStart: Int, val colorEnd: Int, val bgDirection: Int) : Drawable() {
	var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
	var width: Int = 100
	var height: Int = 100
	/**
	 * Built from the default 100 by 100 size and replaced on the first draw; bgDirection 1 gives a
	 * vertical gradient (toX 0), 2 a horizontal one (toY 0), any other value a diagonal from
	 * top-left to bottom-right.
	 */
	var bgPaint: Paint = Paint().apply {
		val toX: Float = if (bgDirection != 1) width.toFloat() else 0f
		val toY: Float = if (bgDirection != 2) height.toFloat() else 0f
		shader = LinearGradient(0f, 0f, toX, toY, colorStart, colorEnd, Shader.TileMode.CLAMP )
	}
	/**
	 * Nothing resets this, so geometry and shaders keep the size of the first draw's clip bounds.
	 */
	var isSetup = false
	var path: Path = Path()
	var innerPath: Path = Path()
	private var animator: ValueAnimator? = null
	private val colors: IntArray = intArrayOf(color, color, highlightColor, color, color)
	private var tmpColors: IntArray = intArrayOf(color, color, highlightColor, color, color)
	/**
	 * Each band fades from color at start+0.001 to highlightColor at start+0.099 and back to color
	 * by start+0.199, about a fifth of the circle.
	 */
	private var positions: FloatArray = floatArrayOf(0.0f, 0.001f, 0.099f, 0.199f, 0.999f)
	/**
	 * The animator runs 0 to partSize*10 = 1000, and the listener scales by 0.001, so animStart
	 * goes 0 to 1 in each cycle of speed milliseconds.
	 */
	private val partSize: Float = 100f
	val isTransparent = colorStart == 0 && colorEnd == 0
	var rect: RectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
	var innerRect: RectF = RectF(0f, 0f, width.toFloat(), height.toFloat())

	init {
		this.initAnimator()
	}

	override fun draw(canvas: Canvas) {
		width = canvas.clipBounds.width()
		height = canvas.clipBounds.height()

		if (!isSetup) {
			// tmpColors and positions change together in the animator, which may already have run.
			paint.shader = SweepGradient(width * 0.5f, height * 0.5f, tmpColors, positions)
			val toX: Float = if (bgDirection != 1) width.toFloat() else 0f
			val toY: Float = if (bgDirection != 2) height.toFloat() else 0f
			bgPaint.shader = LinearGradient(0f, 0f, toX, toY, colorStart, colorEnd, Shader.TileMode.CLAMP )
			// The outer rect is inset by margin and innerRect by margin plus size, e.g. 200x100
			// with margin 4 and size 6 gives 4,4,196,96 and 10,10,190,90.
			rect = RectF(margin.toFloat(), margin.toFloat(), width.toFloat() - margin, height.toFloat() - margin)
			innerRect = RectF(
				margin.toFloat() + size, margin.toFloat() + size,
				width.toFloat() - size - margin, height.toFloat() - size - margin
			)
			initRoundedCorners()
			isSetup = true
		}

		// With both background colours at 0, the inner area is clipped out so only a ring of
		// thickness size shows, until the restore at the end of the draw. Otherwise the inner rect
		// is painted over the sweep instead.
		val saveCount = canvas.save()
		if (isTransparent) {
			canvas.clipPath(innerPath, Region.Op.DIFFERENCE)
		}
		canvas.drawRoundRect(rect, roundness, roundness, paint)
		if (!isTransparent) {
			canvas.drawRoundRect(innerRect, roundness, roundness, bgPaint)
		}
		canvas.restoreToCount(saveCount)
	}

	private fun initRoundedCorners() {
		val radius = roundness
		path.reset()
		val outerRect = RectF(margin.toFloat(), margin.toFloat(), width.toFloat() - margin, height.toFloat() - margin)
		path.addRoundRect(outerRect, radius, radius, Path.Direction.CW)
		path.close()

		var innerRadius = size
		// The inner corner radius is roundness minus size, e.g. 20 and 5 give 15; when size
		// exceeds roundness it is roundness minus 1, e.g. 3 and 5 give 2, never below 0.
		if (roundness - size < 0f) innerRadius = 1f
		innerRadius = Math.max(radius - innerRadius, 0f)
		innerPath.reset()
		val innerRect = RectF(
			margin + size, margin + size,
			width - size - margin, height - size - margin
		)
		innerPath.addRoundRect(innerRect, innerRadius, innerRadius, Path.Direction.CW)
		innerPath.close()
	}

	private fun initAnimator() {
		val argbEvaluator = ArgbEvaluator()
		animator = ValueAnimator.ofInt(0, (partSize * 10).toInt()).apply {
			repeatCount = ValueAnimator.INFINITE
			duration = speed.toLong()
			repeatMode = ValueAnimator.RESTART
			interpolator = LinearInterpolator()
			addUpdateListener { animation ->
				val animStart: Float = (animation.animatedValue as Int) * 0.001f
				// Near the end of the cycle the highlight wraps across the sweep gradient's 0/1 seam
				if (animStart > 0.9f) {
					val rem = animStart - 0.9f
					// The fraction falls from 1 to 0 as animStart goes 0.9 to 1.0, so the first
					// stop fades from highlightColor back to color.
					val gradStart: Int = argbEvaluator.evaluate((1f - (rem/0.1f)), color, highlightColor) as Int
					tmpColors = intArrayOf(gradStart, highlightColor, color, color, highlightColor, color)
					positions = floatArrayOf(
						0f,
						0f + rem,
						0.099f + rem,
						0.001f + animStart,
						0.099f + animStart,
						0.199f + animStart
					)
				} else if (animStart > 0.8f) {
					val rem = animStart - 0.8f
					// Over 0.8 to 0.9 the fraction falls from 1 to 0, so the first stop moves from
					// color toward highlightColor; at 0.85 it is a half blend.
					val gradStart: Int = argbEvaluator.evaluate(1f - (rem/0.1f), highlightColor, color) as Int
					tmpColors = intArrayOf(gradStart, color, color, highlightColor, color, color)
					positions = floatArrayOf(
						0f,
						0f + rem,
						0.001f + animStart,
						0.099f + animStart,
						0.199f + animStart,
						0.999f
					)
				} else {
					// With animStart 0.5 the stops are 0, 0.501, 0.599, 0.699, 0.999, putting the
					// highlight peak at 0.599 of the turn.
					tmpColors = intArrayOf(color, color, highlightColor, color, color)
					positions = floatArrayOf(
						0f,
						0.001f + animStart,
						0.099f + animStart,
						0.199f + animStart,
						0.999f
					)
				}
				// The centre comes from the last drawn size, and the new shader is seen at the
				// next draw requested by invalidateSelf.
				paint.shader = SweepGradient(width * 0.5f, height * 0.5f, tmpColors, positions)
				invalidateSelf()
			}
			start()
		}
	}

	private fun calculateColor(
		start: Int,
		end: Int,
		progress: Float,
		argbEvaluator: ArgbEvaluator
	): Int {
		var start2: Int = start + end
		if (start2 > 9) {
			start2 -= 10
		}

		var end2 = start2 + 1
		if (end2 > 9) {
			end2 = 0
		}
		return argbEvaluator.evaluate(progress, colors[start2], colors[end2]) as Int
	}

	/**
	 * The animation holds still while the drawable is hidden: its view stopped, detached, or given
	 * another drawable. It goes on when the drawable is shown again.
	 */
	override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
		if (visible) animator?.resume() else animator?.pause()
		return super.setVisible(visible, restart)
	}

	/**
	 * Alpha and colour filters are ignored; the paints keep their own colours.
	 */
	override fun setAlpha(alpha: Int) {}

	override fun setColorFilter(colorFilter: ColorFilter?) {}

	@Deprecated("Deprecated in Java")
	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
