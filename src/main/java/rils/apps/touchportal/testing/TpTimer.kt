/*
 * Keeps a fixed start time and a last-call time that showTimings resets to the current time.
 */
package rils.apps.touchportal.testing

object TpTimer {

    val startTime = System.currentTimeMillis()
    var prefTime = System.currentTimeMillis()

    fun showTimings(name:String){
        prefTime = System.currentTimeMillis()
    }
}
