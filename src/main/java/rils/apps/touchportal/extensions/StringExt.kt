/*
 * Parses a color string such as "#RRGGBB" into a packed color int; Color.parseColor throws on an
 * unknown format.
 */
package rils.apps.touchportal.extensions

import android.graphics.Color

fun String.hexColorToInt(): Int {
    return Color.parseColor(this)
}
