/*
 * Holds a button's width and height plus a single-size width and height with column and row
 * counts, and reports the smaller or larger value of either pair.
 */
package rils.apps.touchportal

data class ButtonSizeInfo (
    var width: Int,
    var height: Int,
    var singleSizeWidth: Int,
    var columnCount: Int,
    var singleSizeHeight: Int,
    var rowCount: Int
) {
    /**
     * On a tie, lowest and highest give the same number, from width here and from height in
     * highest.
     */
    fun lowest(): Int {
        return if(width <= height) {
            width
        } else {
            height
        }
    }

    fun highest(): Int {
        return if(width > height) {
            width
        } else {
            height
        }
    }

    fun lowestSingleSize(): Int {
        return if(singleSizeWidth <= singleSizeHeight) {
            singleSizeWidth
        } else {
            singleSizeHeight
        }
    }

    fun highestSingleSize(): Int {
        return if(singleSizeWidth > singleSizeHeight) {
            singleSizeWidth
        } else {
            singleSizeHeight
        }
    }
}
