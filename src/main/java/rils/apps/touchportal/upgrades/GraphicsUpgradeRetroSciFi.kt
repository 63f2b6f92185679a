/*
 * Builds Android background drawables for the retro sci-fi button styles from a map of string
 * options keyed by short codes. getDrawable maps an option id to one private builder. Each builder
 * parses its colors with Color.parseColor, defaulting to white, and its sizes from the same map.
 * It returns a GradientDrawable, a LayerDrawable wrapping a stroke, a tinted bitmap from a vector
 * resource, or a custom drawable. No state is kept between calls, so builders can be called in any
 * order, and unknown ids or a missing direction for the bullet styles yield null.
 */
package rils.apps.touchportal.upgrades

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import rils.apps.touchportal.ButtonSizeInfo
import rils.apps.touchportal.R
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf1Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf2Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf3Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf4Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf5Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf6Drawable
import rils.apps.touchportal.upgrades.drawables.RetroSciFiBullitDrawable
import rils.apps.touchportal.upgrades.drawables.RetroSciFiConnectedCornerDrawable

object GraphicsUpgradeRetroSciFi {

    const val GUID = 501

    /**
     * Handles option ids 1 to 8, and any other id returns null. Style 2 is sized from
     * buttonSizeInfo, while style 7 receives buttonSize.x and buttonSize.y as its colspan and
     * rowspan arguments. Style 5 wraps the dot bitmap in a BitmapDrawable using the context's
     * resources.
     */
    fun getDrawable(
        context: Context,
        graphicsUpgradeOptionId: Int,
        data: HashMap<String, String?>,
        buttonSizeInfo: ButtonSizeInfo,
        buttonSize:Point
    ): Drawable? {
        return when (graphicsUpgradeOptionId) {
            1 -> getBlockBackground(data)
            2 -> getCornerBackground(data, buttonSizeInfo.width, buttonSizeInfo.height)
            3 -> getBulletBackground(context, data, true)
            4 -> getBulletBackground(context, data, false)
            5 -> BitmapDrawable(context.resources, getDotBackground(data, context))
            6 -> getLineBackground(data, context)
            7 -> getConnectCornerBackground(data, context,buttonSize.x,buttonSize.y)
            8 -> getDoubleLineBackground(data, context)
            else -> null
        }
    }
    private fun getWf6Drawable(context: Context, data: HashMap<String, String?>): Drawable {
        val gridCol = Color.parseColor(data["kLC"]?: "#ffffff")
        val edgeCol = Color.parseColor(data["kEC"]?: "#ffffff")
        val borderCol = Color.parseColor(data["kBC"]?: "#ffffff")
        val bg = data["kBG"]?: "None"
        val innerLine = data["kIL"]?: "false" == "true"
        return RetroSciFiWf6Drawable(
            context,
            gridCol,
            edgeCol,
            borderCol,
            bg,
            innerLine
        )
    }
    private fun getWf5Drawable(context: Context, data: HashMap<String, String?>): Drawable {
        val gridCol = Color.parseColor(data["kLC"]?: "#ffffff")
        val edgeCol = Color.parseColor(data["kEC"]?: "#ffffff")
        val borderCol = Color.parseColor(data["kBC"]?: "#ffffff")
        val bg = data["kBG"]?: "None"
        return RetroSciFiWf5Drawable(
            context,
            gridCol,
            edgeCol,
            borderCol,
            bg
        )
    }
    private fun getWf4Drawable(context: Context, data: HashMap<String, String?>): Drawable {
        val gridCol = Color.parseColor(data["kLC"]?: "#ffffff")
        val edgeCol = Color.parseColor(data["kEC"]?: "#ffffff")
        val borderCol = Color.parseColor(data["kBC"]?: "#ffffff")
        val bg = data["kBG"]?: "None"
        val innerLine = data["kIL"]?: "false" == "true"
        val innerDot = data["kID"]?: "false" == "true"
        return RetroSciFiWf4Drawable(
            context,
            gridCol,
            edgeCol,
            borderCol,
            bg,
            innerLine,
            innerDot
        )
    }
    private fun getWf3Drawable(context: Context, data: HashMap<String, String?>): Drawable {
        val gridCol = Color.parseColor(data["kLC"]?: "#ffffff")
        val edgeCol = Color.parseColor(data["kEC"]?: "#ffffff")
        val borderCol = Color.parseColor(data["kBC"]?: "#ffffff")
        val bg = data["kBG"]?: "None"
        val innerLine = data["kIL"]?: "false" == "true"
        val innerDot = data["kID"]?: "false" == "true"
        return RetroSciFiWf3Drawable(
            context,
            gridCol,
            edgeCol,
            borderCol,
            bg,
            innerLine,
            innerDot
        )
    }
    private fun getWf1Drawable(
        context: Context,
        data: HashMap<String, String?>,
        width: Int,
        height: Int
    ): Drawable {
        val gridCol = Color.parseColor(data["kLC"]?: "#ffffff")
        val edgeCol = Color.parseColor(data["kEC"]?: "#ffffff")
        val borderCol = Color.parseColor(data["kBC"]?: "#ffffff")
        val bg = data["kBG"]?: "None"
        val cornerRadius = data["kR"]?.toInt()?: 0
        val onePercent = minOf(width, height) * 0.01
        val dotSize = ( onePercent * (data["kM"]?.toInt()?: 0).toFloat()).toInt()
        return RetroSciFiWf1Drawable(
            context,
            gridCol,
            edgeCol,
            borderCol,
            cornerRadius,
            dotSize,
            bg
        )
    }

    private fun getWf2Drawable(context: Context, data: HashMap<String, String?>): Drawable {
        val gridCol = Color.parseColor(data["kLC"]?: "#ffffff")
        val edgeCol = Color.parseColor(data["kEC"]?: "#ffffff")
        val borderCol = Color.parseColor(data["kBC"]?: "#ffffff")
        val bg = data["kBG"]?: "None"
        val innerLine = data["kIL"]?: "false" == "true"
        val innerTop = data["kIT"]?: "false" == "true"
        return RetroSciFiWf2Drawable(
            context,
            gridCol,
            edgeCol,
            borderCol,
            bg,
            innerLine,
            innerTop
        )
    }
    /**
     * Option 1 draws a flat rectangle filled with kC, or white when kC is absent. Color.parseColor
     * throws IllegalArgumentException for a string it cannot parse.
     */
    fun getBlockBackground(data: HashMap<String, String?>): Drawable {
        return getSolidBackground(data["kC"]?:"#ffffff")
    }

    /**
     * A zero corner radius gives sharp square edges on GradientDrawable's default rectangle shape.
     */
    private fun getSolidBackground(hexColor: String): GradientDrawable {
        return GradientDrawable().apply {
            this.cornerRadius = 0f
            setColor(Color.parseColor(hexColor))
        }
    }



    private fun getCornerBackground(data: HashMap<String, String?>, buttonWidth: Int, buttonHeight: Int): Drawable {
        // The radius is 0.66 of the smaller button side, so a 100 by 200 button gets 66f.
        val radius = minOf( buttonHeight * 0.66f,buttonWidth* 0.66f)
        return GradientDrawable().apply {
            val color = data["kC"]?:"#ffffff"
            setColor(Color.parseColor(color))
            // cornerRadii holds x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left, so each branch rounds exactly one corner. Any other kO value, or none,
            // leaves all corners square.
            when (data["kO"]) {
                "Top Left" -> cornerRadii =
                    floatArrayOf(radius, radius, 0f, 0f, 0f, 0f, 0f, 0f)
                "Top Right" -> cornerRadii =
                    floatArrayOf(0f, 0f, radius, radius, 0f, 0f, 0f, 0f)
                "Bottom Right" -> cornerRadii =
                    floatArrayOf(0f, 0f, 0f, 0f, radius, radius, 0f, 0f)
                "Bottom Left" -> cornerRadii =
                    floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, radius, radius)
                else -> {
                }
            }
        }
    }

    /**
     * Returns null when kD is absent, so getDrawable yields null for options 3 and 4. Otherwise kD
     * is passed unchanged as the direction, and front (true for option 3, false for option 4)
     * becomes isOpen.
     */
    private fun getBulletBackground(context:Context,
        data: HashMap<String, String?>,
        front: Boolean
    ): Drawable? {
        val col =  Color.parseColor(data["kC"]?:"#ffffff")
        val orientation = data["kD"]
        return orientation?.let { RetroSciFiBullitDrawable(color = col, direction = it, isOpen = front) }
    }

    /**
     * Inflates a vector resource, tints the whole drawable with color and rasterises its current
     * state at its intrinsic size. Returns null if the resource cannot be created.
     */
    private fun createBulletDrawable(context: Context, id: Int, color: Int): Bitmap? {
        val vectorDrawable = VectorDrawableCompat.create(context.resources, id, null)
        vectorDrawable?.setTint(color)
        return vectorDrawable?.current?.toBitmap()
    }

    private fun getDoubleLineBackground(
        data: HashMap<String, String?>,
        context: Context
    ): Drawable {
        val col = Color.parseColor(data["kC"]?:"#ffffff")
        // kS is a width in dp, default 1, converted to pixels. A non-numeric kS throws
        // NumberFormatException.
        val lineWidth = ToolUtil.dpToPixels(context, (data["kS"]?.toInt()?:1).toFloat())
        // toString turns a missing kD into the text "null", which takes the else branch below.
        val orientation = data["kD"].toString()
        // Stroke only, with no fill, so an outline is drawn on all four sides until the insets
        // move some sides off the bounds.
        val lineDrawable = GradientDrawable().apply {
            setStroke(lineWidth, col)
        }
        val list = mutableListOf<Drawable>()
        list.add(lineDrawable)

        // Negative insets push the stroke of those sides outside the bounds
        var layerDrawable = LayerDrawable( list.toTypedArray()  )
        // "Horizontal" moves the top and bottom strokes out by one line width, leaving the left
        // and right edges drawn. Any other value hides left and right and leaves top and bottom
        // drawn.
        if(orientation=="Horizontal"){
            layerDrawable.setLayerInset(
                0,
                0,//left
                -(lineWidth+0),//top
                0,//right
                -(lineWidth+0)//bottom
            )
        }else {
            layerDrawable.setLayerInset(
                0,
                -(lineWidth+0),//left
                0,//top
                -(lineWidth+0),//right
                0//bottom
            )
        }

        return layerDrawable
    }

    /**
     * Single-edge variant of the stroke-and-inset approach. kD "Top", "Bottom" or "Left" keeps
     * that edge, and any other value, including a missing kD, keeps the right edge. Shifting a
     * side by lineWidth places its stroke just past the bounds: with a 3 px stroke and a left
     * inset of -3, the left stroke sits outside the visible area.
     */
    private fun getLineBackground(data: HashMap<String, String?>, context: Context): Drawable {
        val col = Color.parseColor(data["kC"]?:"#ffffff")
        val lineWidth = ToolUtil.dpToPixels(context, (data["kS"]?.toInt()?:1).toFloat())
        val orientation = data["kD"].toString()
        val lineDrawable = GradientDrawable().apply {
            setStroke(lineWidth, col)
        }
        val list = mutableListOf<Drawable>()
        list.add(lineDrawable)

        var layerDrawable = LayerDrawable( list.toTypedArray()  )

        // Negative insets push the stroke of those sides outside the bounds, leaving one side visible
        when(orientation){
            "Top"->{
                layerDrawable.setLayerInset(
                    0,
                    -(lineWidth+0),//left
                    0,//top
                    -(lineWidth+0),//right
                    -(lineWidth+0)//bottom
                )
            }
            "Bottom"->{
                layerDrawable.setLayerInset(
                    0,
                    -(lineWidth+0),//left
                    -(lineWidth+0),//top
                    -(lineWidth+0),//right
                    0//bottom
                )
            }
            "Left"->{
                layerDrawable.setLayerInset(
                    0,
                    0,//left
                    -(lineWidth+0),//top
                    -(lineWidth+0),//right
                    -(lineWidth+0)//bottom
                )
            }
            else -> {
                // Equals lineWidth and is used for the three hidden sides when the right edge is
                // kept.
                val v = -0+lineWidth
                layerDrawable.setLayerInset(
                    0,
                    -v,//left
                    -v,//top
                    0,//right
                    -v//bottom
                )
            }
        }

        return layerDrawable
    }

    /**
     * Maps the kD size names Small, Medium, Large and Full to a vector resource tinted with kC.
     * Any other value or a missing kD returns null.
     */
    private fun getDotBackground(data: HashMap<String, String?>,  context: Context): Bitmap? {
        val tintColor =Color.parseColor(data["kC"]?:"#ffffff")
        return when (data["kD"]) {
            "Medium" -> createBulletDrawable(
                context,
                R.drawable.retro_scifi_dot_medium,
                tintColor
            )
            "Full" -> createBulletDrawable(
                context,
                R.drawable.retro_scifi_dot_full,
                tintColor
            )
            "Large" -> createBulletDrawable(
                context,
                R.drawable.retro_scifi_dot_large,
                tintColor
            )
            "Small" -> createBulletDrawable(
                context,
                R.drawable.retro_scifi_dot_small,
                tintColor
            )
            else -> null
        }
    }


    private fun getConnectCornerBackground(
        data: HashMap<String, String?>,
        context: Context,
        colspan: Int,
        rowspan: Int
    ): Drawable {

        val color = Color.parseColor(data["kC"]?:"#ffffff")

        val lineWidth = 0
        val tempLineWidth = ToolUtil.dpToPixels(context, lineWidth.toFloat())

        // Only kD1 equal to "Top" and kD2 equal to "Left" set the start flags. Every other value,
        // including a missing key, leaves them false.
        val isStartTop = data["kD1"]
            .toString() == "Top"

        val isStartLeft = data["kD2"]
            .toString() == "Left"

        // kS1 and kS2 are read as plain ints, default 1, with no dp conversion. They are passed
        // next to colspan and rowspan respectively, matching the constructor's argument order.
        val vLineWidth = data["kS1"]?.toInt()?:1

        val hLineWidth = data["kS2"]?.toInt()?:1

       return RetroSciFiConnectedCornerDrawable(
            color,
            tempLineWidth,
            isStartTop,
            isStartLeft,
            colspan,
            vLineWidth,
            rowspan,
            hLineWidth
        )
    }

}
