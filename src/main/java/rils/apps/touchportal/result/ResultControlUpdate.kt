/*
 * Carries a mutable integer result code, 0 by default, with named values for success,
 * success-and-rate and failure.
 */
package rils.apps.touchportal.result

class ResultControlUpdate(
    var resultCode: Int = RESULT_OK
) {
    companion object {
        const val RESULT_OK = 0

        const val RESULT_OK_AND_TRY_RATE = 1

        const val RESULT_FAILED = -1
    }
}
