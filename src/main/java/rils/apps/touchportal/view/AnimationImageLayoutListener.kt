/*
 * Runs once on the next global layout of the given view: it unregisters itself, then passes the
 * stored base64 image to updateImage.
 */
package rils.apps.touchportal.view

import android.view.ViewTreeObserver

class AnimationImageLayoutListener(private val view: AnimationSurfaceView, private val base64: String): ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        view.updateImage(base64)
    }
}
