package rils.apps.touchportal.inapp

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import org.robolectric.shadows.ShadowLooper

/**
 * Test-only purchases: a billing client that owns one new (not yet acknowledged) purchase, where
 * the stand-in owns none.
 */
private class OwningBillingClient(private val purchase: Purchase) : BillingClient(InAppManager) {
    private val main = Handler(Looper.getMainLooper())

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        main.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), listOf(purchase)) }
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }
}

/** What the store does after a paid flow: tells InAppManager's purchase listener about the purchase of [sku]. */
fun handOverPurchase(activity: Activity, sku: String) {
    val purchase = Purchase(activity.packageName, "token-$sku", listOf(sku), Purchase.PurchaseState.PURCHASED, false)
    InAppManager.attachActivity(activity)
    InAppManager.billingClient = OwningBillingClient(purchase)
    InAppManager.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(purchase))
    ShadowLooper.idleMainLooper()
}

/** The products InAppManager reports as owned. */
fun ownedSkus() = listOf(
    InAppManager.SKU_UPGRADE_PRO, InAppManager.SKU_MULTIPLE_DEVICES, InAppManager.SKU_UPGRADE_ICON_EDITOR,
    InAppManager.SKU_UPGRADE_EDGE, InAppManager.SKU_UPGRADE_RGB, InAppManager.SKU_UPGRADE_RETRO_SCIFI
).filter { InAppManager.isOwningSku(it) }

/** InAppManager outlives a test: back to the stand-in client with nothing owned. */
fun lockAllUpgrades(context: Context) {
    InAppManager.billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(InAppManager).build()
    with(InAppManager) {
        hasUpgradePro = false; hasGraphicsUpgradeEdges = false; hasGraphicsUpgradeRgb = false
        hasGraphicsUpgradeWaves = false; hasGraphicsUpgradeRetroLC = false; hasGraphicsUpgradeIconEditor = false
        hasUpgradeSliders = false; hasUpgradeMultipleDevices = false; hasGraphicsUpgradeEighties = false
        customSkusOwned.clear()
    }
}
