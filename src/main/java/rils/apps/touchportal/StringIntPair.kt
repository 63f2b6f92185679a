/*
 * Holds a grid position as a Point together with an image name.
 */
package rils.apps.touchportal

import android.graphics.Point

class StringIntPair(var gridLocation: Point,
                    var imageName: String){
}
