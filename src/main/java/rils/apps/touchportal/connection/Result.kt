package rils.apps.touchportal.connection

/**
 * What CommunicatorResult.onSuccess receives.
 */
class Result
