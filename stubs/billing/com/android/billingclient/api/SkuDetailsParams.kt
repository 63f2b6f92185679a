// Stand-in for the Play billing client (not served by the package registry). It answers unpaid:
// no purchase is ever found or made.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>) {

    class Builder internal constructor() {
        private var skusList: List<String> = ArrayList()

        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = ArrayList(skusList)
            return this
        }

        fun setType(type: String): Builder = this

        fun build(): SkuDetailsParams = SkuDetailsParams(skusList)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
