package rils.apps.touchportal.connection

/**
 * Receives either a Result on success or an ErrorResult on failure.
 */
interface CommunicatorResult {
    /**
     * @param result = The val message itself
     */
    fun onSuccess(result: Result)
    fun onFailed(result: ErrorResult)
}
