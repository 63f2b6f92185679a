/*
 * Callback that receives the list of purchase records found when purchases are restored.
 */
package rils.apps.touchportal.inapp

interface IRestorePurchases {

    fun onResult(result: ArrayList<PurchaseInfoResult>)

}
