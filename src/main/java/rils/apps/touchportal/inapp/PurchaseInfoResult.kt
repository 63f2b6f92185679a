/*
 * Immutable record of one item's sku, display name, state and error code.
 */
package rils.apps.touchportal.inapp

data class PurchaseInfoResult(
    val sku: String,
    val name: String,

    val state: Int,
    val errorCode: Int
)
