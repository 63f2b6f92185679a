/*
 * Uses the same codes as the control result, but as a data class, so two results with equal codes
 * compare equal.
 */
package rils.apps.touchportal.result

data class ResultImageUpdate(
    var resultCode: Int = RESULT_OK
) {
    companion object {
        const val RESULT_OK = 0

        const val RESULT_OK_AND_TRY_RATE = 1

        const val RESULT_FAILED = -1
    }
}
