/*
 * Converts between dp and pixels using the system display density and truncates the result: at
 * density 2.0, 15.pxToDp is 7.
 */
package rils.apps.touchportal.extensions

import android.content.res.Resources

val Int.pxToDp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

val Int.dpToPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
