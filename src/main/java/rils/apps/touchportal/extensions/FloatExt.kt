/*
 * Treats two floats as equal when they differ by less than 0.00001.
 */
package rils.apps.touchportal.extensions

import kotlin.math.abs

fun Float.isSame(value: Float): Boolean {
    return abs(value - this) < 0.00001f
}
