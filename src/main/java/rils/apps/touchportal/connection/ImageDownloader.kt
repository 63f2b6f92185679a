/*
 * Keeps a queue of image requests for images not yet on disk and sends one request message to the
 * desktop at a time. queueDownload appends the image's location and name, then calls
 * downloadImageIfAvailable only while the shared isSending flag is clear. downloadImageIfAvailable
 * takes the head of the queue, builds the request through MessageEnvelope and passes its JSON to
 * Communicator. A successful send clears the flag without taking the next entry, so later entries
 * wait for the next queueDownload call.
 */
package rils.apps.touchportal.connection

import android.content.Context
import rils.apps.touchportal.ImageUtil
import rils.apps.touchportal.StringIntPair
import rils.apps.touchportal.message.MessageEnvelope
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

object ImageDownloader {

    private val imageDownloadQueue: ArrayList<StringIntPair> = ArrayList()
    private val isSending: AtomicBoolean = AtomicBoolean(false)

    fun queueDownload(context: Context, imageData: ImageDownloadData) {
        // Images already stored on disk are never queued.
        if (!ImageUtil.isImageAvailableOnDisc(context, imageData.name)) {
            imageDownloadQueue.add(StringIntPair(imageData.location, imageData.name))
            if (!isSending.get()) downloadImageIfAvailable(context) // Start sending if idle
        }
    }
    private fun downloadImageIfAvailable(context: Context) {
        if (imageDownloadQueue.size > 0) {
            if (!isSending.get()) {
                // The flag is raised before the entry is removed, so a call made during this send
                // returns without touching the queue.
                isSending.set(true)
                // Pull out the item
                val imageDownloadData: StringIntPair
                try {
                    imageDownloadData = imageDownloadQueue.removeAt(0) // Grab first
                } catch (ex: Exception) {
                    isSending.set(false)
                    downloadImageIfAvailable(context) // Check for next
                    return
                }

                // Trigger request
                if (imageDownloadData.imageName == null || imageDownloadData.imageName == "") {
                    isSending.set(false)
                    downloadImageIfAvailable(context) // Check for next
                    return
                }
                val message = MessageEnvelope.createImageRequestMessage(
                    context,
                    imageDownloadData.imageName,
                    imageDownloadData.gridLocation.x,
                    imageDownloadData.gridLocation.y
                )

                // Trigger send
                Communicator.sendMessageToDesktop(message.toJsonString())
                isSending.set(false)
            }
        }
    }
}
