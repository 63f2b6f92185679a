package rils.apps.touchportal.models

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

/**
 * Renders multiline title under the Canvas object for the app
 * Class CanvasTextRenderable
 *
 * @property title the title of the renderable
 * @property textPaint the paint object
 * @property titleOffset the offsets
 * @property titleHorizontalOffset horizontal offset of the title
 * @property titleExtraLineSpace extra line space
 * @property parentSliderOrientation orientation of the parent slider
 */
class CanvasTextRenderable(
    var title: String,
    val textPaint: Paint,
    val titleOffset: Double,
    val titleHorizontalOffset: Double,
    val titleExtraLineSpace: Double,
    val parentSliderOrientation: SliderOrientation
) {
    var height = 0f
    var lines: List<String> = title.split("\n")

    /**
     * These defaults are replaced by setup() during init.
     */
    var lineCount: Int = 1
    var baseLineHeight: Int = 12

    init {
        setup()
    }

    /**
     * Setup the positions required for rendering the text
     */
    fun setup() {
        val rect = Rect()
        // A fixed sample gives all lines the same height, whatever glyphs each title line
        // contains.
        val testTitle = "One gline"
        textPaint.getTextBounds(testTitle, 0, testTitle.length, rect)
        baseLineHeight = rect.height()
        lines = title.split("\n")
        lineCount = lines.size
        // Every line counts as one baseLineHeight, and the extra spacing is truncated to an Int.
        // Example: height 10, 3 lines, spacing 4.5 and offset 5 give 30 + 9 + 5 = 44, and vertical
        // sliders add the offset again for 49. An empty title still counts as one line.
        height = (baseLineHeight * lineCount + ((lineCount - 1f) * titleExtraLineSpace).toInt() + titleOffset).toFloat()
        if (parentSliderOrientation == SliderOrientation.ORIENTATION_VERTICAL) {
            height += titleOffset.toFloat()
        }
    }

    /**
     * Update the title of the renderable
     * The new string is split by linebreaks into lines
     * @param t the new title
     */
    fun updateTitle(t: String) {
        // setup() is not rerun here, so lineCount and height keep their previous values until
        // setup() is called.
        title = t
        lines = title.split("\n")
    }

    /**
     * Draw function to call, implements same signature as canvas.drawText
     *
     * @param canvas instance of the Canvas to draw on
     * @param renderingOrder the direction of rendering
     * @param x the x position
     * @param y the original y position
     * @param startWithOffset When true, the rendering begins with an offset
     */
    fun draw(
        canvas: Canvas,
        renderingOrder: RenderingOrder,
        x: Float,
        y: Float,
        startWithOffset: Boolean
    ) {
        when (renderingOrder) {
            RenderingOrder.RENDER_TOP_TO_BOTTOM -> {
                // Iterate all the lines for canvas rendering
                var currentY = y
                // The offset moves the text away from y: down when drawing top to bottom, and up
                // in the reverse order.
                if (startWithOffset) {
                    currentY += titleOffset.toFloat()
                }
                val rect = Rect()
                for (i in lines.indices) {
                    val line = lines[i]

                    if (i == 0) {
                        // Move the baseline down by the space the first line uses above it
                        textPaint.getTextBounds(line, 0, line.length, rect)
                        // rect.top is negative above the baseline. Subtracting it pushes the
                        // baseline down so the first line's top sits at currentY.
                        currentY -= rect.top.toFloat()
                    }
                    canvas.drawText(lines[i], x, currentY, textPaint)
                    currentY += (baseLineHeight + titleExtraLineSpace).toFloat()
                }
            }

            RenderingOrder.RENDER_BOTTOM_TO_TOP -> {
                var currentY = y
                if (startWithOffset) {
                    currentY -= titleOffset.toFloat()
                }
                val rect = Rect()
                for (i in lines.indices.reversed()) {
                    val line = lines[i]

                    textPaint.getTextBounds(line, 0, line.length, rect)
                    if (i == lines.size - 1) {
                        // rect.bottom is the descent below the baseline. Subtracting it lifts the
                        // last line so its lowest pixel sits at currentY, and the earlier lines
                        // then stack upward.
                        currentY -= rect.bottom.toFloat()
                    }

                    canvas.drawText(lines[i], x, currentY, textPaint)
                    currentY -= (baseLineHeight + titleExtraLineSpace).toFloat()
                }
            }
        }

    }

    /**
     * Return the height minus the titleoffset
     *
     * @return the height minus the titleoffset
     */
    fun heightMinusSingleOffset(): Float = (height - titleOffset).toFloat()

    /**
     * Which order the text should be rendered
     */
    enum class RenderingOrder {
        RENDER_TOP_TO_BOTTOM,
        RENDER_BOTTOM_TO_TOP
    }

    /**
     * Orientation of the parent slider
     */
    enum class SliderOrientation {
        ORIENTATION_VERTICAL,
        ORIENTATION_HORIZONTAL
    }
}
