/*
 * Builds a position-keyed map of cell snapshots from a layout's TouchButton and TouchSlider
 * children, and answers lookups by grid x and y using the same key formula.
 */
package rils.apps.touchportal.snapshot

import android.graphics.Point
import android.util.Log
import android.widget.RelativeLayout
import rils.apps.touchportal.view.TouchButton
import rils.apps.touchportal.view.TouchSlider

data class PageSnapShot(val buttons: HashMap<Int, ButtonSnapShot>) {

    fun getButtonSnapshot(x: Int, y: Int): ButtonSnapShot? {
        // The key is y * 100 + x, so cell (3, 2) maps to 203; keys stay distinct only while x is
        // below 100.
        return buttons[y * 100 + x]
    }

    companion object {
        fun createPageSnapShotFrom(buttonContainer: RelativeLayout): PageSnapShot {
            Log.e("", "createPageSnapShotFrom: ");
            val buttons = HashMap<Int, ButtonSnapShot>()

            for (i in 0 until buttonContainer.childCount) {
                if (buttonContainer.getChildAt(i) is TouchButton) {
                    val touchButton = buttonContainer.getChildAt(i) as TouchButton
                    val point = touchButton.buttonLocation
                    val key = point.y * 100 + point.x
                    // Null snapshots are skipped, and a later child with the same key replaces an
                    // earlier one.
                    touchButton.snapshot()?.let { buttons[key] = it }
                }
                else if (buttonContainer.getChildAt(i) is TouchSlider) {
                    val slider = (buttonContainer.getChildAt(i) as TouchSlider)
                    val point = Point(slider.gridLayoutX, slider.gridLayoutY)
                    val key = point.y * 100 + point.x
                    buttons[key] = slider.snapshot()
                }

            }

            return PageSnapShot(buttons)
        }
    }
}
