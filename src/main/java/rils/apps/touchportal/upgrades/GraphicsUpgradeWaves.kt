/*
 * Builds the waves-style button background. Option id 1 gives a WavesDrawable built from the kWN
 * option plus the caller's start color, end color and direction. Every other id gives null.
 */
package rils.apps.touchportal.upgrades

import android.graphics.drawable.Drawable

import rils.apps.touchportal.extensions.getInt
import rils.apps.touchportal.upgrades.drawables.WavesDrawable

object GraphicsUpgradeWaves {

    const val GUID = 401

    fun getButtonBackground(graphicsUpgradeOptionId: Int
                            , data: HashMap<String, String?>
                            , backgroundColor: Int
                            , backgroundEndColor: Int
                            , backgroundDirection: Int) : Drawable? {
        return when (graphicsUpgradeOptionId) {
            1 -> createBackgroundWithWaves(data, backgroundColor, backgroundEndColor, backgroundDirection)
            else -> null
        }
    }

    private fun createBackgroundWithWaves(
        data:HashMap<String,String?>,
        backgroundColor: Int,
        backgroundEndColor: Int,
        backgroundDirection: Int
    ) : Drawable {

        // kWN is read through the getInt extension with 1 as its fallback.
        return WavesDrawable(
            data.getInt("kWN", 1),
            backgroundColor,
            backgroundEndColor,
            backgroundDirection
        )
    }
}
