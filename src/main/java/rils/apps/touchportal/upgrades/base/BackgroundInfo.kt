/*
 * Bundles what a graphics upgrade needs to style a page: its size, colours, background image,
 * action bar, window and page settings.
 */
package rils.apps.touchportal.upgrades.base

import android.view.Window
import android.widget.RelativeLayout

import androidx.appcompat.app.ActionBar

import rils.apps.touchportal.PageInfo

import kotlin.math.min

data class BackgroundInfo(val width: Int, val height: Int, val model : GraphicsUpgradeModel, val buttonsContainer: RelativeLayout, val backgroundColor: Int,
    val currentBackgroundImage: String,
    val supportActionBar: ActionBar?,
    val window: Window?, val pageSettings : PageInfo)
{
    /**
     * One percent of the shorter side, so 1080 by 1920 gives 10.8 in either orientation.
     */
    val onePercent : Double = (min(width, height) * 0.01)
}
