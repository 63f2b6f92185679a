/*
 * Paints each page's background into the button container and tints the action bar, toolbar and
 * navigation bar to match. change is the per-page entry point. It resets the upgrade model, loads
 * any graphics-upgrade settings from the page JSON and queues the background image for download.
 * It then takes one of two paths: the upgrade path (withGraphicsUpgradeModel) or the plain path
 * (setBackgroundColorAndUpdateBars and setImage). changeImage and updateBackgroundFrom later reuse
 * those same two paths. All methods share the model, image name, color and container fields, so
 * change must run first to supply the container.
 */
package rils.apps.touchportal.base

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.iterator

import org.json.JSONException
import org.json.JSONObject

import rils.apps.touchportal.ImmersiveModeApi
import rils.apps.touchportal.MainActivity
import rils.apps.touchportal.PageInfo
import rils.apps.touchportal.R
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.connection.ImageDownloadData
import rils.apps.touchportal.extensions.hexColorToInt
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.upgrades.GraphicsUpgradeEdge
import rils.apps.touchportal.upgrades.GraphicsUpgradeRgb
import rils.apps.touchportal.upgrades.base.BackgroundInfo
import rils.apps.touchportal.upgrades.base.GraphicsUpgradeModel

class Background {
    /**
     * Holds the page's graphics upgrade; hasUpgradeBackground treats a guid of -1 as no upgrade,
     * and withGraphicsUpgradeSetting swaps in a new instance only when upgrade data parses.
     */
    var currentPageBackgroundModel: GraphicsUpgradeModel = GraphicsUpgradeModel()
    /**
     * Null until change runs. While it is null, withGraphicsUpgradeModel returns at once and every
     * other write is skipped through safe calls.
     */
    var buttonContainer: RelativeLayout? = null
    /**
     * A blank name means there is no image, so setBackgroundColorAndUpdateBars is allowed to paint
     * the container with the plain color.
     */
    private var currentBackgroundImage: String = ""
    /**
     * Last page color. setImage reuses it when the image is cleared, and the edge options use it
     * for whichever bar their rows do not cover.
     */
    private var currentBackgroundColor: Int = Color.WHITE

    fun change(context: Context, pageJson: JSONObject, container: RelativeLayout, pageSettings: PageInfo) {
        buttonContainer = container
        // Reset comes before the GUid check so that withGraphicsUpgradeSetting can fill the model
        // only from this page's data.
        currentPageBackgroundModel.reset()
        if (pageJson.has("GUid"))
            withGraphicsUpgradeSetting(pageJson.getInt("GUid"), pageJson)
        currentBackgroundImage = pageJson.optString("BGI", "")
        // When BG is absent, the backgroundGrey resource color is used instead.
        val colorInt: Int = pageJson.optInt("BG", context.resources.getColor(R.color.backgroundGrey))
        queueImageForDownloadIfNeeded(context, currentBackgroundImage)
        // The upgrade path never calls setImage; the image name reaches the upgrade drawing
        // through BackgroundInfo instead.
        if (hasUpgradeBackground()) {
            currentBackgroundColor = colorInt
            if (currentPageBackgroundModel.guid == GraphicsUpgradeEdge.GUID)
                // Only the edge upgrade also gets the page color, stored under kBBGC.
                currentPageBackgroundModel.addData("kBBGC", colorInt)
            // context must be an AppCompatActivity on both paths, or the cast throws.
            withGraphicsUpgradeModel(context as AppCompatActivity, pageSettings)
        } else {
            // The color is applied first. setImage then draws over it for a non-blank name, or
            // calls setBackgroundColorAndUpdateBars again for a blank one.
            setBackgroundColorAndUpdateBars((context as AppCompatActivity), colorInt)
            setImage(context, currentBackgroundImage)
        }
    }

    /**
     * Does nothing for a locked upgrade or empty GUdata. GUdata must parse as an object with
     * optionId and data.array. A JSONException on parsing or on the data/array lookups keeps the
     * earlier model, because the model is replaced only after the array is read.
     */
    private fun withGraphicsUpgradeSetting(upgradeId: Int, layoutData: JSONObject) {
        if (InAppManager.isNotUnlocked(upgradeId)) return
        val upgradeData: String = layoutData.optString("GUdata")
        if (upgradeData.isNotEmpty()) {
            try {
                val data = JSONObject(upgradeData)
                val optionId = data.optInt("optionId")
                val dataArray = data.getJSONObject("data").getJSONArray("array")
                currentPageBackgroundModel = GraphicsUpgradeModel()
                currentPageBackgroundModel.fromData(upgradeId, optionId, dataArray)
                // Edge option 5 also receives the page's maximum horizontal and vertical button
                // sizes from Page.info.
                if (upgradeId == GraphicsUpgradeEdge.GUID && optionId == 5) {
                    currentPageBackgroundModel.addData("KEY_COLUMNSIZE", Page.info.maxButtonSizeHorizontal)
                    currentPageBackgroundModel.addData("KEY_ROWSIZE", Page.info.maxButtonSizeVertical)
                }

            } catch (errorException: JSONException) {
                errorException.printStackTrace()
            }
        }

    }

    /**
     * A black contrast color means the background is light, so dark navigation icons are
     * requested. Immersive mode edits the existing flag bits. The normal screen instead overwrites
     * the whole systemUiVisibility value with a single flag, which drops any other flags.
     */
    private fun updateNavigationBar(activity: AppCompatActivity, colorInt: Int) {
        val useBlackIcons = ToolUtil.getContrastColor(colorInt) == Color.BLACK
        if (ImmersiveModeApi.isEnabled(activity)) {
            // Flags are read once; each second assignment reads back the value the first one just
            // wrote, so both the set and the clear take effect.
            val flags = activity.window.decorView.systemUiVisibility
            if (useBlackIcons) {
                Logger.log("TP_TEST", "Fullscreen contrast=black ")
                activity.window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_STABLE.inv()
            } else {
                Logger.log("TP_TEST", "Fullscreen contrast=white ")
                activity.window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        } else {
            // KITKAT_WATCH is API 20, so navigationBarColor is only set on API 21 and above.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                activity.window.navigationBarColor = colorInt
            if (useBlackIcons) {
                Logger.log("TP_TEST", "Normal screen contrast=black ")
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                Logger.log("TP_TEST", "Normal screen contrast=white ")
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }
    }

    /**
     * Sets the action bar background to the color, then tints the toolbar's title, subtitle, menu
     * icons and logo with the contrast color. If no toolbar with that id exists, only the action
     * bar background changes.
     */
    private fun updateActionBar(activity: AppCompatActivity, colorInt: Int) {
        activity.supportActionBar?.setBackgroundDrawable(ColorDrawable(colorInt))
        val contrastColor = ToolUtil.getContrastColor(colorInt)
        val toolbar: Toolbar? = activity.findViewById(R.id.buttonViewToolbar)
        toolbar?.setTitleTextColor(contrastColor)
        toolbar?.setSubtitleTextColor(contrastColor)

        // fix menu items
        val menu: Menu? = toolbar?.menu
        if (menu != null) {
            for (item in menu) {
                item.icon?.setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        // fix logo color
        val logo = ContextCompat.getDrawable(activity, R.drawable.inapp_logo)
        logo?.setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP)
        toolbar?.logo = logo
    }

    /**
     * The color is stored even without pro. Without pro, the container is painted grey and the
     * bars stay as they are. With pro, the container is painted only when no image is set, so an
     * image is not covered.
     */
    private fun setBackgroundColorAndUpdateBars(activity: AppCompatActivity, colorInt: Int) {
        currentBackgroundColor = colorInt
        if (!InAppManager.hasUpgradePro) {
            buttonContainer?.setBackgroundColor(activity.resources.getColor(R.color.backgroundGrey))
            return
        }
        if (currentBackgroundImage.isBlank()) buttonContainer?.setBackgroundColor(colorInt)
        updateNavigationBar(activity, colorInt)
        updateActionBar(activity, colorInt)
    }

    /**
     * Returns true for any non-blank name, even when no drawable is found; the container then
     * keeps its current background. A blank name falls back to the stored color and returns false.
     */
    fun setImage(activity: AppCompatActivity, imageName: String): Boolean {
        currentBackgroundImage = imageName
        if (imageName.isNotBlank()) {
            val drawable: BitmapDrawable? = ToolUtil.getBackgroundDrawable(activity, imageName)
            if (drawable != null) {
                // Only the image is set via runOnUiThread; the color path writes to the container
                // directly.
                activity.runOnUiThread {
                    buttonContainer?.background = drawable
                }
            }
            return true
        } else {
            setBackgroundColorAndUpdateBars(activity, currentBackgroundColor)
            return false
        }
    }

    /**
     * A page background image given after the page (updatePageBackground, or the image arriving):
     * asked from the desktop when it is not saved yet, and drawn within the page's graphics upgrade
     * background when it has one.
     */
    fun changeImage(activity: AppCompatActivity, imageName: String) {
        queueImageForDownloadIfNeeded(activity, imageName)
        // Stored before the upgrade path runs because withGraphicsUpgradeModel copies
        // currentBackgroundImage into BackgroundInfo.
        currentBackgroundImage = imageName
        if (hasUpgradeBackground())
            withGraphicsUpgradeModel(activity, Page.info)
        else setImage(activity, imageName)
    }

    /**
     * True only for a guid other than -1 that InAppManager reports as unlocked, looked up here by
     * its string form.
     */
    private fun hasUpgradeBackground() = currentPageBackgroundModel.guid != -1 && InAppManager.isUnlocked(currentPageBackgroundModel.guid.toString())

    /**
     * Builds one BackgroundInfo from Page.info's size and the shared fields. For the edge upgrade,
     * the option number decides the bar colors. For the RGB upgrade, both bars go black. Any other
     * guid changes nothing.
     */
    private fun withGraphicsUpgradeModel(activity: AppCompatActivity, pageInfo: PageInfo) {
        if (buttonContainer == null) return
        val backgroundInfo = BackgroundInfo(
                Page.info.width,
                Page.info.height,
                currentPageBackgroundModel, buttonContainer!!, currentBackgroundColor,
                currentBackgroundImage, activity.supportActionBar, activity.window, pageInfo)
        if (currentPageBackgroundModel.guid == GraphicsUpgradeEdge.GUID) {
            buttonContainer?.background = GraphicsUpgradeEdge.createBackground(backgroundInfo)
            when (backgroundInfo.model.optionId) {
                5 -> {
                    val rowStyle = backgroundInfo.model.data["kRC"] as String
                    // kBC is parsed as a hex color, and white is used when it is absent. For
                    // example, "Rows Top" gives the action bar the row color and the navigation
                    // bar the page color. A kRC value outside the three listed leaves both bars
                    // untouched.
                    val rowColorInt: Int = if (backgroundInfo.model.data.containsKey("kBC")) (
                        backgroundInfo.model.data["kBC"] as String
                    ).hexColorToInt() else Color.rgb(
                        255, 255, 255
                    )
                    when (rowStyle) {
                        "Rows Top & Bottom" -> {
                            updateActionBar(activity, rowColorInt) // bar color changed
                            updateNavigationBar(activity, rowColorInt)
                        }
                        "Rows Top" -> {
                            updateActionBar(activity, rowColorInt)
                            updateNavigationBar(activity, currentBackgroundColor)
                        }
                        "Rows Bottom" -> {
                            updateActionBar(activity, currentBackgroundColor)
                            updateNavigationBar(activity, rowColorInt)
                        }
                    }
                }
                6 -> {
                    // Option 6 gives both bars the kBC color, or white when kBC is absent.
                    val color = (backgroundInfo.model.data["kBC"] as String? ?: "#ffffff").hexColorToInt()
                    updateActionBar(activity, color)
                    updateNavigationBar(activity, color)
                }
                9 -> {
                    val color = (backgroundInfo.model.data["kBC"] as String? ?: "#ffffff").hexColorToInt()
                    // kO picks which bar takes the kBC color while the other keeps the page color;
                    // any value other than Top or Bottom changes neither bar.
                    when (backgroundInfo.model.data["kO"].toString()) {
                        "Top" -> {
                            updateActionBar(activity, color)
                            updateNavigationBar(activity, currentBackgroundColor)
                        }
                        "Bottom" -> {
                            updateActionBar(activity, currentBackgroundColor)
                            updateNavigationBar(activity, color)
                        }
                    }
                }
            }
        } else if (currentPageBackgroundModel.guid == GraphicsUpgradeRgb.GUID) {
            buttonContainer?.background = GraphicsUpgradeRgb.createBackground(backgroundInfo)
            // Only the bar backgrounds turn black here; the toolbar text and icons are not
            // retinted, because updateActionBar is not called.
            activity.supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                activity.window.navigationBarColor = Color.BLACK
        }
    }

    /**
     * Acts only when the intent has the GUID extra and a non-null GUDATA extra; the id defaults to
     * 0. The model is not reset here, so blank data keeps the previous upgrade model, and the
     * image and color are redrawn through setImage.
     */
    fun updateBackgroundFrom(mainActivity: MainActivity, intent: Intent, pageSettings: PageInfo) {
        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_PAGE_GUID")) {
            Logger.log("GU", "Received new page GU update")
            val upgradeId = intent.getIntExtra("INCOMING_REQUEST_UPDATE_PAGE_GUID", 0)
            val upgradeData = intent.getStringExtra("INCOMING_REQUEST_UPDATE_PAGE_GUDATA")
            if (upgradeData != null) {
                try {
                    // The raw string is wrapped under GUdata so withGraphicsUpgradeSetting can
                    // parse it exactly as it parses page JSON.
                    withGraphicsUpgradeSetting(upgradeId, JSONObject().put("GUdata", upgradeData))
                    queueImageForDownloadIfNeeded(mainActivity, currentBackgroundImage)
                    if (upgradeData.isBlank())
                        setImage(mainActivity, currentBackgroundImage)
                    else withGraphicsUpgradeModel(mainActivity, pageSettings)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Called even for blank names; whether anything is fetched is left to
     * Communicator.downloadImageIfUnavailable.
     */
    private fun queueImageForDownloadIfNeeded(context: Context, image: String) {
        // request non cached images if needed
        val imageDownloadData = ImageDownloadData(2, image, Point(-99, -99))
        Communicator.downloadImageIfUnavailable(context, imageDownloadData)
    }

    /**
     * Only resets the model and paints the container grey; the bars, image name and stored color
     * are left as they are.
     */
    fun clear(context: Context) {
        currentPageBackgroundModel.reset()
        buttonContainer?.setBackgroundColor(context.resources.getColor(R.color.backgroundGrey))
    }
}
