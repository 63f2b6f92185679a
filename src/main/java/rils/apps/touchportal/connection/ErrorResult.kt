package rils.apps.touchportal.connection

/**
 * What CommunicatorResult.onFailed receives.
 */
class ErrorResult
