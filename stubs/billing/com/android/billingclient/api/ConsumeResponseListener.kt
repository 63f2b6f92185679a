// Stand-in for the Play billing client (not served by the package registry). It answers unpaid:
// no purchase is ever found or made.
package com.android.billingclient.api

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
