package rils.apps.touchportal.upgrades

import android.graphics.drawable.GradientDrawable

object GraphicsUpgradeHelper {

    // Placeholder drawable: a fully transparent gradient used as a button shape
    fun getHackShape(): GradientDrawable {
        val gd = GradientDrawable()
        // GradientDrawable colors expect at least two entries, so transparent repeats.
        gd.colors = intArrayOf(
            android.graphics.Color.TRANSPARENT,
            android.graphics.Color.TRANSPARENT
        )
        return gd
    }
}
