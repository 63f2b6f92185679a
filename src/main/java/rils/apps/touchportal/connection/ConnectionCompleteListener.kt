/*
 * Callback interface with one argument-free completion notification, onComplete.
 */
package rils.apps.touchportal.connection

interface ConnectionCompleteListener {
    fun onComplete()
}
