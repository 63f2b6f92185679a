/*
 * Drops the font padding and, unless the parent fixes the height exactly, sets the view's height
 * from its text. That height is the measured text height, minus the extra space a single line
 * carries beyond the text size, plus the view's top and bottom padding. Both heights come from
 * throwaway TextViews given the same pixel text size. onMeasure stores the trimmed amount in
 * mAdditionalPadding, and onDraw shifts the text up by a sixth of it.
 */
package rils.apps.touchportal.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

class PaddinglessTextView : AppCompatTextView {
    /**
     * the additional vertical padding that needs to be subtracted after measurements are made.
     */
    private var mAdditionalPadding = 0

    constructor(
        context: Context,
        attributeSet: AttributeSet
    ) : super(context, attributeSet) {
        init()
    }

    private fun init() {
        setIncludeFontPadding(false)
    }

    /**
     * mAdditionalPadding holds the value from the latest measure pass, so a draw before any
     * measure uses 0.
     */
    override fun onDraw(canvas: Canvas) {
        // adding a little bias top of canvas to offset the textview's additional padding
        canvas.translate(0f, -mAdditionalPadding / 6.toFloat())
        super.onDraw(canvas)
    }
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        val mAdditionalPadding = getAdditionalPadding()
        super.onMeasure(
            widthMeasureSpec, if (MeasureSpec.getMode(
                    heightMeasureSpec
                )
                != MeasureSpec.EXACTLY
            ) {
                MeasureSpec.makeMeasureSpec(
                    measureHeight(getText().toString(), widthMeasureSpec) - mAdditionalPadding
                            + (getPaddingTop() + getPaddingBottom()),
                    MeasureSpec.EXACTLY
                )
            } else {
                heightMeasureSpec
            }
        )
    }

    /**
     * Measures the text with this view's pixel text size and the same width spec but no height
     * limit; the text size is the only setting copied onto the throwaway view.
     */
    private fun measureHeight(
        text: String,
        widthMeasureSpec: Int
    ): Int {
        val textSize = getTextSize()
        val textView = TextView(getContext())
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.setText(text)
        textView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED)
        return textView.getMeasuredHeight()
    }

    /**
     * Takes the height of a single-line TextView minus the text size: a height of 47 px at text
     * size 40 gives 7. A difference of zero or less leaves the field at its previous value and
     * returns that value.
     */
    private fun getAdditionalPadding(): Int {
        val textSize = getTextSize()
        val textView = TextView(getContext())
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.setLines(1)
        textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        val delta = textView.getMeasuredHeight() - textSize
        if (delta > 0) {
            mAdditionalPadding = delta.toInt()
        }
        return mAdditionalPadding
    }
}
