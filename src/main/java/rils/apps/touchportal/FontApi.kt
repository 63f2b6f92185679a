package rils.apps.touchportal

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.res.ResourcesCompat

/**
 * Util class to provide additional font information for TouchPortal Font.
 */
object FontApi {

    /**
     * Returns info relevant to rendering a single line to sprite
     * result[0] number of pixels     to reserve for a single line
     * result[1] number of pixels     to offset text origin from top of reserved space
     *
     * What is difference between this and getTextHeight?
     * Same font size makes this usually smaller than that, but more accurately represent a fontSize given, for the single line.
     */
    fun calculateSingleLineInfo(context: Context, fontSize: Int, fontFamily: String): FloatArray {
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.textSize = fontSize.toFloat()
        // Colour does not change the metrics measured here.
        textPaint.color = Color.WHITE
        textPaint.typeface = getFontTypeFace(context, fontFamily)
        // ascent() is negative because it lies above the baseline, so negating it and adding
        // descent gives the full line height. For example, ascent -28 and descent 7 reserve 35 px.
        val reserveSize = -textPaint.ascent() + textPaint.descent()
        val alphaSize = Rect()
        // "Hgl" spans the cap height, an ascender and a descender, so its bounds approximate the
        // inked height of a typical line.
        textPaint.getTextBounds("Hgl", 0, 3, alphaSize)
        // The offset is usually zero or negative because the ink is shorter than the reserved
        // height. For example, bounds 31 and reserve 35 give -4.
        return floatArrayOf(reserveSize, alphaSize.height() - reserveSize)
    }

    /**
     * Matching is exact and case-sensitive. Any unlisted name falls back to Typeface.DEFAULT.
     */
    fun getFontTypeFace(context: Context, fontFamily: String): Typeface? {
        when (fontFamily) {
            "Abril" -> return ResourcesCompat.getFont(context, R.font.abrilfatfaceregular)
            "David Libre" -> return ResourcesCompat.getFont(context, R.font.david_libre_regular)
            "Dosis" -> return ResourcesCompat.getFont(context, R.font.dosis_regular)
            "Heebo" -> return ResourcesCompat.getFont(context, R.font.heebo_regular)
            "Khand" -> return ResourcesCompat.getFont(context, R.font.khand_regular)
            "Saira" -> return ResourcesCompat.getFont(context, R.font.sairaextracondensedsemibold)
            "Rajdhani" -> return ResourcesCompat.getFont(context, R.font.rajdhani_regular)
            "Segment 7" -> return ResourcesCompat.getFont(context, R.font.segment7_regular)
            "Roboto Slab" -> {
                // The full variant is tried first. If that resource is not found, the regular one
                // is loaded instead. Crimson and Quicksand follow the same pattern.
                return try {
                    ResourcesCompat.getFont(context, R.font.robotoslabfull)
                } catch (e: Resources.NotFoundException) {
                    ResourcesCompat.getFont(context, R.font.robotoslabregular)
                }
            }
            "D-DIN Pro" -> return ResourcesCompat.getFont(context, R.font.ddin_pro_regular)
            "Fredoka One" -> return ResourcesCompat.getFont(context, R.font.fredoka_one_regular)
            "Exeter" -> return ResourcesCompat.getFont(context, R.font.ebh_alt_regular)
            "Indie Flower" -> return ResourcesCompat.getFont(context, R.font.indieflowerregular)
            "Shadows Into Light" -> return ResourcesCompat.getFont(context, R.font.shadowsintolightregular)
            "Suez One" -> return ResourcesCompat.getFont(context, R.font.suez_one_regular)
            "Poiret" -> return ResourcesCompat.getFont(context, R.font.poiret_one_regular)
            "Syne Mono" -> return ResourcesCompat.getFont(context, R.font.synemonoregular)
            "VT 323" -> return ResourcesCompat.getFont(context, R.font.vt323_regular)
            "Electrolize" -> return ResourcesCompat.getFont(context, R.font.electrolize_regular)
            "Crimson" -> {
                return try {
                    ResourcesCompat.getFont(context, R.font.crimsontextfull)
                } catch (e: Resources.NotFoundException) {
                    ResourcesCompat.getFont(context, R.font.crimsontextregular)
                }
            }
            "Dancing" -> return ResourcesCompat.getFont(context, R.font.dancingscriptbold)
            "Quicksand" -> {
                return try {
                    ResourcesCompat.getFont(context, R.font.quicksandfull)
                } catch (e: Resources.NotFoundException) {
                    ResourcesCompat.getFont(context, R.font.quicksandregular)
                }
            }
            "Source Code Pro" -> return ResourcesCompat.getFont(context, R.font.sourcecodepro_regular)
            "Open Sans" -> return ResourcesCompat.getFont(context, R.font.opensanscondensedlight)
            "Montserrat Alt" -> return ResourcesCompat.getFont(context, R.font.montserrat_alt_regular)
            "Unbounded" -> return ResourcesCompat.getFont(context, R.font.unbounded_regular)
            "Noto Sans" -> return ResourcesCompat.getFont(context, R.font.noto_sans_regular)
            else -> return Typeface.DEFAULT
        }
    }

    /**
     * Get the height and layout This only provide internal use for the actual text measurement.
     * This at the moment only provide text size provided.
     * To fix a line and/or target text area to be specific size,
     * you will need to perform your own logic to determine the best size.
     *
     * @param context    application context .
     * @param text       to be measured.
     * @param fontSize   size of the font in pixel.
     * @param fontFamily name of font to be used
     * @return StaticLayout of the text.
     */
    fun getTextHeight(context: Context, text: String, fontSize: Float, maxWidth: Int, fontFamily: String): StaticLayout {
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true
        textPaint.textSize = fontSize
        textPaint.typeface = getFontTypeFace(context, fontFamily)
        // Lines wrap at maxWidth. Line spacing is doubled, and includePad adds font padding, so a
        // line here is taller than the one calculateSingleLineInfo reports.
        return StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 2.0f, 0.0f, true)
    }
}
