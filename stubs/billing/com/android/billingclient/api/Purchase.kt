// Stand-in for the Play billing client (not served by the package registry). It answers unpaid:
// no purchase is ever found or made.
package com.android.billingclient.api

/**
 * The stand-in never makes one.
 */
class Purchase(
    val packageName: String,
    val purchaseToken: String,
    val skus: List<String>,
    val purchaseState: Int,
    val isAcknowledged: Boolean
) {
    object PurchaseState {
        const val PURCHASED = 1
    }
}
