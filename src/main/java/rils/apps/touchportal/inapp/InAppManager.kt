/*
 * Manages in-app purchases: it loads a remote list of custom product ids, asks the billing client
 * for product details and owned purchases, and turns those purchases into per-upgrade ownership
 * flags that the rest of the app reads. setup must run first, because it creates the billing
 * client and connects it. Once the connection is ready, a background loader fetches the custom
 * ids, or falls back to a preferences cache. The loader then triggers the product-detail and
 * purchase-state queries. All state lives in this singleton and is shared across screens: the
 * flags, the custom id lists, the detail map and a weak activity reference.
 */
package rils.apps.touchportal.inapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.CountDownLatch

import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.base.Logger

/**
 * Singleton registered with the billing client as both its purchase-update listener and its
 * consume listener, so every billing callback comes back here.
 */
object InAppManager : PurchasesUpdatedListener,
    ConsumeResponseListener {

    const val SKU_UPGRADE_PRO = "touchportal_full_version"
    const val SKU_UPGRADE_SLIDERS = "tp_uprade_sliders"
    const val SKU_UPGRADE_EDGE = "tp_graphics_upgrade_edge"
    const val SKU_UPGRADE_EIGHTIES = "tp_graphics_upgrade_eighties"
    const val SKU_UPGRADE_RGB = "tp_graphics_upgrade_rgb"
    const val SKU_UPGRADE_RETRO_SCIFI = "tp_graphics_upgrade_retro_scifi"
    const val SKU_UPGRADE_ICON_EDITOR = "tp_graphics_upgrade_icon_editor"
    const val SKU_MULTIPLE_DEVICES = "tp_upgrade_multiple_devices"

    /**
     * Local broadcast action sent after each successful purchase query, so listeners can refresh
     * whatever depends on the ownership flags.
     */
    const val UPGRADE_INFO_CHANGE  = "UPGRADE_INFO_CHANGE"

    /**
     * Held weakly so that the singleton does not keep a finished activity alive; callbacks that
     * need an activity return early or skip their work when it has been cleared. Reading it before
     * setup or attachActivity throws, since it is lateinit.
     */
    lateinit var refActivity: WeakReference<Activity>

    /**
     * Assigned only in setup; calls that reach it earlier throw, except updatePurchaseState, which
     * waits up to two seconds for it.
     */
    lateinit var billingClient: BillingClient

    /**
     * Product details keyed by sku. updateSkuDetails clears and refills it, and purchase reads it
     * to skip a per-item lookup.
     */
    val skuDetailsMap = HashMap<String, SkuDetails>()

    var hasGraphicsUpgradeEighties = false


    /**
     * Builds the client with this object as purchase listener and starts connecting. When setup
     * finishes, whatever the result code, the remote product list is loaded, and that load goes on
     * to the detail and purchase queries.
     */
    fun setup(activity: Activity) {
        refActivity = WeakReference(activity)
        billingClient =
            BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Logger.log("InApp Purchase", "Service disconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Logger.log("InApp Purchase", "Service started and setup")
                updateAvailableSkus()
            }

        })
    }

    /**
     * Replaces the activity used for dialogs and preferences; the old reference is cleared only if
     * one was ever set, because touching an uninitialized lateinit throws.
     */
    fun attachActivity(activity: Activity) {
        if (::refActivity.isInitialized) refActivity.clear()
        refActivity = WeakReference(activity)
    }

    /**
     * Does not read purchasesList; on an OK result it re-queries every owned purchase, so the
     * flags are rebuilt from the full set rather than from this one update.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchasesList: MutableList<Purchase>?
    ) {
        val activity = refActivity.get() ?: return
        if (!BillingResultHandler(billingResult).isOkOrShowMessage(activity)) return
        updatePurchaseState(activity)
    }

    /**
     * Only the first sku of the purchase is considered. OK or ITEM_ALREADY_OWNED marks it owned,
     * DEVELOPER_ERROR marks it not owned, and any other response code leaves its flag as it was.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        Logger.log("InApp Purchase", "Acknowledging purchase: ${purchase.packageName}")
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient.acknowledgePurchase(params) {
            Logger.log("InApp Purchase", "Acknowledging purchase responsecode : ${it.responseCode}")
            if (it.responseCode == BillingClient.BillingResponseCode.OK || it.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                setOwningBySku(purchase.skus[0], true)
               }
                else if (it.responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                setOwningBySku(purchase.skus[0], false)
              }
        }

    }

    /**
     * Runs on the result of consumePurchase; it only checks the result, which may show a message,
     * and logs. No flag changes here.
     */
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        val activity = refActivity.get() ?: return
        if (!BillingResultHandler(billingResult).isOkOrShowMessage(activity)) return
        Log.e("TP", "Consume success")
        Logger.log("InApp Purchase", "Consume success")
    }

    /**
     * Consumption is asynchronous; this object receives the outcome in onConsumeResponse.
     */
    fun consumePurchase(purchaseToken: String) {
        val consumeParams =
            ConsumeParams.newBuilder().setPurchaseToken(purchaseToken)
                .build()
        billingClient.consumeAsync(consumeParams, this)
    }

    /**
     * Polls in 100 ms steps and blocks the calling thread for up to two seconds if the client is
     * not yet built. It then queries in-app purchases and fills resultList, which reaches
     * restoreListener on every path.
     */
    fun updatePurchaseState(context: Context, restoreListener: IRestorePurchases? = null) {

        val resultList = ArrayList<PurchaseInfoResult>()

        val entryTime = System.currentTimeMillis()

        // Give the billing client up to two seconds to be created
        while (!::billingClient.isInitialized && System.currentTimeMillis()  < entryTime+2000) {
            Thread.sleep(100)
        }

        if (!::billingClient.isInitialized) {

            // Reports a single entry with 999 as the last argument and skips the query entirely.
            resultList.add(PurchaseInfoResult("error", "Not Initialized", -1, 999))
            restoreListener?.onResult(resultList)

            return
        }

        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.INAPP).build()
        ) { billingResult, purchases ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchase in purchases) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

                        // Only the first sku of each purchase decides which flag changes.
                        when (purchase.skus[0]) {

                            SKU_UPGRADE_PRO -> {
                                // Set true even before acknowledgement, and the listener hears of
                                // it only if one was attached.
                                hasUpgradePro = true
                                if (::listener.isInitialized) listener.onPurchaseSuccesfull()
                            }
                            SKU_UPGRADE_SLIDERS -> hasUpgradeSliders = true
                            // These flags follow acknowledgement, so a new purchase stays locked
                            // here until the acknowledgePurchase callback sets it through
                            // setOwningBySku.
                            SKU_UPGRADE_EDGE -> hasGraphicsUpgradeEdges = purchase.isAcknowledged
                            SKU_UPGRADE_EIGHTIES -> hasGraphicsUpgradeEighties = true
                            SKU_UPGRADE_RGB -> hasGraphicsUpgradeRgb = purchase.isAcknowledged
                            SKU_UPGRADE_RETRO_SCIFI -> hasGraphicsUpgradeRetroLC =
                                purchase.isAcknowledged
                            SKU_UPGRADE_ICON_EDITOR -> hasGraphicsUpgradeIconEditor =
                                purchase.isAcknowledged
                            SKU_MULTIPLE_DEVICES -> hasUpgradeMultipleDevices =
                                purchase.isAcknowledged
                            else -> {

                                // Lowercased so that the markers match regardless of case. For
                                // example, "Custom_InApp_TP_aa_cc_1" becomes
                                // "custom_inapp_tp_aa_cc_1", which contains "_aa_" and "_cc_" and
                                // so sets hasUpgradePro and hasUpgradeMultipleDevices.
                                val lcSku =  purchase.skus[0].lowercase()

                                // Custom products carry markers in their SKU for the upgrades they unlock
                                if (lcSku.contains("custom_inapp_tp_")) {
                                    if (lcSku.contains("_aa_")) {
                                        hasUpgradePro = purchase.isAcknowledged
                                        if (::listener.isInitialized) listener.onPurchaseSuccesfull()
                                    }
                                    if (lcSku.contains("_bb_")) hasGraphicsUpgradeIconEditor = purchase.isAcknowledged
                                    if (lcSku.contains("_cc_")) hasUpgradeMultipleDevices = purchase.isAcknowledged
                                    if (lcSku.contains("_dd_")) hasGraphicsUpgradeEdges = purchase.isAcknowledged
                                    if (lcSku.contains("_ee_")) hasGraphicsUpgradeRgb = purchase.isAcknowledged
                                    if (lcSku.contains("_ff_")) hasGraphicsUpgradeRetroLC = purchase.isAcknowledged

                                    // Stored in lowercase; isOwningSku compares the exact string
                                    // it is given, so callers must pass the lowercase form.
                                    if (purchase.isAcknowledged) customSkusOwned.add(lcSku)
                                } else {
                                        Logger.log("InApp Purchase", "Unknown in-app product found: ${purchase.packageName}")
                                }
                            }

                        }

                        // An acknowledgement is sent for each purchased item that has none yet;
                        // its callback then sets the matching flag.
                        if (!purchase.isAcknowledged) acknowledgePurchase(purchase)

                            // Entries for purchased items carry 0 as the last argument.
                            resultList.add(PurchaseInfoResult(purchase.skus[0], getUpgradeNameBySku(purchase.skus[0]), purchase.purchaseState, 0))



                    } else {

                        // Purchases in any other state, such as pending, are reported with 111 and
                        // change no flag.
                        resultList.add(PurchaseInfoResult(purchase.skus[0], getUpgradeNameBySku(purchase.skus[0]), purchase.purchaseState, 111))
                        Logger.log("TP_TEST", "SKU: ${purchase.skus[0]} - Purchase state: ${purchase.purchaseState} - does not have the Purchased state. It might still be pending waiting on payment processing.")
                    }
                }

                // Broadcast only when the query succeeded, after every flag for this pass has been
                // set.
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent(UPGRADE_INFO_CHANGE))

              }
              else {

                    // A failed query adds one entry with 998 and sends no broadcast.
                    resultList.add(PurchaseInfoResult("error", "Querying purchased failed", -1, 998))
            }

            restoreListener?.onResult(resultList)

        }
    }

    /**
     * Display name for a result entry. Skus without their own branch get the generic label, so
     * SKU_UPGRADE_SLIDERS yields "Value Pack (tp_uprade_sliders)".
     */
    private fun getUpgradeNameBySku(sku: String): String {
        return when (sku) {
            SKU_UPGRADE_PRO -> "Pro Upgrade"
            SKU_UPGRADE_EDGE -> "Edge Upgrade"
            SKU_UPGRADE_RGB -> "RGB Upgrade"
            SKU_UPGRADE_RETRO_SCIFI -> "RetroLC Upgrade"
            SKU_UPGRADE_ICON_EDITOR -> "Icon Editor Upgrade"
            SKU_MULTIPLE_DEVICES -> "Multiple Devices Upgrade"
            else -> "Value Pack ($sku)"
        }
    }

    /**
     * Uses cached details when the map has them. Otherwise it fetches details for this one sku on
     * a worker thread, because retrieveSkuDetails blocks. Details fetched this way are not added
     * to skuDetailsMap.
     */
    fun purchase(sku: String, activity: Activity) {
        if (!skuDetailsMap.containsKey(sku)) {
            // retrieveSkuDetails waits for an answer that arrives on the UI thread
            Thread {
            // A null result posts a failure dialog to the UI thread, because dialogs cannot be
            // shown from this worker thread.
            retrieveSkuDetails(sku)?.let {
                val flowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(it)
                        .build()
                billingClient.launchBillingFlow(activity, flowParams)
            }
                ?: activity.runOnUiThread { ToolUtil.showMessage(activity, "Failed", "Could not retrieve information from Google servers for this purchase. Please ensure you are on the latest version of Touch Portal. Also ensure you are connected to the internet and ensure the Google Play store AND the Google Play services are up to date.") }
            }.start()

        } else {
            // The containsKey check just above means this lookup finds details, so the billing
            // flow launches directly.
            skuDetailsMap[sku]?.let {
                val flowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(it)
                        .build()
                billingClient.launchBillingFlow(activity, flowParams)
            }
        }
    }

    /**
     * Starts the background load; its onPostExecute continues with updateSkuDetails and
     * updatePurchaseState.
     */
    fun updateAvailableSkus() {
        Logger.log("InApp Purchase", "Updating items")
        RemoteItemsLoader().execute("https://updates.vendor.example/updates/inapp/all_inapps.txt")
    }

    /**
     * Queries details for the fixed skus plus every custom sku loaded so far, and replaces the
     * whole map with the answer. The response code is not checked, and a null list leaves the map
     * empty.
     */
    fun updateSkuDetails() {
        val shortList = ArrayList<String>()
        shortList.add(SKU_UPGRADE_PRO)
        shortList.add(SKU_UPGRADE_SLIDERS)
        shortList.add(SKU_UPGRADE_EDGE)
        shortList.add(SKU_UPGRADE_EIGHTIES)
        shortList.add(SKU_UPGRADE_RGB)
        shortList.add(SKU_UPGRADE_RETRO_SCIFI)
        shortList.add(SKU_UPGRADE_ICON_EDITOR)
        shortList.add(SKU_MULTIPLE_DEVICES)

        // Empty if the remote list has not arrived yet, which is why onPostExecute calls this
        // method only after filling the list.
        shortList.addAll(customAllSkus)

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(shortList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build(),
            SkuDetailsResponseListener { _, skuDetailsList ->
                skuDetailsMap.clear()
                skuDetailsList?.let {
                    for (item in it) {
                        skuDetailsMap[item.sku] = item
                    }
                }
            }
        )
    }

    /**
     * Custom product ids from the remote file or its cache; each load appends to the list rather
     * than replacing it.
     */
    val customAllSkus = ArrayList<String>()
    /**
     * Lowercased skus of acknowledged custom purchases, checked by isOwningSku for any sku without
     * its own flag.
     */
    val customSkusOwned = ArrayList<String>()

    interface InAppPurchaseListener {
        fun onPurchaseSuccesfull()
    }

    /**
     * Optional; every use is guarded by isInitialized, so purchases are processed even when no
     * listener is attached.
     */
    lateinit var listener: InAppPurchaseListener

    fun attachListener(listener: InAppPurchaseListener) {
        this.listener = listener
    }

    /**
     * Ownership flags start false each process run. updatePurchaseState and the acknowledge
     * callback set them, and only setOwningBySku can turn them back to false.
     */
    var hasUpgradePro = false
    var hasGraphicsUpgradeEdges = false
    var hasGraphicsUpgradeRgb = false
    var hasGraphicsUpgradeWaves = false
    var hasGraphicsUpgradeRetroLC = false
    var hasGraphicsUpgradeIconEditor = false
    var hasUpgradeSliders = false
    var hasUpgradeMultipleDevices = false


    /**
     * Fixed upgrades read their flag; any other sku, including custom ones, is looked up in
     * customSkusOwned.
     */
    fun isOwningSku(sku: String): Boolean {
        return when (sku) {
            SKU_UPGRADE_PRO -> hasUpgradePro
            SKU_UPGRADE_EDGE -> hasGraphicsUpgradeEdges
            SKU_UPGRADE_RGB -> hasGraphicsUpgradeRgb
            SKU_UPGRADE_RETRO_SCIFI -> hasGraphicsUpgradeRetroLC
            SKU_UPGRADE_ICON_EDITOR -> hasGraphicsUpgradeIconEditor
            SKU_MULTIPLE_DEVICES -> hasUpgradeMultipleDevices
            else -> customSkusOwned.contains(sku)
        }
    }

    /**
     * For skus without their own flag, the contains checks keep customSkusOwned free of
     * duplicates: a sku is added once when owned and removed when not.
     */
    private fun setOwningBySku(sku: String, isOwning: Boolean) {
        when (sku) {
            SKU_UPGRADE_PRO -> hasUpgradePro = isOwning
            SKU_UPGRADE_EDGE -> hasGraphicsUpgradeEdges = isOwning
            SKU_UPGRADE_RGB -> hasGraphicsUpgradeRgb = isOwning
            SKU_UPGRADE_RETRO_SCIFI -> hasGraphicsUpgradeRetroLC = isOwning
            SKU_UPGRADE_ICON_EDITOR -> hasGraphicsUpgradeIconEditor = isOwning
            SKU_MULTIPLE_DEVICES -> hasUpgradeMultipleDevices = isOwning
            else -> {
                if (!customSkusOwned.contains(sku) && isOwning) customSkusOwned.add(sku) else if (customSkusOwned.contains(sku) && !isOwning) customSkusOwned.remove(sku)
            }
        }
    }

    /**
     * Maps a string id to an ownership flag; "-1" always counts as unlocked, and unknown ids count
     * as locked.
     */
    fun isUnlocked(idRaw: String): Boolean {
        return when (idRaw) {
            "101" -> hasGraphicsUpgradeEdges
            "201" -> hasGraphicsUpgradeRgb
            "501" -> hasGraphicsUpgradeRetroLC
            "601" -> hasGraphicsUpgradeIconEditor
            "701" -> hasUpgradeMultipleDevices
            "-1" -> true
            else -> false
        }
    }

    /**
     * Integer counterpart of isUnlocked, with the result inverted. For example, 201 with
     * hasGraphicsUpgradeRgb false returns true, and -1 returns false before the when is reached.
     */
    fun isNotUnlocked(guId: Int): Boolean {
        if (guId == -1) return false
        return when (guId) {
            101 -> !hasGraphicsUpgradeEdges
            201 -> !hasGraphicsUpgradeRgb
            501 -> !hasGraphicsUpgradeRetroLC
            601 -> !hasGraphicsUpgradeIconEditor
            701 -> !hasUpgradeMultipleDevices
            else -> true
        }
    }

    /**
     * Downloads a text list off the main thread, one id per non-blank line, and hands the lines to
     * onPostExecute.
     */
    private class RemoteItemsLoader : AsyncTask<String, Void, List<String>>() {
        override fun doInBackground(vararg urls: String): List<String> {
            // Nothing to load without a URL
            if (urls.isEmpty()) return emptyList()

            val urlString = urls[0]
            val resultList = mutableListOf<String>()

            try {
                val url = URL(urlString)
                val connection = url.openConnection()
                val input = BufferedReader(InputStreamReader(connection.getInputStream()))

                // Read file line by line, skipping blank lines
                input.useLines { lines ->
                    lines.forEach { line ->
                        if (line.isNotBlank()) {
                            resultList.add(line)
                        }
                    }
                }

                // If url is from all_inapps.txt, fallback to cache or update it
                if (urlString.contains("all_inapps.txt")) {
                    if (resultList.isEmpty()) {
                        InAppManager.customAllSkus.addAll(loadFromCache())
                        Logger.log("InApp Purchase", "Cannot retrieve full list of in-app purchases, using cache.")
                    } else {
                        updatePersistentCache(resultList)
                    }
                }

            } catch (ex: Exception) {
                // Any failure, including network errors, is only logged and the lines read so far
                // are returned; on this path the cache is not consulted.
                Logger.logError("Upgrades", "Error retrieving temporary Upgrade info: ${ex.message}")
            }

            return resultList
        }

        /**
         * Returns an empty list when the activity is gone or nothing has been cached yet.
         */
        fun loadFromCache(): List<String> {
            val activity = InAppManager.refActivity.get()
            return activity?.let {
                PreferenceManager.getDefaultSharedPreferences(it)
                    ?.getStringSet("cachedSkus", emptySet())
                    ?.toList()
                    ?: emptyList()
            } ?: emptyList()
        }

        /**
         * Runs on the UI thread. An empty result also shows the dialog when the cache was used,
         * because cached ids never enter result. Either way it goes on to refresh details and
         * purchase state.
         */
        override fun onPostExecute(result: List<String>) {
            if (result.isNotEmpty()) {
                InAppManager.customAllSkus.addAll(result)
            } else {
                InAppManager.refActivity.get()?.apply {
                    runOnUiThread {
                        Logger.logError("InApp Purchase", "We could not retrieve purchase information of the Value Packs. Maybe internet is currently not available. Please enable your internet connection and fully restart the Touch Portal application.")
                        ToolUtil.showMessage(
                            this,
                            "Important",
                            "We could not retrieve purchase information of the Value Packs. Maybe internet is currently not available. Please enable your internet connection and fully restart the Touch Portal application."
                        )
                    }
                }
            }

            InAppManager.updateSkuDetails()
            InAppManager.refActivity.get()?.let { InAppManager.updatePurchaseState(it) }
        }

        /**
         * Stores the ids under the same key that loadFromCache reads, replacing any earlier set;
         * apply writes in the background.
         */
        fun updatePersistentCache(newList: List<String>) {
            val activity = InAppManager.refActivity.get()
            activity?.let {
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(it)
                val editor = sharedPrefs?.edit()
                editor?.putStringSet("cachedSkus", newList.toSet())
                editor?.apply()
            }
        }
    }


    /**
     * Turns the asynchronous detail query into a blocking call. It must not run on the thread that
     * delivers the callback, or await would never return. Any non-OK result, or an empty list,
     * yields null.
     */
    fun retrieveSkuDetails(sku: String): SkuDetails? {
        var result: SkuDetails? = null

        val list = arrayListOf<String>(sku)
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(list).setType(BillingClient.SkuType.INAPP)
            .build()

        val latch = CountDownLatch(1)

        // Blocks until the asynchronous query has answered
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == 0) {
                result = skuDetailsList?.firstOrNull()
            }
            latch.countDown()
        }
        latch.await()
        return result
    }

    fun restoreAllPurchases(): Int {

        return 0

    }

}
