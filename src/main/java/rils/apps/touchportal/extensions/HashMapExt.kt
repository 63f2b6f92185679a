/*
 * Reads typed values from a string map, and uses the default only when the key is absent.
 */
package rils.apps.touchportal.extensions

import android.graphics.Color

import java.util.HashMap

fun HashMap<String,String?>.getDpInt(id: String, defaultValue: Int) : Int {
    return if(this.containsKey(id)) {
        // A key that is present but holds a null or non-numeric value throws instead of returning
        // the default; the number is taken as dp and converted to pixels.
        this[id]?.toInt()!!.dpToPx
    } else {
        defaultValue
    }
}

fun HashMap<String,String?>.getColorInt(id: String, defaultValue: Int) : Int {
    return if(this.containsKey(id)) {
        // Unlike the int readers, a present key with a null value returns the default here.
        this[id]?.let { Color.parseColor(it) } ?: defaultValue
    } else {
        defaultValue
    }
}

fun HashMap<String,String?>.getInt(id: String, defaultValue: Int) : Int {
    return if(this.containsKey(id)) {
        this[id]?.toInt()!!
    } else {
        defaultValue
    }
}
