package rils.apps.touchportal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.inapp.InAppManager

/**
 * Icons are stored under filesDir/icons; every name is checked to resolve inside that folder
 * before it is read or written.
 */
object ImageUtil {
    /**
     * Converts base64 String to a bitmap so we can draw it on the canvas.
     * @param base64String The string in base 64 for the image
     * @return Bitmap
     * @throws Exception if decoding fails
     */
    fun base64StringToBitmap(base64String: String): Bitmap {
        val imageAsBytes = Base64.decode(base64String, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
    }

    fun isImageAvailableOnDisc(context: Context, imageName: String): Boolean {
        val f = File(context.filesDir.absolutePath + "/" + "icons/" + imageName)
        // A name such as "../x.png" resolves outside icons and counts as not available, even if
        // that file exists.
        if (!isInsideFolder(File(context.filesDir.absolutePath + "/" + "icons"), f)) return false
        return f.exists()
    }

    private fun isInsideFolder(folder: File, file: File): Boolean {
        return try {
            // The trailing separator keeps a sibling like "icons2" from passing the prefix test,
            // and the icons folder itself never counts as inside.
            file.canonicalPath.startsWith(folder.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    @JvmStatic
    fun saveImage(context: Context, base64String: String, imageName: String, isBackgroundImage: Boolean): Boolean {
        Logger.logError("TP_TEST", "Saving image name: $imageName")
        Logger.logError("TP_TEST", "Saving image isBg: $isBackgroundImage")
    
        // Returning true reports the image as handled, so "ia_" images without the icon editor
        // upgrade are dropped quietly rather than as errors.
        if (imageName.startsWith("ia_") && !InAppManager.hasGraphicsUpgradeIconEditor) {
            Logger.logError("TP_TEST", "NOT Saving image name: $imageName No Icon Editor")
    
            return true
        }
    
        var out: FileOutputStream? = null
        var bitmap: Bitmap? = null
    
        // Created a directory where we will store our tiny images
        val folder = File(context.filesDir.absolutePath + "/" + "icons")
        folder.mkdirs()
        val file = File(context.filesDir.absolutePath + "/" + "icons", imageName)
        if (!isInsideFolder(folder, file)) {
            Logger.logError("TP_TEST", "NOT Saving image name: $imageName Invalid name")
            return false
        }
        // The old file is removed first, so a failed decode or write below leaves no image under
        // this name.
        if (file.exists()) file.delete()
    
        // GIFs are written straight from the decoded bytes
        if (imageName.contains(".gif")) {
            // GIF bytes go to disk as decoded, with no bitmap decode, no 128 px check and no
            // re-encoding.
            val bytes = base64String.toByteArray(Charsets.UTF_8)
            val decoded = Base64.decode(bytes, Base64.DEFAULT)
            try {
                if (!file.exists()) {
                    file.createNewFile()
                }
                FileOutputStream(file).use { out1 -> out1.write(decoded) }
            } catch (e: Exception) {
                Log.e("TP", "saveImage: " + e.localizedMessage)
                return false
            }
            return true
        }   // Try to create the bitmap and handle a possible OOM error
        try {
            bitmap = base64StringToBitmap(base64String)
        } catch (oom: OutOfMemoryError) {
            Logger.logError("TP_TEST", "Out of Memory Image is too big")
            ToolUtil.showMessage(context, "Image too big!", "The image $imageName is too big. There is not enough memory to load this image. Image will not be cached.")
    
            return false
        } catch (ex: Exception) {
            Logger.logError("TP_TEST", "Something when wrong when saving the image: " + ex.message)
            return false
        }
    
        // Lets check if the image is sane..
        if (bitmap == null) {
            Logger.logError("TP_TEST", "Bitmap is null")
            return false
        }
    
        // Lets check the size of the image to make sure we did not got a large image
        // NOTE: We allow bg images to be whatever size they want.
        if (!isBackgroundImage && (bitmap.width > 128 || bitmap.height > 128)) {
            bitmap.recycle()
            Logger.logError("TP_TEST", "Bitmap size is from " + bitmap.width + " x " + bitmap.height)
    
            return false
        }
    
        try {
            // Creates a FileOutputStream to our tiny images folder
            out = FileOutputStream(file)
            // Writes the image as JPEG or PNG depending on the file extension
            if (imageName.contains(".jpg") || imageName.contains(".jpeg")) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        } catch (e: Exception) {
            Logger.logError("TP_TEST", "Writing bitmap failed: " + e.message)
            bitmap.recycle()
            return false
        } finally {
            try {
                bitmap.recycle()
                out?.close()
            } catch (e: IOException) {
                Logger.logError("TP_TEST", "Failed cleanup of bitmap and stream")
                return false
            }
        }
        bitmap.recycle()
        return true
    }
}
