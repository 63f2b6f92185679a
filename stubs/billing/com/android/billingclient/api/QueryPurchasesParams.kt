// Stand-in for the Play billing client (not served by the package registry). It answers unpaid:
// no purchase is ever found or made.
package com.android.billingclient.api

class QueryPurchasesParams private constructor() {

    class Builder internal constructor() {
        fun setProductType(productType: String): Builder = this

        fun build(): QueryPurchasesParams = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
