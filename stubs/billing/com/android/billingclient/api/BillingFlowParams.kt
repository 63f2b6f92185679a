// Stand-in for the Play billing client (not served by the package registry). It answers unpaid:
// no purchase is ever found or made.
package com.android.billingclient.api

class BillingFlowParams private constructor() {

    class Builder internal constructor() {
        fun setSkuDetails(skuDetails: SkuDetails): Builder = this

        fun build(): BillingFlowParams = BillingFlowParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
