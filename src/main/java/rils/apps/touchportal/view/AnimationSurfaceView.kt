/*
 * Decodes a base64 image, scales it to fit inside the view while keeping its aspect ratio, and
 * draws it centred. updateImageSettings holds the fit arithmetic and stores the target size, the
 * centring offsets and the image dimensions the fit was computed for. updateImage reuses those
 * values until the decoded dimensions change. While the view has no width, the parent's size or
 * the bitmap's own size is used instead, and the first onDraw recomputes the fit from the real
 * view size. Surface creation and surface size changes also recompute the fit.
 */
package rils.apps.touchportal.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.RelativeLayout

class AnimationSurfaceView@JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {
    /**
     * The scaled bitmap that onDraw draws; null until a decode succeeds.
     */
    var image:Bitmap? = null
    /**
     * Holds the string being decoded; updateImage empties it after each attempt that ends in
     * success or in a caught error.
     */
    var imageString = ""
    var correctedOffsetX = 0
    var correctedOffsetY = 0
    var isSetup = false
    /**
     * -1 marks the fit as not yet computed, which forces updateImage to compute it.
     */
    var correctedWidth = -1
    var correctedHeight = -1
    /**
     * The image dimensions the current fit was computed for; a decoded image of another size
     * triggers a new fit.
     */
    var previousWidth = 0
    var previousHeight = 0

    fun updateImage(base64: String) {
        imageString = base64
        if(imageString.isNotEmpty()) {
            try {
                val decodedBytes = Base64.decode(imageString, Base64.DEFAULT)
                val decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                // The fit is recomputed when it was never computed, when it has a zero size, or
                // when the new image's dimensions differ from the last ones.
                if (correctedWidth < 1 || correctedHeight < 1 || decodedBitmap.width != previousWidth || decodedBitmap.height != previousHeight) {
                    // A width of zero means the view is not laid out yet. The parent, which is
                    // cast to RelativeLayout, then provides the size; with no parent, the bitmap
                    // keeps its own size and the offsets stay as they were.
                    if (width == 0) {
                        if (parent != null) {
                            correctedWidth = (parent as RelativeLayout).width
                            updateImageSettings(
                                (parent as RelativeLayout).width,
                                (parent as RelativeLayout).height,
                                decodedBitmap.width,
                                decodedBitmap.height
                            )
                        } else {
                            correctedWidth = decodedBitmap.width
                            correctedHeight = decodedBitmap.height
                        }
                    } else {
                        updateImageSettings(width, height, decodedBitmap.width, decodedBitmap.height)
                    }
                }
                // Scaling to a size of 0 or less throws IllegalArgumentException, which is caught
                // below.
                image = Bitmap.createScaledBitmap(
                    decodedBitmap,
                    correctedWidth,
                    correctedHeight,
                    false
                )
            } catch (e: IllegalArgumentException) {
                // Malformed base64 makes Base64.decode throw IllegalArgumentException. Bytes that
                // are not an image make decodeByteArray return null, and the next width read
                // throws NullPointerException. Both errors are logged, and the previous image
                // stays.
                Log.e("Animation layer", "error: ${e.localizedMessage}")
            } catch (e: NullPointerException) {
                Log.e("Animation layer", "null error: ${e.localizedMessage}")
            }
            imageString = ""
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        image?.let {
            // On the first draw with an image, the fit is redone from the view's own size.
            // updateImage has already emptied imageString, so this call decodes nothing unless the
            // string was set again; in either case it invalidates.
            if(!isSetup) {
                updateImageSettings(width, height, it.width, it.height)
                isSetup = true
                updateImage(imageString)
            }
            canvas.drawBitmap(it, correctedOffsetX.toFloat(), correctedOffsetY.toFloat(), null)
        }
    }

    /**
     * Fits the image to the view's width when the height scaled to that width still fits,
     * otherwise fits it to the height, and centres it on the other axis. In a 300x200 view, a
     * 400x100 image is fitted to the width as 300x75 with offsetY 62, and a 100x400 image is
     * fitted to the height as 50x200 with offsetX 125.
     */
    private fun updateImageSettings(width: Int, height: Int, imageWidth: Int, imageHeight: Int) {
        val useWidth: Boolean = if (imageWidth > imageHeight) {
            val heightOffset = imageHeight * (width.toFloat() / imageWidth)
            heightOffset <= height
        }else {
            val widthOffset = imageWidth * (height.toFloat() / imageHeight)
            widthOffset > width
        }

        if(useWidth) {
            correctedWidth = width
            correctedHeight = (imageHeight * (width.toFloat() / imageWidth)).toInt()
            correctedOffsetX = 0
            correctedOffsetY = ((height-correctedHeight)*0.5).toInt()
        }else{
            correctedWidth = (imageWidth * (height.toFloat() / imageHeight)).toInt()
            correctedHeight = height
            correctedOffsetX = ((width-correctedWidth)*0.5).toInt()
            correctedOffsetY = 0
        }
        previousWidth = imageWidth
        previousHeight = imageHeight
    }

    /**
     * Without an image, the fit is computed for a 128x128 square; both callbacks use the view's
     * own width and height rather than the callback's arguments.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        updateImageSettings(this.width, this.height, image?.width ?: 128, image?.height ?: 128)
    }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        updateImageSettings(this.width, this.height, image?.width ?: 128, image?.height ?: 128)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        TODO("Not yet implemented")
    }
}
