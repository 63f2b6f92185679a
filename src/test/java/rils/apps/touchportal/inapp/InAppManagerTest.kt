/*
 * Checks InAppManager's purchase state with the default billing client and with purchases passed
 * in through handOverPurchase. Every test ends with lockAllUpgrades, because InAppManager is a
 * singleton whose unlocked flags and client outlive a test. After setup and a restore query
 * nothing is owned; after a handed-over purchase only that SKU is owned.
 */
package rils.apps.touchportal.inapp

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InAppManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun lock() = lockAllUpgrades(activity)

    @Test
    fun setUpAgainstTheStandInEverythingStaysLockedAndRestoringReportsNone() {
        InAppManager.setup(activity)
        var restored: List<PurchaseInfoResult>? = null
        InAppManager.updatePurchaseState(activity, object : IRestorePurchases {
            override fun onResult(result: ArrayList<PurchaseInfoResult>) { restored = result }
        })
        // Runs the posted callback; if it never comes, restored stays null and the assertion below
        // fails.
        ShadowLooper.idleMainLooper()

        assertEquals(emptyList<PurchaseInfoResult>(), restored)
        assertEquals(emptyList<String>(), ownedSkus())
    }

    @Test
    fun aProPurchaseHandedToTheListenerUnlocksProOnly() {
        handOverPurchase(activity, InAppManager.SKU_UPGRADE_PRO)

        assertEquals(listOf(InAppManager.SKU_UPGRADE_PRO), ownedSkus())
    }

    @Test
    fun aGraphicsUpgradePurchaseIsAcknowledgedAndUnlocksThatUpgradeOnly() {
        handOverPurchase(activity, InAppManager.SKU_UPGRADE_RGB)

        assertEquals(listOf(InAppManager.SKU_UPGRADE_RGB), ownedSkus())
        // Of these five ids only "201" reports unlocked after the RGB purchase.
        assertEquals(listOf("201"), listOf("101", "201", "501", "601", "701").filter { InAppManager.isUnlocked(it) })
    }
}
