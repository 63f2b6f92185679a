/*
 * Holds a 15 by 15 grid of TouchButton instances created once by init and hands them out after
 * resetting them with toDefault.
 */
package rils.apps.touchportal

import android.content.Context

import rils.apps.touchportal.view.TouchButton

/**
 * A memory pool for some frequently used components
 */
object MemPool {

    val TOUCH_BUTTON_ROWS_IN_MEM = 15
    val TOUCH_BUTTON_COLUMNS_IN_MEM = 15
    var isInitialized = false

    var touchButtonPool = emptyArray<Array<TouchButton>>()

    fun init(context: Context){

        touchButtonPool = Array(TOUCH_BUTTON_ROWS_IN_MEM){
            Array(TOUCH_BUTTON_COLUMNS_IN_MEM) {
                TouchButton(context)
            }
        }

        isInitialized = true
    }

    fun getTouchButton(context: Context, x: Int, y: Int): TouchButton? {

        // Before init, each call creates a new button instead of using the pool.
        if(isInitialized == false) return TouchButton(context)

        // The same x and y always return the same instance, indexed by row y and then column x;
        // values outside 0 to 14 throw.
        touchButtonPool[y][x].toDefault()
        return touchButtonPool[y][x]
    }

}
