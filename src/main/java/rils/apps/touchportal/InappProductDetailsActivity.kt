/*
 * Shows the details of one upgrade passed in the launching intent's extras under "upgrade" and
 * lets the user buy it. onCreate fills the title, description, bullet list, preview image and buy
 * button from that UpgradeInfo, colouring them by upgrade type or by the custom value pack marker
 * in the sku. It then registers the activity and a success listener with InAppManager. A tap on
 * the buy button goes through purchase, which asks for confirmation when a value pack overlaps
 * upgrades the user already owns.
 */
package rils.apps.touchportal

import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.UpgradeInfo

class InappProductDetailsActivity : AppCompatActivity() {

    /**
     * Stays null when the intent has no extras or no "upgrade" parcelable; the screen then keeps
     * its layout defaults, and the click handler does nothing because its safe-call chain yields
     * null.
     */
    var upgradeInfo: UpgradeInfo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inapp_product_details)
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        val extras = this.intent.extras
        if (extras != null) {
            upgradeInfo = extras.getParcelable<UpgradeInfo>("upgrade")
        }
        if (upgradeInfo != null) {
            findViewById<TextView>(R.id.upgrade_details_title).text = upgradeInfo!!.name
            findViewById<TextView>(R.id.upgrade_details_description).text = upgradeInfo!!.desc
            // Only the GU and PRO types recolour the title and grid header; any other type keeps
            // the layout colours.
            if (upgradeInfo!!.upgradeType == UpgradeInfo.UPGRADE_TYPE_GU) {
                findViewById<TextView>(R.id.upgrade_details_title)
                    .setTextColor(Color.parseColor("#8fda3e"))
                findViewById<TextView>(R.id.upgrade_title_buttons_grid)
                    .setTextColor(Color.parseColor("#8fda3e"))
            } else if (upgradeInfo!!.upgradeType == UpgradeInfo.UPGRADE_TYPE_PRO) {
                findViewById<TextView>(R.id.upgrade_details_title)
                    .setTextColor(Color.parseColor("#61a9f8"))
                findViewById<TextView>(R.id.upgrade_title_buttons_grid)
                    .setTextColor(Color.parseColor("#61a9f8"))
            }

            //Custom inapp
            if (upgradeInfo!!.sku.contains("custom_inapp_tp_")) {
                // This runs after the type-based colouring, so a custom value pack's colour
                // replaces whatever colour was set above.
                findViewById<TextView>(R.id.upgrade_details_title)
                    .setTextColor(Color.parseColor("#b29c4f"))
                findViewById<TextView>(R.id.upgrade_title_buttons_grid)
                    .setTextColor(Color.parseColor("#b29c4f"))
                // Each marker found in the sku appends one entry with no separator, so a sku
                // containing "_aa_" and "_dd_" gives the header followed by "-Pro Upgrade-Edge
                // Graphics Upgrade", which ToolUtil.createBullets formats.
                var list = "This Value Pack includes the following Upgrades:"
                if (upgradeInfo!!.sku.contains("_aa_")) {
                    list += "-Pro Upgrade"
                }
                if (upgradeInfo!!.sku.contains("_bb_")) {
                    list += "-Icon Editor Upgrade"
                }
                if (upgradeInfo!!.sku.contains("_cc_")) {
                    list += "-Multiple Devices Upgrade"
                }
                if (upgradeInfo!!.sku.contains("_dd_")) {
                    list += "-Edge Graphics Upgrade"
                }
                if (upgradeInfo!!.sku.contains("_ee_")) {
                    list += "-RGB Graphics Upgrade"
                }
                if (upgradeInfo!!.sku.contains("_ff_")) {
                    list += "-Retro LC Graphics Upgrade"
                }
                findViewById<TextView>(R.id.upgrade_details_content_list).text =
                    ToolUtil.createBullets(this@InappProductDetailsActivity, list)
            } else {
                // Regular upgrades take their list text from desc2 instead of building it from sku
                // markers.
                findViewById<TextView>(R.id.upgrade_details_content_list).text =
                    ToolUtil.createBullets(this@InappProductDetailsActivity, upgradeInfo!!.desc2)
            }


            // Only the first image is shown, and the non-null assertion throws if that entry is
            // null; the background follows upgradeType even for custom packs.
            if (upgradeInfo!!.imageArray.isNotEmpty()) {
                findViewById<ImageView>(R.id.upgrade_buttons_grid).setImageResource(
                    upgradeInfo!!.imageArray.get(
                        0
                    )!!
                )
                if (upgradeInfo!!.upgradeType == UpgradeInfo.UPGRADE_TYPE_GU) {
                    findViewById<ImageView>(R.id.upgrade_buttons_grid)
                        .setBackgroundColor(Color.parseColor("#77b24f"))
                } else if (upgradeInfo!!.upgradeType == UpgradeInfo.UPGRADE_TYPE_PRO) {
                    findViewById<ImageView>(R.id.upgrade_buttons_grid).setBackgroundColor(
                        Color.parseColor(
                            "#2e81dd"
                        )
                    )
                }
            }
            // An owned sku shows the owned label in grey instead of the price; without a price the
            // layout's "Buy" stays.
            if (InAppManager.isOwningSku(upgradeInfo!!.sku)) {
                this@InappProductDetailsActivity.findViewById<Button>(R.id.Purchase_Button_buyFullVersion).text =
                    getResources().getString(R.string.Upgrade_owned)
                this@InappProductDetailsActivity.findViewById<Button>(R.id.Purchase_Button_buyFullVersion)
                    .setBackgroundColor(Color.LTGRAY)
            } else if (upgradeInfo!!.price.isNotEmpty()) {
                this@InappProductDetailsActivity.findViewById<Button>(R.id.Purchase_Button_buyFullVersion).text =
                    upgradeInfo?.price
            }
        }
        // On purchase success the listener calls enableBuyButton(false, ""), which greys the
        // button and shows the already-bought text.
        InAppManager.attachActivity(this)
        InAppManager.attachListener(object : InAppManager.InAppPurchaseListener{
            override fun onPurchaseSuccesfull() {
                enableBuyButton(false, "")
            }
        })
        // upgradeInfo is read when the button is tapped, not when the listener is set.
        findViewById<Button>(R.id.Purchase_Button_buyFullVersion).setOnClickListener {
            this.upgradeInfo?.sku?.let { it -> purchase(it) }
        }
    }

    /**
     * Only custom value pack skus are checked for overlap, and owned becomes true if any marker is
     * present whose matching InAppManager flag is set; for example, "_bb_" with
     * hasGraphicsUpgradeIconEditor true leads to the dialog. Infix and/or have equal precedence
     * and evaluate left to right, so the ungrouped first pair still works out to (aa and Pro)
     * before the other terms are or-ed in.
     */
    private fun purchase(sku: String) {
        var owned = false

        //Custom inapp
        if (sku.contains("custom_inapp_tp_")) {
            owned = owned or (
                    sku.contains("_aa_") and InAppManager.hasUpgradePro
                            or
                            (sku.contains("_bb_") and InAppManager.hasGraphicsUpgradeIconEditor)
                            or
                            (sku.contains("_cc_") and InAppManager.hasUpgradeMultipleDevices)
                            or
                            (sku.contains("_dd_") and InAppManager.hasGraphicsUpgradeEdges)
                            or
                            (sku.contains("_ee_") and InAppManager.hasGraphicsUpgradeRgb)
                            or
                            (sku.contains("_ff_") and InAppManager.hasGraphicsUpgradeRetroLC))
        }

        if (owned) {
            // The purchase starts only if the dialog callback reports true; declining leaves the
            // screen as it is.
            ToolUtil.showMessageQuestionWait(
                this,
                "Partially Owned already",
                "This Value Pack contains Upgrades you already own. Are you sure you want to purchase this Value Pack? If unsure, please contact us on our Discord server."
            ) { purchase -> if(purchase){InAppManager.purchase(sku, this)} }
        } else {
            InAppManager.purchase(sku, this)
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is rebuilt on every resume; when upgradeInfo is null, string concatenation
        // produces "Purchase - null".
        this@InappProductDetailsActivity.setTitle("Purchase - " + upgradeInfo?.name)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The work is posted to the UI thread so the method can be called from the purchase listener
     * on whatever thread that runs. With false, textForButton is ignored and the owned look is
     * applied; with true, the given text is shown on the accent colour.
     */
    private fun enableBuyButton(buttonEnabled: Boolean, textForButton: String) {
        runOnUiThread {
            if (buttonEnabled == false) {
                findViewById<Button>(R.id.Purchase_Button_buyFullVersion).text =
                    getString(R.string.Purchase_already_bought)
                findViewById<Button>(R.id.Purchase_Button_buyFullVersion)
                    .setTextSize(16f)
                findViewById<Button>(R.id.Purchase_Button_buyFullVersion).setBackgroundColor(Color.LTGRAY)
            } else {
                findViewById<Button>(R.id.Purchase_Button_buyFullVersion)
                    .setTextSize(16f)
                findViewById<Button>(R.id.Purchase_Button_buyFullVersion).text = textForButton
                findViewById<Button>(R.id.Purchase_Button_buyFullVersion).setBackgroundColor(resources.getColor(R.color.colorAccent))
            }
        }
    }
}
