// Stand-in for the Play billing client (not served by the package registry). It answers unpaid:
// no purchase is ever found or made.
package com.android.billingclient.api

/**
 * Holds only the product id; its title is that id and it has no description or price.
 */
class SkuDetails(val sku: String) {
    val title: String = sku
    val description: String = ""
    val price: String = ""
}
