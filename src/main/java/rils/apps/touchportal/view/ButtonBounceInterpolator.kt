/*
 * Maps time t to 1 − e^(−t/amplitude)·cos(frequency·t), which is 0 at t = 0 and then swings around
 * 1 with a shrinking overshoot.
 */
package rils.apps.touchportal.view

import android.view.animation.Interpolator
import kotlin.math.cos

class ButtonBounceInterpolator(
    private var mAmplitude: Double,
    private var mFrequency: Double
) : Interpolator {
    override fun getInterpolation(time: Float): Float {
        return (-1.0 * Math.pow(Math.E, -time / mAmplitude) *
                cos(mFrequency * time) + 1).toFloat()
    }

}
