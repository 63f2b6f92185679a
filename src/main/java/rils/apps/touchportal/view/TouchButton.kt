/*
 * Renders one grid button of a page as a LinearLayout that inflates a layered layout: a background
 * colour image, an icon image, the text and an optional animation surface. The button is
 * configured from a JSON button object, from incoming update intents or from stored snapshots.
 * Most setters only store fields. recalculateMargins turns the page's cell size and those fields
 * into pixel sizes and offsets, and setText, setCustomBackgroundColor and setImageFile then push
 * the results into the child views. reDraw runs that whole chain, so callers change several fields
 * first and redraw once. Graphics upgrades, chosen by id and option and gated by InAppManager,
 * swap the plain gradient background for special drawables, while companion helpers map grid
 * positions and spans to pixel margins and sizes from PageInfo.
 */
package rils.apps.touchportal.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.NoSuchElementException

import kotlin.math.abs

import org.json.JSONException
import org.json.JSONObject

import rils.apps.touchportal.Api
import rils.apps.touchportal.ButtonSizeInfo
import rils.apps.touchportal.FontApi
import rils.apps.touchportal.ImageUtil
import rils.apps.touchportal.PageInfo
import rils.apps.touchportal.R
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.base.Page
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.connection.ImageDownloadData
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.result.ResultControlUpdate
import rils.apps.touchportal.screensaver.ScreensaverManager
import rils.apps.touchportal.snapshot.ButtonSnapShot
import rils.apps.touchportal.snapshot.SnapShotStore
import rils.apps.touchportal.upgrades.GraphicsUpgradeEdge
import rils.apps.touchportal.upgrades.GraphicsUpgradeRetroSciFi
import rils.apps.touchportal.upgrades.GraphicsUpgradeRgb
import rils.apps.touchportal.upgrades.GraphicsUpgradeWaves

/**
 * All three constructors end in init, so the child views exist before any other method runs; most
 * methods dereference frontTextview and container with !! and rely on that.
 */
class TouchButton : LinearLayout {

    /**
     * Read by setCustomBackgroundColor: values above 100 select a special background, with 101,
     * 201, 301, 401 and 501 handled there, and 0 means no upgrade.
     */
    var graphicsUpgradeId = 0
    /**
     * Variant inside the chosen upgrade; for id 101, options 1, 2, 3, 4, 7 and 8 have their own
     * branches in setCustomBackgroundColor and any other value keeps the plain gradient.
     */
    var graphicsUpgradeOptionId = 0
    /**
     * Key/value settings of the upgrade, one pair per item of the incoming data array; the
     * background builders dereference it with !!, so it has to be set whenever graphicsUpgradeId
     * picks a builder that reads it.
     */
    var graphicsUpgradeData: HashMap<String, String>? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    /**
     * Surface that draws pushed images over the button; created by createAnimationLayer or lazily
     * by updateAnimationLayer, and set back to null by removeAnimationLayer.
     */
    private var animationView: AnimationSurfaceView? = null

    private var frontTextview: AppCompatTextView? = null
    /**
     * Image view that shows the background drawable built in setCustomBackgroundColor; it is
     * hidden when the background is transparent and no upgrade asks for it.
     */
    private var backgroundColorLayout: AppCompatImageView? = null
    /**
     * Stays null when init falls back to the layout without images, which is why every use goes
     * through ?.
     */
    private var backgroundImageview: SimpleDraweeView? = null
    private var container: RelativeLayout? = null // container of the animation layout when we need it

    private var fontFamily: String? = null
    /**
     * Start and end colours of the background gradient, kept so reApplyElements and snapshot can
     * rebuild or save them.
     */
    private var buttonBackgroundColor = 0
    private var backgroundEndColor = 0
    /**
     * Gradient direction: 1 is top to bottom, 2 is left to right and 3 is top-left to
     * bottom-right; any other value leaves the drawable's default orientation.
     */
    private var backgroundDirection = 0
    private var textColor = Color.WHITE
    /**
     * Null until the first setText with non-null text; snapshot returns null while it is null.
     */
    var title: String? = null
        private set
    private var isIconStretched = false
    /**
     * Set to true by applyImage when the icon file does not exist yet, and cleared whenever
     * applyImage gets past its size check.
     */
    var isWaitingOnImageToExist = false
        private set
    private var isBackgroundTransparent = true
    private var hasRoundedCorners = true
    /**
     * Read by setText to choose between a black glow and no shadow.
     */
    var isUseTextShadow = true
    /**
     * One of the TEXT_POSITION_* values 1 to 3; it drives both the text placement in setText and
     * the icon placement in prepareImageLayout.
     */
    private var textPosition = TEXT_POSITION_MIDDLE
    private var buttonTextAlignment = TEXT_ALIGNMENT_CENTER
    /**
     * Last path handed to applyImage, stored even when blank, so reDraw reloads the same icon.
     */
    private var imageFilePath = ""
    private var iconName = ""
    private var altIconName = ""

    private var marginIconVerticalTop = 1 // margin for the icon from top
    /**
     * -1 means automatic size from the cell width; any other value scales that size relative to 12
     * in recalculateMargins.
     */
    private var textSize = -1
    /**
     * Vertical text offset as a percentage of the button height; calculatedTextOffset holds its
     * pixel value.
     */
    private var textOffset = 4
    private var calculatedTextOffset = 4
    /**
     * Horizontal text offset as a percentage of the button width, used only for left or right
     * alignment.
     */
    private var textHorizontalOffset = 4
    private var calculatedTextHorizontalOffset = 4
    /**
     * Text size in dip handed to the TextView, derived by recalculateMargins.
     */
    private var calculatedTextSize = 1f

    /**
     * Pixel edge of the icon box; it stays 1 until recalculateMargins runs, and applyImage does
     * nothing while it is not above 1.1.
     */
    private var iconSize = 1

    /**
     * Grid column (x) and row (y) of this button, -1,-1 until applyFromJson; used for snapshots,
     * download requests, resizing and reset.
     */
    val buttonLocation = Point(-1, -1)
    /**
     * Pixel size of this button and of a single cell, filled by updateButtonSizeInfo and read by
     * every size calculation.
     */
    private val buttonSizeInfo = ButtonSizeInfo(1, 1, 1, 1, 1, 1)
    /**
     * Number of columns (x) and rows (y) this button spans.
     */
    private val buttonSize: Point = Point(1, 1)

    /**
     * Position of the last touch-down, compared against the release point by isProperlyClicked.
     */
    private val lastDownLocation = PointF(-1f, -1f)

    /**
     * Rebuilds the button from a page's JSON object at grid cell (x, y). Values are first read
     * into locals with defaults, then may be replaced by a stored snapshot of the same page and
     * cell, and only then applied through the setters, in an order where stored flags and sizes
     * come before the methods that consume them.
     */
    fun applyFromJson(
        context: Context?,
        touchObject: JSONObject,
        pageInfo: PageInfo,
        x: Int,
        y: Int,
        disableSnapshot: Boolean = false
    ) {

        // Any surface from an earlier configuration is dropped first; only objects with NAL set to
        // true get a new one.
        removeAnimationLayer()

        if (touchObject.optBoolean("NAL", false)) {
            createAnimationLayer()
        }
        setButtonLocation(x, y)

        var backgroundColor = Color.WHITE
        var backgroundColorEnd = 0
        var backgroundDirection = 1
        var textColor = Color.WHITE
        var isTransparent = true
        var isStretched = false
        var textPosition = TEXT_POSITION_MIDDLE
        var textAlignment = TEXT_ALIGNMENT_CENTER
        var textSize = -1
        var textOffset = 4
        var textHOffset = 4
        var isRounded = true
        var useTextShadow = true

        var title = ""
        var fontFamily = "Roboto"

        var width = 100
        var height = 100

        var noFrame = false

        // Position is computed before the try block, so the button still gets placed when the JSON
        // data is corrupt.
        val startX = getCalculatedButtonStartX(x, pageInfo)
        val startY = getCalculatedButtonStartY(y, pageInfo)

        // Upgrade state is cleared on every apply; processGraphicsUpgrade sets it again only when
        // this object carries usable upgrade data.
        graphicsUpgradeId = 0
        graphicsUpgradeOptionId = 0
        graphicsUpgradeData = null

        // Clears a text background that upgrade 101 option 4 may have painted during an earlier
        // configuration.
        frontTextview!!.setBackgroundColor(Color.TRANSPARENT)
        // Reset to 1x1 so that an object without COLS or ROWS covers a single cell.
        buttonSize.x = 1
        buttonSize.y = 1

        try {
            // Short keys take priority over the long KEY_ names, which serve as the fallback.
            title = if (touchObject.has("T")) touchObject.getString("T") else touchObject.optString("KEY_TITLE", "")

            this.iconName = if (touchObject.has("I")) touchObject.getString("I") else touchObject.optString("KEY_IMAGE_NAME", "")
            this.altIconName = touchObject.optString("Ialt", "")

            // Same pattern for most fields: the long key is read first and the short key, when
            // present, overrides it, while the default stays if neither exists. Example:
            // KEY_BACKGROUND_COLOR 5 and BG 7 give 7.
            backgroundColor = if (touchObject.has("KEY_BACKGROUND_COLOR")) touchObject.getInt("KEY_BACKGROUND_COLOR") else Color.WHITE
            backgroundColor = if (touchObject.has("BG")) touchObject.getInt("BG") else backgroundColor

            // Without BE the end colour is transparent, so the gradient fades from the start
            // colour to nothing.
            backgroundColorEnd = if (touchObject.has("BE")) touchObject.getInt("BE") else Color.TRANSPARENT
            backgroundDirection = if (touchObject.has("BD")) touchObject.getInt("BD") else 1

            textColor = if (touchObject.has("KEY_TEXT_COLOR")) touchObject.getInt("KEY_TEXT_COLOR") else Color.WHITE
            textColor = if (touchObject.has("TC")) touchObject.getInt("TC") else textColor

            isTransparent = if (touchObject.has("KEY_BACKGROUND_IS_TRANSPARENT")) touchObject.getBoolean("KEY_BACKGROUND_IS_TRANSPARENT") else true
            isTransparent = if (touchObject.has("BiT")) touchObject.getBoolean("BiT") else isTransparent

            isStretched = if (touchObject.has("KEY_IS_ICON_STRETCHED")) touchObject.getBoolean("KEY_IS_ICON_STRETCHED") else false
            isStretched = if (touchObject.has("IiS")) touchObject.getBoolean("IiS") else isStretched

            textPosition = if (touchObject.has("KEY_TEXT_POSITION")) touchObject.getInt("KEY_TEXT_POSITION") else textPosition
            textPosition = if (touchObject.has("TP")) touchObject.getInt("TP") else textPosition

            textAlignment = if (touchObject.has("TA")) touchObject.getInt("TA") else textAlignment

            textSize = if (touchObject.has("TS")) touchObject.getInt("TS") else textSize

            textOffset = if (touchObject.has("TO")) touchObject.getInt("TO") else textOffset

            textHOffset = if (touchObject.has("THO")) touchObject.getInt("THO") else textHOffset

            // The shadow flag changes only when ITS is present and otherwise stays true.
            if (touchObject.has("ITS"))
                useTextShadow = touchObject.getBoolean("ITS")

            if (touchObject.has("FF")) {
                fontFamily = touchObject.getString("FF")
            }

            isRounded = if (touchObject.has("KEY_BACKGROUND_IS_ROUNDED")) touchObject.getBoolean("KEY_BACKGROUND_IS_ROUNDED") else true
            isRounded = if (touchObject.has("BiR")) touchObject.getBoolean("BiR") else isRounded

            if (touchObject.has("COLS")) {
                buttonSize.x = touchObject.getInt("COLS")
            }

            if (touchObject.has("ROWS")) {
                buttonSize.y = touchObject.getInt("ROWS")
            }

            noFrame = if (touchObject.has("kNFR")) touchObject.getBoolean("kNFR") else false

            // Pixel size follows from the spanned cells; see getCalculatedButtonWidth for a worked
            // example.
            width = getCalculatedButtonWidth(buttonSize.x, pageInfo)
            height = getCalculatedButtonHeight(buttonSize.y, pageInfo)

            // Both GUid and a non-empty GUdata are needed; a GUdata string that is not valid JSON
            // throws while the argument is built and lands in the catch below, leaving the upgrade
            // off.
            val guId = touchObject.optInt("GUid", -1)
            val guData = touchObject.optString("GUdata", "")

            if (guData.isNotEmpty() && guId != -1) {
                processGraphicsUpgrade(this, touchObject.getInt("GUid"), JSONObject(touchObject.getString("GUdata")))
            }

            // Lot of stuff can go wrong here with corrupt data.
        } catch (e: JSONException) { e.printStackTrace() }

        // A stored snapshot is skipped for kNFR objects or when disableSnapshot is set; otherwise
        // its fields replace the JSON values, while font, size, span and upgrade keep the JSON
        // values because the snapshot does not carry them.
        if (!noFrame && !disableSnapshot) {
            // override the simple default by the ButtonSnapShot if it applied
            val buttonSnapShot = SnapShotStore.getButtonSnapShot(pageInfo.pageName, x ,y)
            if (buttonSnapShot != null) {
                title = buttonSnapShot.title
                textColor = buttonSnapShot.textColor
                textPosition = buttonSnapShot.textPosition
                textAlignment = buttonSnapShot.textAlignment
                textSize = buttonSnapShot.textSize
                textOffset = buttonSnapShot.textOffset
                textHOffset = buttonSnapShot.textHorizontalOffset

                backgroundColor = buttonSnapShot.bgColorStart
                backgroundColorEnd = buttonSnapShot.bgColorEnd
                isRounded = buttonSnapShot.isRounded
                isTransparent = buttonSnapShot.isBgTransparent

                this.iconName = buttonSnapShot.icon
                this.altIconName = buttonSnapShot.iconAlt
                isStretched = buttonSnapShot.isIconStretched
                backgroundDirection = buttonSnapShot.backgroundDirection
            }
        }

        // The button is placed inside a RelativeLayout by top and left margins, with zero on the
        // other sides.
        val params = RelativeLayout.LayoutParams(width, height)
        params.setMargins(startX, startY, 0, 0)

        // From here the setters mostly store fields; textSize and both offsets must be stored
        // before updateButtonSizeInfo, whose recalculateMargins turns them into the pixel values
        // that setText uses afterwards.
        setRoundedCorners(isRounded)
        setTextPosition(textPosition)
        setTextAlign(textAlignment)
        // The font is set before setText, which reads fontFamily with !! to measure the text.
        setFontFamily(fontFamily)
        setTextSize(textSize)
        setTextOffset(textOffset)
        setTextHorizontalOffset(textHOffset)
        updateButtonSizeInfo(width, height, pageInfo)
        layoutParams = params
        setBackgroundDirection(backgroundDirection)
        isUseTextShadow = useTextShadow
        setText(title, textColor)
        // The stretched and transparency flags have to be stored before setCustomBackgroundColor
        // and the image calls, which read them.
        setCustomIconIsStretched(isStretched)
        setCustomBackgroundIsTransparant(isTransparent)
        visibility = View.VISIBLE
        setCustomBackgroundColor(backgroundColor, backgroundColorEnd)

        // Icons are loaded only when a context is given; setAltImageFile shows the alternative
        // icon when that is allowed and its file exists.
        if (context != null) {
            val filenameImage = Api.getIconPathByFilename(context, this.iconName)
            val filenameImageAlt = Api.getIconPathByFilename(context,this.altIconName)
            setAltImageFile(filenameImageAlt, filenameImage)
        }
    }

    /**
     * Updates the button by the incoming intent from the api
     *
     * @param context
     * @param intent The incoming intent with data
     */
    @Throws(JSONException::class)
    fun updateButtonByIntent(context: Context?, intent: Intent): ResultControlUpdate {

        // The result stays RESULT_OK unless a reset sets code 1. Each extra found updates state,
        // and visual changes only set doRedraw so that the full redraw chain runs once at the end.
        val updateResult = ResultControlUpdate(ResultControlUpdate.RESULT_OK)
        var doRedraw = false

        // Quick image and quick animation-layer extras are handled alone and return before any
        // other extra in the same intent is looked at.
        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE")) {
            val base64 = intent.getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_QUICK_IMAGE")
            if (base64 != null) {
                updateAnimationLayer(base64)
            }

            // do not redraw all - this is very light way to update the button using animation.
            return updateResult
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER")) {
            val base64 = intent.getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_QUICK_ANIMATION_LAYER")
            if (base64 != null) {
                updateAnimationLayer(base64)
            }

            // do not redraw all - this is very light way to update the button using animation.
            return updateResult
        }

        // Saving the current look does not return, so other extras in the same intent still apply
        // afterwards.
        if (intent.hasExtra("INCOMING_REQUEST_TEMP_STORE_VISUALS")) {
            SnapShotStore.setTempButtonSnapshot(
                buttonLocation.x,
                buttonLocation.y,
                snapshot()!!
            )
        }

        // applySnapshot only stores fields and reDraw pushes them to the views; the early return
        // skips the screensaver restart and every extra below. A null stored snapshot is ignored,
        // but the redraw still runs.
        if (intent.hasExtra("INCOMING_REQUEST_RESTORE_TEMP_VISUALS")) {
            val tempStoredSnapshot = SnapShotStore.getTempButtonSnapshot(buttonLocation.x, buttonLocation.y)
            applySnapshot(tempStoredSnapshot)

            reDraw()
            return updateResult
        }

        // Every update that reaches this point restarts the screensaver, but only under this
        // behaviour setting.
        if (ScreensaverManager.behaviour.equals("When Pressed and on Feedback", ignoreCase = true)) {
            ScreensaverManager.restart()
        }

        // A null colour keeps the stored text colour; setText updates the view directly, so this
        // branch does not flag a redraw.
        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_TITLE")) {
            setText(intent.getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_TITLE"), null)
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_FONT")) {
            setFontFamily(intent.getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_FONT"))
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY")) {
            setCustomBackgroundIsTransparant(
                intent.getBooleanExtra(
                    "INCOMING_REQUEST_UPDATE_BUTTON_TRANSPARENCY",
                    false
                )
            )
            doRedraw = true
        }

        // When only the start extra is sent, the end colour becomes 0.
        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_START")) {
            setCustomBackgroundColor(
                intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_START", 0),
                intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_END", 0)
            )
            doRedraw = true
        }

        // A blank name clears the icon. Otherwise any file not on disk is requested for download
        // with id -1 and this button's grid location, and the path is applied anyway, so
        // applyImage marks the button as waiting.
        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_ICON")) {
            val imageName = intent.getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_ICON")
            val imageNameAlt = intent.getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_ALT_ICON")

            if (imageName != null && context != null) {
                if (imageName.isBlank()) {
                    setAltImageFile("", "")
                } else {
                    val filenameImage = Api.getIconPathByFilename(context,imageName)
                    val fileImage = File(filenameImage)

                    var filenameImageAlt = ""

                    if (!fileImage.exists()) {
                        val imageDownloadData = ImageDownloadData(-1, imageName, Point(buttonLocation.x, buttonLocation.y))
                        Communicator.downloadImageIfUnavailable(context, imageDownloadData)
                    }

                    if (imageNameAlt != null) {
                        filenameImageAlt = Api.getIconPathByFilename(context,imageNameAlt)
                        val fileImageAlt = File(filenameImageAlt)
                        if (!fileImageAlt.exists()) {
                            val imageDownloadData = ImageDownloadData(-1, imageNameAlt, Point(buttonLocation.x, buttonLocation.y))
                            Communicator.downloadImageIfUnavailable(context, imageDownloadData)
                        }
                    }
                    setAltImageFile(filenameImageAlt, filenameImage)
                }
                doRedraw = true
            }
        }

        // If the button has no icon yet, the image is saved under the incoming name and adopted;
        // otherwise it overwrites the current icon's file, which the redraw then reloads.
        if (intent.hasExtra("imageFromUrlData")) {
            val data = intent.getStringExtra("imageFromUrlData")
            if (data != null) {
                val name = intent.getStringExtra("imageFromUrlName")
                if (name != null && context != null) {
                    if (this.iconName.isBlank()) {
                        saveIconWithBase64String(data, name)
                        this.iconName = name
                        setImageFile(Api.getIconPathByFilename(context,name))
                    } else {
                        saveIconWithBase64String(data, this.iconName)
                    }
                    doRedraw = true
                }
            }
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION")) {
            setTextPosition(intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_POSITION", 0))
            doRedraw = true
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_OFFSET")) {
            setTextOffset(intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_OFFSET", 4))
            doRedraw = true
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_HORIZONTAL_OFFSET")) {
            setTextHorizontalOffset(intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_HORIZONTAL_OFFSET", 4))
            doRedraw = true
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED")) {
            setCustomIconIsStretched(
                intent.getBooleanExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_STRECTCHED", false)
            )
            doRedraw = true
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS")) {
            setRoundedCorners(
                intent.getBooleanExtra("INCOMING_REQUEST_UPDATE_BUTTON_ROUNDED_CORNERS", true)
            )
            doRedraw = true
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW")) {
            // The current value serves as the default, so the flag never changes unless the extra
            // carries a boolean.
            isUseTextShadow =
                intent.getBooleanExtra("INCOMING_REQUEST_UPDATE_BUTTON_USE_TEXT_SHADOW", isUseTextShadow)
            doRedraw = true
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR")) {
            // Recolours the existing title by calling setText with the same text.
            setText(title, intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_COLOR", 0))
            doRedraw = true
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT")) {
            setTextAlign(intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_ALIGNMENT", TEXT_ALIGNMENT_CENTER))
            doRedraw = true
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION")) {
            setBackgroundDirection(
                intent.getIntExtra(
                    "INCOMING_REQUEST_UPDATE_BUTTON_BG_DIRECTION",
                    backgroundDirection
                )
            )
            doRedraw = true
        }

        // The upgrade is only taken over when InAppManager reports its id unlocked; otherwise the
        // old upgrade fields stay, yet a redraw still runs. Id and option are assigned before the
        // data is parsed, so a JSON error leaves the map with whatever items were read before it.
        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_GUID")) {
            val graphicUpgradeId = intent.getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_GUID")
            val graphicUpgradeData = intent.getStringExtra("INCOMING_REQUEST_UPDATE_BUTTON_GUDATA")

            if (graphicUpgradeId != null) {
                if (graphicUpgradeId.trim { it <= ' ' }.isNotEmpty()) {
                    if (InAppManager.isUnlocked(graphicUpgradeId)) {
                        this.graphicsUpgradeId = graphicUpgradeId.toInt()

                        val graphicsUpgradeDataMap = HashMap<String, String>()

                        try {
                            val graphicsUpgradeDataJSON = JSONObject(graphicUpgradeData)

                            if (graphicsUpgradeDataJSON.has("optionId")) {
                                graphicsUpgradeOptionId = graphicsUpgradeDataJSON.getInt("optionId")
                            }

                            val dataObject = graphicsUpgradeDataJSON.getJSONObject("data")
                            val dataArray = dataObject.getJSONArray("array")

                            for (i in 0 until dataArray.length()) {
                                val item = dataArray.getJSONObject(i)
                                // Only the first key of each array item is used; for example, the
                                // item {"kC":"#FF0000"} adds kC -> #FF0000.
                                if (item.keys().hasNext()) {
                                    val key = item.keys().next()
                                    val value = item.getString(key)
                                    graphicsUpgradeDataMap[key] = value
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        graphicsUpgradeData = graphicsUpgradeDataMap
                    }
                }
            }
            doRedraw = true
        }

        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE")) {
            setTextSize(intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_TEXT_SIZE", -1))
            doRedraw = true
        }

        // Reset uses the current page's info; result code 1 tells the caller that the button was
        // reset.
        if (intent.hasExtra("resetButton")) {
            reset(Page.info)
            updateResult.resultCode = 1
            doRedraw = true
        }

        // If we need to resize
        if (intent.hasExtra("INCOMING_REQUEST_UPDATE_BUTTON_COLS")) {
            // Rows default to 1 when only the columns extra is sent.
            val colSize = intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_COLS", 1)
            val rowSize = intent.getIntExtra("INCOMING_REQUEST_UPDATE_BUTTON_ROWS", 1)
            changeButtonSize(buttonLocation.x, buttonLocation.y, colSize, rowSize, Page.info)
            doRedraw = true
        }


        // One redraw covers every change flagged above.
        if (doRedraw) { reDraw() }

        return updateResult
    }

    /**
     * Decodes base64 into a bitmap and writes it to the icon path for pathName, replacing any file
     * already there. Images wider or higher than 128 pixels are dropped without writing, and
     * decode or write errors are logged and end the method.
     */
    private fun saveIconWithBase64String(base64: String, pathName: String) {
        val filename = Api.getIconPathByFilename(context,pathName)

        var bufferedImage: Bitmap? = null
        try {
            bufferedImage = ImageUtil.base64StringToBitmap(base64)
        } catch (e: OutOfMemoryError) {
            Logger.logError("TP_TEST", "Out of Memory Image is too big")
            ToolUtil.showMessage(context, "Image too big!", "The image you are trying to load from an URL is too big and cannot be loaded into memory.")
            return
        } catch (e: Exception) {
            Logger.logError("TP_TEST", "Something when wrong when saving the image: " + e.message)
            return
        }

        if (bufferedImage == null) {
            Logger.logError("TP_TEST", "Bitmap is null")
            return
        }

        if (bufferedImage.width > 128 || bufferedImage.height > 128) {
            bufferedImage.recycle()
            Logger.logError("TP_TEST", "Bitmap size is from " + bufferedImage.width + " x " + bufferedImage.height)
            return
        }

        var fileOutputStream: FileOutputStream? = null

        try {
            fileOutputStream = FileOutputStream(filename)

            // The check looks for the substring anywhere in the name, so "photo.jpg.png" is still
            // written as JPEG; everything else is written as PNG, both at quality 100.
            if (!pathName.contains(".jpg") && !pathName.contains(".jpeg"))
                bufferedImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            else
                bufferedImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
        } catch (e: Exception) {
            Logger.logError("TP_TEST", "Writing bitmap failed: " + e.message)
            bufferedImage.recycle()
            return
        } finally {
            try {
                bufferedImage.recycle()
                fileOutputStream?.close()
            } catch (e: IOException) {
                Logger.logError("TP_TEST", "Failed cleanup of bitmap and stream")
                return
            }
        }

        bufferedImage.recycle()
    }

    /**
     * Point's set operator: this is buttonLocation.set(x, y), not an indexed write.
     */
    private fun setButtonLocation(x: Int, y: Int) {
        buttonLocation[x] = y
    }

    /**
     * Like most setters here, this only stores the value, which takes effect after
     * recalculateMargins and setText, for example through reDraw.
     */
    fun setTextSize(textSize: Int) {
        this.textSize = textSize
    }


    fun setTextOffset(textOffset: Int) {
        this.textOffset = textOffset
    }

    fun setTextHorizontalOffset(textHorizontalOffset: Int) {
        this.textHorizontalOffset = textHorizontalOffset
    }

    /**
     * Unlike most setters, this one applies the typeface right away; it needs both the context and
     * the font name to be non-null.
     */
    fun setFontFamily(fontFamily: String?) {
        this.fontFamily = fontFamily
        frontTextview!!.typeface = FontApi.getFontTypeFace(context!!, fontFamily!!)
    }

    /**
     * Initializes the image library if needed and inflates one of two layouts. Only the full
     * layout has the image view; the fallback layout leaves backgroundImageview null, so the
     * button then shows colour and text only.
     */
    private fun init(context: Context) {
        if (!Fresco.hasBeenInitialized()) {
            // just a fallback.
            Fresco.initialize(context.applicationContext)
        }

        // Checked again after the attempt, so the fallback layout is used only when the library
        // still reports that it is not initialized.
        if (Fresco.hasBeenInitialized()) {
            val layout = View.inflate(context, R.layout.touch_button, null)

            backgroundColorLayout = layout.findViewById(R.id.TouchButton_bgColor)
            backgroundImageview = layout.findViewById(R.id.TouchButton_bgImage)
            frontTextview = layout.findViewById(R.id.TouchButton_text)
            container = layout.findViewById(R.id.TouchButton_container)

            addView(layout)
        } else {
            val layout = View.inflate(context, R.layout.touch_button_corrupt, null)

            backgroundColorLayout = layout.findViewById(R.id.TouchButton_corrupt_bgColor)
            frontTextview = layout.findViewById(R.id.TouchButton_corrupt_text)
            container = layout.findViewById(R.id.TouchButton_corrupt_container)

            addView(layout)

            Logger.logWarning(
                "ImageLib",
                "The image lib is not initialized and cannot be. Application should be fully closed and restarted! Will continue with button without images"
            )
        }
    }

    /**
     * Stores this button's pixel size and the page's single-cell size, then recalculates every
     * derived size; textSize, the offsets and textPosition should already be stored when this is
     * called.
     */
    fun updateButtonSizeInfo(w: Int, h: Int, pageInfo: PageInfo) {
        buttonSizeInfo.width = w
        buttonSizeInfo.height = h
        buttonSizeInfo.singleSizeWidth = pageInfo.buttonSizeHorizontalWithoutSpace
        buttonSizeInfo.singleSizeHeight = pageInfo.buttonSizeVerticalWithoutSpace
        recalculateMargins()
    }

    /**
     * Derives text size, icon size, pixel offsets and the icon's top margin from buttonSizeInfo
     * and the stored settings; nothing is applied to the views here.
     */
    private fun recalculateMargins() {
        // 4 dp of padding is assumed on the top and bottom when the icon is placed together with
        // text.
        val padding: Float = ToolUtil.dpToPixels(context, 4f).toFloat()
        val textContentAreaHeight = buttonSizeInfo.height - padding * 2

        // text size scales with the width of a single button
        calculatedTextSize = buttonSizeInfo.singleSizeWidth.toFloat() / ToolUtil.dpToPixels(
            context,
            8.34f
        )

        // Example: if dpToPixels(8.34) returned 25 and a cell is 250 px wide, the base size is 10;
        // textSize 18 makes it 10 * 18 / 12 = 15, while automatic size -1 on a two-column button
        // makes it 20.
        if (textSize != -1) {
            calculatedTextSize *= (textSize / 12.0f)
        } else if (buttonSize.x > 1) {
            calculatedTextSize *= buttonSize.x
        }

        // set the icon size
        iconSize = (buttonSizeInfo.lowest() * 0.67f).toInt()
        // iconSize is 0.67 of buttonSizeInfo.lowest(), so 150 gives 100. Offsets are percentages:
        // textOffset 4 on a 200 px high button gives 4 * 2 = 8 px, and the horizontal offset works
        // the same way with the width.
        calculatedTextOffset = (textOffset * (buttonSizeInfo.height * 0.01)).toInt()
        // For the icon margin computed next, centred text or no text centres the icon, so a height
        // of 150 and an icon of 100 give 25; otherwise the icon and one text line are centred
        // together in the height minus the padding.
        calculatedTextHorizontalOffset = (textHorizontalOffset * (buttonSizeInfo.width * 0.01)).toInt()

        // if we have no text or/and are centered - attempt to also center the icon.
        marginIconVerticalTop = if (hasNoText() || textPosition == TEXT_POSITION_MIDDLE)
            ((buttonSizeInfo.height - iconSize) / 2f).toInt()
        else
            ((textContentAreaHeight - (iconSize + calculatedTextSize)) * 0.5f).toInt()
    }

    /**
     * Sets the button background colors.
     *
     * @param startColor colors start
     * @param endColor color colors end
     */
    fun setCustomBackgroundColor(startColor: Int, endColor: Int) {
        // update globals

        buttonBackgroundColor = startColor
        backgroundEndColor = endColor

        // backgroundShape starts as the plain gradient and only upgrade branches replace it.
        // fitCenter picks the scale type of the colour layer, and useGradient keeps that layer
        // visible even when the background is transparent.
        var backgroundShape: Drawable
        val fitCenter: Boolean
        var useGradient = false

        // The corner radius is 10% of the larger single-cell side, so 120 px gives 12; without
        // rounded corners it is 0.
        var roundEdge = buttonSizeInfo.highestSingleSize() * 0.1f
        if (!hasRoundedCorners) {
            roundEdge = 0f
        }

        backgroundShape = getShape(buttonBackgroundColor, backgroundEndColor, roundEdge, backgroundDirection)

        // Every branch below assigns fitCenter exactly once, because it is a val declared without
        // a value.
        if (graphicsUpgradeId > 100) {
            // we have a special background!
            useGradient = true

            if (graphicsUpgradeId == 101) {
                when (graphicsUpgradeOptionId) {
                    // Options 1 and 2 use the bordered rectangle from GraphicsUpgradeEdge, which
                    // also receives the transparency flag and the gradient settings.
                    1, 2 -> {
                        backgroundShape = GraphicsUpgradeEdge.getRectangleShapeWithBorder(
                            graphicsUpgradeData!!,
                            buttonSizeInfo,
                            isBackgroundTransparent,
                            buttonBackgroundColor,
                            backgroundEndColor,
                            backgroundDirection
                        )
                        fitCenter = false
                    }
                    3 -> {
                        backgroundShape = getMaxRoundedShapeWithBorder()
                        fitCenter = false
                    }
                    // Option 4 keeps the plain gradient and only paints the text background, using
                    // the kC colour or white, when the text sits at the top or bottom; useGradient
                    // is false, so a transparent background still hides the colour layer.
                    4 -> {
                        fitCenter = false
                        useGradient = false
                        val customData = graphicsUpgradeData!!
                        var textBackgroundColor = Color.rgb(255, 255, 255)

                        if (customData.containsKey("kC")) {
                            val color = customData["kC"]
                            color?.apply {
                                textBackgroundColor = Color.parseColor(color)
                            }
                        }

                        if (textPosition == TEXT_POSITION_TOP || textPosition == TEXT_POSITION_BOTTOM) {
                            frontTextview!!.setBackgroundColor(textBackgroundColor)
                        }
                    }
                    // Option 7 draws a circle with a border, centred horizontally; see
                    // getCircleBackgroundWithBorder.
                    7 -> {
                        backgroundShape = getCircleBackgroundWithBorder()
                        fitCenter = false
                    }
                    8 -> {
                        backgroundShape = GraphicsUpgradeEdge.getSingleLineBorder(
                            graphicsUpgradeData!!,
                            buttonSizeInfo,
                            isBackgroundTransparent,
                            buttonBackgroundColor,
                            backgroundEndColor,
                            backgroundDirection
                        )
                        fitCenter = false
                    }
                    else -> fitCenter = false
                }
            } else if (graphicsUpgradeId == 201) {
                // When the RGB builder returns null, the plain gradient stays.
                val buttonBackground = GraphicsUpgradeRgb.getButtonBackground(
                    graphicsUpgradeOptionId,
                    graphicsUpgradeData!! as HashMap<String, String?>,
                    buttonSizeInfo,
                    isBackgroundTransparent,
                    buttonBackgroundColor,
                    backgroundEndColor,
                    backgroundDirection
                )

                if (buttonBackground != null) {
                    backgroundShape = buttonBackground
                }
                fitCenter = false
            } else if (graphicsUpgradeId == 301) {
                // Id 301 keeps the plain gradient but counts as special, so the colour layer stays
                // visible even when the background is transparent.
                fitCenter = false
            } else if (graphicsUpgradeId == 401) {
                fitCenter = false

                val buttonBackground = GraphicsUpgradeWaves.getButtonBackground(
                    graphicsUpgradeOptionId,
                    graphicsUpgradeData!! as HashMap<String, String?>,
                    buttonBackgroundColor,
                    backgroundEndColor,
                    backgroundDirection
                )

                if (buttonBackground != null) {
                    backgroundShape = buttonBackground
                }

                // The waves background is drawn with this view's layer type set to hardware.
                setLayerType(LAYER_TYPE_HARDWARE, null)
            } else if (graphicsUpgradeId == 501) {
                // For this id, only option 5 is centred instead of stretched, and only when a
                // drawable is returned.
                val drawable = GraphicsUpgradeRetroSciFi.getDrawable(
                    context!!,
                    graphicsUpgradeOptionId,
                    graphicsUpgradeData!! as HashMap<String, String?>,
                    buttonSizeInfo,
                    buttonSize
                )

                if (drawable != null) {
                    backgroundShape = drawable
                    fitCenter = graphicsUpgradeOptionId == 5
                } else {
                    fitCenter = false
                }
            } else {
                fitCenter = false
            }
        } else {
            fitCenter = false
        }

        // The colour layer is hidden when the background is transparent without an upgrade, or
        // when both colours equal 0xFF2F2F30 without an upgrade; otherwise it shows
        // backgroundShape, either centred or stretched to fill.
        if (backgroundColorLayout != null) {

            if (isBackgroundTransparent && !useGradient) {
                backgroundColorLayout!!.visibility = View.INVISIBLE
            } else {
                if (startColor == 0xFF2F2F30.toInt() && endColor == 0xFF2F2F30.toInt() && !useGradient) {
                    backgroundColorLayout!!.visibility = View.INVISIBLE
                } else {
                    backgroundColorLayout!!.visibility = View.VISIBLE
                    backgroundColorLayout!!.setImageDrawable(backgroundShape)
                    backgroundColorLayout!!.scaleType =
                        if (fitCenter) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.FIT_XY
                }
            }
        }
    }

    /**
     * Sizes and positions the icon view according to the text position. It recalculates first so
     * that iconSize and marginIconVerticalTop are current, and it must run before applyImage,
     * which setImageFile guarantees.
     */
    fun prepareImageLayout() {
        val params: RelativeLayout.LayoutParams

        recalculateMargins()

        if (!isIconStretched) {

            var sizeOffsetBottom = 0
            // With text at the top, the icon box is aligned to the bottom, made taller by
            // marginIconVerticalTop and given the same bottom padding, so the iconSize-high
            // content area sits that far above the bottom edge.
            if (textPosition == TEXT_POSITION_TOP) {
                sizeOffsetBottom += marginIconVerticalTop
            }

            params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                iconSize + sizeOffsetBottom
            )

            backgroundImageview?.scaleType = ImageView.ScaleType.FIT_CENTER

            var relativePosition = textPosition
            // A button without visible text places its icon as if the text were in the middle,
            // which matches the centred margin from recalculateMargins.
            if (hasNoText()) {
                relativePosition = TEXT_POSITION_MIDDLE
            }

            when (relativePosition) {
                TEXT_POSITION_TOP -> {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    params.setMargins(0, 0, 0, 0)
                    backgroundImageview?.setPadding(0, 0, 0, marginIconVerticalTop)
                }
                TEXT_POSITION_MIDDLE -> {
                    params.setMargins(0, marginIconVerticalTop, 0, 0)
                }
                TEXT_POSITION_BOTTOM -> {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    params.setMargins(0, marginIconVerticalTop, 0, 0)
                }
            }

            backgroundImageview?.layoutParams = params
        } else {
            // A stretched icon fills the whole button, with no margins or padding.
            params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )

            params.setMargins(0, 0, 0, 0)
            backgroundImageview?.layoutParams = params
            backgroundImageview?.setPadding(0, 0, 0, 0)
            backgroundImageview?.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    /**
     * @param filepath    filepath to use
     */
    fun applyImage(filepath: String) {
        imageFilePath = filepath // always store.

        // A blank path clears the icon and returns, after the path was stored above.
        if (filepath.isBlank()) {
            backgroundImageview?.setImageDrawable(null)
            return
        }

        // Nothing more happens until recalculateMargins has given iconSize a real value, because
        // the default of 1 fails this check. The waiting flag is cleared here and set again only
        // if the file does not exist.
        if (imageFilePath.isNotBlank() && (context as Activity?) != null && iconSize > 1.1f) {
            isWaitingOnImageToExist = false
            if (hasRoundedCorners) { // override stretched and rounded

                // Rounded icons use a radius of 5% of the larger single-cell side.
                val roundedCornersRadius: Float = buttonSizeInfo.highestSingleSize() * 0.05f

                val imagePath = imageFilePath.lowercase()
                // GIFs are animated through the image library only when the pro upgrade is owned;
                // a stretched GIF gets its rounding from the view's hierarchy.
                if (imagePath.contains(".gif") && InAppManager.hasUpgradePro) {
                    val controller: DraweeController = Fresco.newDraweeControllerBuilder()
                        .setUri("file://$imageFilePath")
                        .setAutoPlayAnimations(true)
                        .build()
                    backgroundImageview?.controller = controller

                    if (isIconStretched) {
                        val roundingParams = RoundingParams.fromCornersRadius(roundedCornersRadius)
                        var hierarchy: GenericDraweeHierarchy? = null
                        if (backgroundImageview != null) {
                            hierarchy = backgroundImageview!!.hierarchy
                        }

                        hierarchy?.roundingParams = roundingParams
                        backgroundImageview?.scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                } else {
                    // In the rounded branch, a GIF without the pro upgrade is decoded like any
                    // other image file.
                    val file = File(imageFilePath)
                    if (file.exists()) {
                        try {
                            val bitmap = BitmapFactory.decodeFile(imageFilePath)

                            if (isIconStretched) { // swap for rounded corners
                                // Example: a radius of 10 with lowest() at 256 gives a ratio of 2
                                // and a corner radius of 5 set on the drawable.
                                val difRatio: Float = buttonSizeInfo.lowest() / 128f
                                val bitmapCornerRadius: Float = roundedCornersRadius / difRatio
                                val drawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                                drawable.cornerRadius = bitmapCornerRadius

                                backgroundImageview?.setImageDrawable(drawable)
                                backgroundImageview?.scaleType = ImageView.ScaleType.FIT_CENTER
                            } else {
                                backgroundImageview?.setImageBitmap(bitmap)
                            }
                        } catch (e: OutOfMemoryError) {
                            // On running out of memory the user gets a message and the image view
                            // keeps its previous content.
                            ToolUtil.showMessage(
                                context,
                                "Out of Memory",
                                "You are currently loading too much large images. Your device cannot load and render so many large images. Please use smaller images and reduce the amount of GIF images if used."
                            )
                        }
                    } else {
                        // The file is not on disk yet, for example while a download is pending, so
                        // the button is marked as waiting.
                        isWaitingOnImageToExist = true
                    }
                }
            } else {
                // Without rounded corners, a GIF is animated only with the pro upgrade; without
                // it, the GIF is still loaded through the library but does not autoplay. Other
                // formats are decoded directly.
                val lowerCaseImagePath = imageFilePath.lowercase()
                if (lowerCaseImagePath.contains(".gif") && InAppManager.hasUpgradePro) {
                    val controller = Fresco.newDraweeControllerBuilder()
                        .setUri("file://$imageFilePath")
                        .setAutoPlayAnimations(true)
                        .build()

                    backgroundImageview?.controller = controller
                } else {
                    if (imageFilePath.lowercase().contains(".gif")) {
                        val controller: DraweeController = Fresco.newDraweeControllerBuilder()
                            .setUri("file://$imageFilePath")
                            .build()

                        backgroundImageview?.controller = controller
                    } else {
                        val file = File(imageFilePath)
                        if (file.exists()) {
                            try {
                                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                                backgroundImageview?.setImageBitmap(bitmap)
                            } catch (e: OutOfMemoryError) {
                                ToolUtil.showMessage(
                                    context,
                                    "Out of Memory",
                                    "You are currently loading too much large images. Your device cannot load and render so many large images. Please use smaller images and reduce the amount of GIF images if used."
                                )
                            }
                        } else {
                            isWaitingOnImageToExist = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses the icon to show: none when the normal path is blank, the alternative when the icon
     * editor upgrade is owned and its file exists, otherwise the normal one. Note the argument
     * order: alternative first, normal second.
     */
    fun setAltImageFile(filepathAlt: String, normalImagePath: String) {
        if (normalImagePath.isBlank()) {
            setImageFile("")
            return
        }

        val hasIconEditor = InAppManager.hasGraphicsUpgradeIconEditor
        if (hasIconEditor && filepathAlt.isNotBlank() && File(filepathAlt).exists()) {
            setImageFile(filepathAlt)
        } else {
            setImageFile(normalImagePath)
        }
    }

    /**
     * Layout runs first because applyImage's size check depends on the iconSize computed during
     * layout.
     */
    fun setImageFile(filepath: String) {
        prepareImageLayout()
        applyImage(filepath)
    }

    /**
     * Shows textValue with markup, shadow and colour and places the text view according to
     * position and alignment; null hides the view and leaves title and colour unchanged, and a
     * null colour keeps the stored one. It uses the calculated size and offsets, so
     * recalculateMargins must have run.
     */
    fun setText(textValue: String?, textColor: Int?) {
        if (frontTextview == null) return
        if (textValue != null) {
            frontTextview!!.visibility = View.VISIBLE

            title = textValue
            frontTextview!!.setText(formatRichText(textValue), TextView.BufferType.SPANNABLE)

            if (isUseTextShadow) {
                // The shadow is a black glow with radius 10.6 and no offset; a radius of 0 removes
                // it.
                frontTextview!!.setShadowLayer(10.6f, 0f, 0f, Color.BLACK)
            } else {
                frontTextview!!.setShadowLayer(0f, 0f, 0f, Color.BLACK)
            }

            if (textColor != null) {
                this.textColor = textColor
            }

            frontTextview!!.setTextColor(this.textColor)

            var paddingLeft = 0
            var paddingRight = 0
            var gravityHalf = Gravity.CENTER_HORIZONTAL
            // Centre alignment keeps zero side padding; left or right alignment pads only that
            // side, by the calculated horizontal offset.
            when (buttonTextAlignment) {
                TEXT_ALIGNMENT_LEFT -> {
                    paddingLeft = calculatedTextHorizontalOffset
                    gravityHalf = Gravity.START
                }
                TEXT_ALIGNMENT_RIGHT -> {
                    gravityHalf = Gravity.END
                    paddingRight = calculatedTextHorizontalOffset
                }
            }

            // The size is given in dip, and the same value converted to pixels is used for the
            // font metrics and text measurement below.
            frontTextview!!.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP,
                calculatedTextSize
            )
            val textPixelSize = ToolUtil.dpToPixels(this.context, calculatedTextSize)

            // FontMetrics[0] is the top of the string we are interested
            // FontMetrics[1] is the ascent of the string we are interested
            val fontMetrics = FontApi.calculateSingleLineInfo(
                this.context,
                textPixelSize,
                this.fontFamily!!
            )
            val ascent = fontMetrics[1]
            val top = fontMetrics[0]
            // Example with textPixelSize 40, top -42 and ascent -37: (-42 - 40) * 0.5 = -41, plus
            // (-18.5).toInt() = -18, gives -59. Negated, that is 59, plus calculatedTextOffset.
            val extraPaddingDistance = -((top - textPixelSize) * 0.5f + (ascent * 0.5f).toInt()).toInt() + calculatedTextOffset
            // The text is measured against the full button width, at least 1 px.
            val textWidth = buttonSizeInfo.width

            val text = this.title!!
            // this.height is the view's laid-out height, which is 0 before the first layout pass.
            val layoutHeight = this.height
            val textRectNeeded =
                FontApi.getTextHeight(
                    this.context,
                    text,
                    textPixelSize.toFloat(),
                    textWidth.coerceAtLeast( 1),
                    this.fontFamily!!
                )
            // When centred, half of any overflow becomes a negative top margin; text needing 180
            // px in a 150 px view gives 15, and no overflow gives 0.
            val neededHeight = textRectNeeded.height - layoutHeight
            val neededHeightFinal = (neededHeight * 0.5).toInt().coerceAtLeast(0)
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // Top and bottom placement pad only the side facing the edge by extraPaddingDistance,
            // while the middle pads both sides.
            when (textPosition) {
                TEXT_POSITION_TOP -> {
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    frontTextview!!.layoutParams = params
                    frontTextview!!.gravity = gravityHalf or Gravity.TOP
                    frontTextview!!.setPadding(
                        paddingLeft,
                        extraPaddingDistance,
                        paddingRight,
                        0
                    )
                }
                TEXT_POSITION_BOTTOM -> {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    frontTextview!!.layoutParams = params
                    frontTextview!!.gravity = gravityHalf or Gravity.BOTTOM
                    frontTextview!!.setPadding(
                        paddingLeft,
                        0,
                        paddingRight,
                        extraPaddingDistance
                    )
                }
                TEXT_POSITION_MIDDLE -> {
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    params.setMargins(0, -neededHeightFinal, 0, 0)
                    frontTextview!!.layoutParams = params
                    frontTextview!!.gravity = gravityHalf or Gravity.CENTER_VERTICAL
                    frontTextview!!.setPadding(
                        paddingLeft,
                        extraPaddingDistance,
                        paddingRight,
                        extraPaddingDistance
                    )
                }
            }
        } else {
            frontTextview!!.visibility = View.GONE
        }
    }

    /**
     * Turns **bold** and [c#RRGGBB]text[/c] markup into spans and removes the markers. Bold pairs
     * are handled first and colour tags second, each in a loop that runs until no marker is left
     * or a malformed one stops it.
     */
    private fun formatRichText(textValue: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder(textValue)

        while (builder.contains("**")) {
            try {
                // Example: in "a**b**c", indexStart is 1 and the search from index 2 finds the
                // closing pair, giving indexEnd 4; the span covers 1 to 4, and after both
                // deletions it covers just "b" in "abc".
                val indexStart = builder.indexOf("**")
                val indexEnd = builder.subSequence(indexStart + 1, builder.length).toString()
                    .indexOf("**") + indexStart + 1

                builder.setSpan(StyleSpan(Typeface.BOLD), indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                // The closing marker is deleted before the opening one, so indexStart still points
                // at the right characters.
                builder.delete(indexEnd, indexEnd + 2)
                builder.delete(indexStart, indexStart + 2)
            } catch (e: Exception) {
                // An unmatched pair such as "a**b" makes indexEnd equal indexStart; the first
                // delete removes the stars, the second runs past the end and throws, so the result
                // is "ab" and any later bold markup stays as plain text.
                Logger.logError("Button Title", "Formatting the button title failed. Do you have formatted it correctly? Avoid using * characters.")
                break
            }
        }

        // Example: in "[c#F00]red[/c]", indexStart is 0, indexEnd is 6 and indexEndEnd is 10;
        // colorString is "#F00", the span covers 7 to 10, then "[/c]" and the 7-character opener
        // are deleted, leaving a red "red".
        val colorCode = "[c#"
        while (builder.contains(colorCode)) {
            val indexStart = builder.indexOf(colorCode)
            // When a "]" or a "[/c]" is not found, the loop ends and the rest of the markup stays
            // as text.
            if (indexStart < 0) break

            val indexEnd = builder.subSequence(indexStart, builder.length).toString().indexOf("]") + indexStart
            if (indexEnd < indexStart) break

            val indexEndEnd = builder.subSequence(indexEnd, builder.length).toString().indexOf("[/c]") + indexEnd
            if (indexEndEnd < indexEnd) break

            var colorString = ""
            // Length of the opening tag, brackets included, deleted last so the earlier indexes
            // stay valid.
            val indexLength = indexEnd + 1 - indexStart

            colorString = builder.subSequence(indexStart + 2, indexEnd).toString()

            // Padding and the cut to seven characters keep only "#RRGGBB". Example: "#F00" becomes
            // "#F00000" and "#80FF0000" becomes "#80FF00". Non-hex digits make Color.parseColor
            // throw IllegalArgumentException, which ends the loop and leaves the remaining markup as
            // plain text.
            while (colorString.length < 7) {
                colorString += "0"
            }

            colorString = colorString.take(7)

            val colorParsed = try { Color.parseColor(colorString) } catch (e: IllegalArgumentException) { break }
            builder.setSpan(
                ForegroundColorSpan(colorParsed),
                indexEnd + 1,
                indexEndEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            builder.delete(indexEndEnd, indexEndEnd + 4)
            builder.delete(indexStart, indexStart + indexLength)
        }

        return builder
    }

    fun setTextPosition(textPosition: Int) {
        this.textPosition = textPosition
    }

    /**
     * Full refresh: recomputes sizes, pushes every stored setting into the views, then
     * invalidates. Changes made only through the storing setters become visible through this call.
     */
    fun reDraw() {
        recalculateMargins()
        reApplyElements()
        invalidate()
    }

    /**
     * Purpose of this function is so that the parameters are applied and recalculated e.g. in case of paddings and offsets
     */
    private fun reApplyElements() {
        // Text comes before the background and the background before the icon; setImageFile runs
        // the layout again. The last two calls store the values they already hold.
        setFontFamily(fontFamily)
        setTextOffset(textOffset)
        setTextHorizontalOffset(textHorizontalOffset)
        setTextSize(textSize)
        setTextAlign(buttonTextAlignment)
        setText(title, textColor)
        setCustomBackgroundColor(buttonBackgroundColor, backgroundEndColor)
        setImageFile(imageFilePath)
        setCustomIconIsStretched(isIconStretched)
        setTextPosition(textPosition)
    }

    fun setCustomIconIsStretched(isImageStretched: Boolean) {
        this.isIconStretched = isImageStretched
    }

    /**
     * Only stores the flag, which setCustomBackgroundColor, the ring builders and doAnimation
     * read.
     */
    fun setCustomBackgroundIsTransparant(isBackgroundTransparent: Boolean) {
        this.isBackgroundTransparent = isBackgroundTransparent
    }

    fun hasRoundedCorners(): Boolean {
        return hasRoundedCorners
    }

    fun setRoundedCorners(hasRoundedCorners: Boolean) {
        this.hasRoundedCorners = hasRoundedCorners
    }

    /**
     * Clears the view content and returns every stored field, including the upgrade state, to its
     * default without any new layout; calculated offsets keep their values until the next
     * recalculateMargins.
     */
    fun toDefault() {
        backgroundImageview?.setImageDrawable(null)
        frontTextview!!.apply {
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 0)
            setText("")
        }
        this.title = ""
        this.fontFamily = ""

        val buttonColor = 0
        this.buttonBackgroundColor = buttonColor
        this.backgroundEndColor = buttonColor
        this.backgroundDirection = 0

        this.textColor = Color.WHITE
        this.isIconStretched = false
        this.isBackgroundTransparent = true
        this.hasRoundedCorners = true
        this.isUseTextShadow = true

        this.textPosition = TEXT_POSITION_MIDDLE
        this.buttonTextAlignment = TEXT_ALIGNMENT_CENTER
        this.imageFilePath = ""

        // Offsets and sizes
        this.marginIconVerticalTop = 1
        this.textSize = -1
        calculatedTextSize = 1.0f
        this.textOffset = 4
        textHorizontalOffset = 4
        this.iconSize = 1

        graphicsUpgradeId = 0
        graphicsUpgradeOptionId = 0
        graphicsUpgradeData = null
    }

    /**
     * A square-cornered gradient from the stored colours and direction; the ring builders set its
     * corner radius afterwards.
     */
    private fun getBackgroundGradient(): GradientDrawable {
        val shape = GradientDrawable()
        shape.cornerRadius = 0f
        shape.colors = intArrayOf(buttonBackgroundColor, backgroundEndColor)
        when(backgroundDirection) {
            1 -> shape.orientation = GradientDrawable.Orientation.TOP_BOTTOM
            2 -> shape.orientation = GradientDrawable.Orientation.LEFT_RIGHT
            3 -> shape.orientation = GradientDrawable.Orientation.TL_BR
        }
        return shape
    }

    /**
     * Background for upgrade 101 option 3: a transparent shape with a coloured stroke and corners
     * of half the smaller cell side, over an optional gradient fill. kM sets the margin and kT the
     * stroke thickness, both as percentages of lowest(), and kC sets the colour, white by default.
     */
    private fun getMaxRoundedShapeWithBorder(): Drawable {
        val drawableList = ArrayList<Drawable>()
        var gradientDrawable: GradientDrawable? = null

        if (!isBackgroundTransparent) {
            gradientDrawable = getBackgroundGradient()
            drawableList.add(gradientDrawable)
        }

        // we have a special background!
        val customData = graphicsUpgradeData!!

        // get the margin
        var margin = 0
        if (customData.containsKey("kM")) {
            val marginString = customData["kM"]
            marginString?.apply {
                // Example: lowest() at 150 with kM 10 gives a 15 px margin, and kT 4 gives a 6 px
                // stroke.
                margin = (buttonSizeInfo.lowest() * 0.01f * marginString.toInt()).toInt()
            }
        }

        // Get a potential users given thickness
        var customThickness = 0
        if (customData.containsKey("kT")) {
            val thickness = customData["kT"]
            thickness?.apply {
                customThickness = (buttonSizeInfo.lowest() * 0.01f * thickness.toInt()).toInt()
            }
        }

        var circleColor = Color.rgb(255, 255, 255)
        if (customData.containsKey("kC")) {
            val color = customData["kC"]
            color?.apply {
                circleColor = Color.parseColor(color)
            }
        }

        val circleShape = GradientDrawable()
        circleShape.setStroke(customThickness, circleColor)
        circleShape.setColor(Color.TRANSPARENT)

        // A radius of half the smaller cell side rounds the short sides fully.
        circleShape.cornerRadius = buttonSizeInfo.lowestSingleSize() * 0.5f
        gradientDrawable?.cornerRadius = buttonSizeInfo.lowestSingleSize() * 0.5f

        drawableList.add(circleShape)
        val layers = drawableList.toTypedArray()
        val backgroundShape = LayerDrawable(layers)

        // When transparent, only the stroke layer exists at index 0; otherwise the fill is inset
        // one pixel more than the stroke, so it stays inside the border.
        if (isBackgroundTransparent) {
            backgroundShape.setLayerInset(0, margin, margin, margin, margin)
        } else {
            backgroundShape.setLayerInset(0, margin + 1, margin + 1, margin + 1, margin + 1)
            backgroundShape.setLayerInset(1, margin, margin, margin, margin)
        }

        return backgroundShape
    }

    /**
     * Background for upgrade 101 option 7: the same kM, kT and kC settings as the rounded border,
     * but with a radius taken from lowest() and the layers narrowed horizontally.
     */
    private fun getCircleBackgroundWithBorder(): Drawable {
        val drawableList = ArrayList<Drawable>()
        var gradientDrawable: GradientDrawable? = null
        if (!isBackgroundTransparent) {
            gradientDrawable = getBackgroundGradient()
            drawableList.add(gradientDrawable)
        }

        // we have a special background!
        val customData = graphicsUpgradeData!!

        // get the margin
        var margin = 0
        if (customData.containsKey("kM")) {
            val marginString = customData["kM"]
            marginString?.apply {
                margin = (buttonSizeInfo.lowest() * 0.01f * marginString.toInt()).toInt()
            }
        }

        // Get a potential users given thickness
        var customThickness = 0
        if (customData.containsKey("kT")) {
            val thickness = customData["kT"]
            thickness?.apply {
                customThickness = (buttonSizeInfo.lowest() * 0.01f * thickness.toInt()).toInt()
            }
        }

        var circleColor = Color.rgb(255, 255, 255)
        if (customData.containsKey("kC")) {
            val color = customData["kC"]
            color?.apply {
                circleColor = Color.parseColor(color)
            }
        }

        val circleShape = GradientDrawable()
        circleShape.setStroke(customThickness, circleColor)
        circleShape.setColor(Color.TRANSPARENT)
        // The radius is half of lowest() minus the margin, so 150 with a 15 px margin gives 60.
        circleShape.cornerRadius =
            (buttonSizeInfo.lowest() * 0.5f - margin.toFloat()).toInt().toFloat()
        gradientDrawable?.cornerRadius =
            (buttonSizeInfo.lowest() * 0.5f - margin.toFloat()).toInt().toFloat()

        drawableList.add(circleShape)

        // center the shape
        val lowerScaleValue = ((buttonSizeInfo.highest() - buttonSizeInfo.lowest()) * 0.5f).toInt()

        // lowerScaleValue is half the difference between highest() and lowest() and is added to
        // the left and right insets; 300 and 150 give 75 px more on each side.
        val drawables = Array(
            drawableList.size
        ) { i -> drawableList[i] }
        val backgroundShape = LayerDrawable(drawables)

        if (isBackgroundTransparent) {
            backgroundShape.setLayerInset(
                0,
                margin + lowerScaleValue,
                margin,
                margin + lowerScaleValue,
                margin
            )
        } else {
            backgroundShape.setLayerInset(
                0,
                margin + 1 + lowerScaleValue,
                margin + 1,
                margin + 1 + lowerScaleValue,
                margin + 1
            )
            backgroundShape.setLayerInset(
                1,
                margin + lowerScaleValue,
                margin,
                margin + lowerScaleValue,
                margin
            )
        }

        return backgroundShape
    }

    /**
     * Plain background: a gradient with corner radius r and the given direction code.
     */
    private fun getShape(colorBegin: Int, colorEnd: Int, r: Float, direction: Int): Drawable {
        val shape = GradientDrawable()
        shape.cornerRadius = r
        shape.colors = intArrayOf(colorBegin, colorEnd)
        when(direction) {
            1 -> shape.orientation = GradientDrawable.Orientation.TOP_BOTTOM
            2 -> shape.orientation = GradientDrawable.Orientation.LEFT_RIGHT
            3 -> shape.orientation = GradientDrawable.Orientation.TL_BR
        }

        return shape
    }

    /**
     * Plays the press animation chosen in the settings on the child views. Squeezy animates the
     * text plus either the colour layer or, when the background is transparent, the icon view,
     * then returns; Wobble and Shrink animate icon and text, plus the colour layer when the
     * background is not transparent.
     */
    fun doAnimation() {

        var animation: Animation? = null
        val animationButton = getButtonAnimation()
        if (animationButton == PRESS_ANIM_WOBBLE) {
            animation = AnimationUtils.loadAnimation(context, R.anim.test_anim)
            animation!!.interpolator = LinearInterpolator()
            // A repeatCount of 2 plays the wobble three times, 100 ms each.
            animation.repeatCount = 2
            animation.duration = 100
        } else if (animationButton == PRESS_ANIM_SHRINK) {
            animation = AnimationUtils.loadAnimation(context, R.anim.button_anim_shrink)
            animation!!.interpolator = AccelerateDecelerateInterpolator()
            animation.repeatCount = 0
            animation.duration = 100
        } else if (animationButton == PRESS_ANIM_SQUEEZY) {
            animation = AnimationUtils.loadAnimation(context, R.anim.button_anim_squeezy)
            // Squeezy runs once for 2000 ms with the bounce interpolator.
            animation!!.interpolator = ButtonBounceInterpolator(0.2, 20.0)
            animation.repeatCount = 0
            animation.duration = 2000

            frontTextview!!.startAnimation(animation)

            if (!isBackgroundTransparent) {
                backgroundColorLayout?.startAnimation(animation)
            } else {
                backgroundImageview?.startAnimation(animation)
            }

            return
        }

        if (animation != null) {
            backgroundImageview?.startAnimation(animation)
            frontTextview!!.startAnimation(animation)

            if (!isBackgroundTransparent) {
                backgroundColorLayout!!.startAnimation(animation)
            }
        }
    }

    /**
     * The setting is read on every press; an empty or unknown value gives PRESS_ANIM_NONE, so no
     * animation plays.
     */
    private fun getButtonAnimation() : Int {
        val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)
        return when (sharedPreference.getString("Settings_press_animation", "")) {
            "Wobble" -> PRESS_ANIM_WOBBLE
            "Shrink" -> PRESS_ANIM_SHRINK
            "Squeezy" -> PRESS_ANIM_SQUEEZY
            else -> PRESS_ANIM_NONE
        }
    }

    /**
     * Return a data snapshot class of this button to restore later if needed.
     *
     */
    fun snapshot(): ButtonSnapShot? {
        // When the path has a slash after index 0, only the part from the last slash onward is
        // kept, so "dir/icon.png" gives "/icon.png"; applySnapshot turns it back into a path.
        var icon = ""

        // when just a name - keep a just a name
        if (imageFilePath.isNotEmpty()) {
            icon = imageFilePath
            val lastSlashIndex = icon.lastIndexOf("/")
            if (lastSlashIndex > 0) {
                icon = icon.substring(lastSlashIndex)
            }
        }

        // No snapshot can be taken while title is null.
        if (title == null) return null


        // The snapshot carries neither font, span nor upgrade state, so restoring it leaves those
        // fields as they are.
        return ButtonSnapShot(
            title!!,
            textColor,
            textPosition,
            buttonTextAlignment,
            textSize,
            buttonBackgroundColor,
            backgroundEndColor,
            icon,
            altIconName,
            hasRoundedCorners,
            isIconStretched,
            isBackgroundTransparent,
            backgroundDirection,
            textOffset,
            textHorizontalOffset,
            0f
        )
    }

    /**
     * Only stores fields, and the caller has to reDraw; null is ignored. The icon name is turned
     * back into a full path, and altIconName is left unchanged.
     */
    fun applySnapshot(snapshot: ButtonSnapShot?) {
        if (snapshot == null) return
        title = snapshot.title
        textColor = snapshot.textColor
        textPosition = snapshot.textPosition
        buttonTextAlignment = snapshot.textAlignment
        textSize = snapshot.textSize
        textOffset = snapshot.textOffset
        textHorizontalOffset = snapshot.textHorizontalOffset
        buttonBackgroundColor = snapshot.bgColorStart
        backgroundEndColor = snapshot.bgColorEnd
        hasRoundedCorners = snapshot.isRounded
        isBackgroundTransparent = snapshot.isBgTransparent
        imageFilePath = Api.getIconPathByFilename(context!!, snapshot.icon)
        isIconStretched = snapshot.isIconStretched
        backgroundDirection = snapshot.backgroundDirection
    }

    /**
     * A null title or one made only of whitespace and control characters counts as no text.
     */
    private fun hasNoText() : Boolean {
        return this.title?.trim { it <= ' ' }?.isEmpty() ?: true
    }

    fun setTextAlign(textAlignment: Int) {
        this.buttonTextAlignment = textAlignment
    }

    fun setBackgroundDirection(direction: Int) {
        backgroundDirection = direction
    }

    /**
     * Moves and resizes the button for a new span without redrawing. Example: with cells of 100
     * px, spacing 10, field margin 20 and no offset, x 1 with 2 columns gives a left margin of 130
     * and a width of 210.
     */
    fun changeButtonSize(x: Int, y: Int, cols: Int, rows: Int, pageInfo: PageInfo) {
        val startX = getCalculatedButtonStartX(x, pageInfo)
        val startY = getCalculatedButtonStartY(y, pageInfo)

        val calculatedWidth = getCalculatedButtonWidth(cols, pageInfo)
        val calculatedHeight = getCalculatedButtonHeight(rows, pageInfo)

        val updatedLayout = RelativeLayout.LayoutParams(calculatedWidth, calculatedHeight)
        updatedLayout.setMargins(startX, startY, 0, 0)
        updateButtonSizeInfo(calculatedWidth, calculatedHeight, pageInfo)
        layoutParams = updatedLayout
    }

    /**
     * Turns the button back into a blank single cell at the same grid location: toDefault clears
     * the state, title and icon are applied empty, the layout is rebuilt for 1x1, the background
     * is redrawn and any animation surface is removed. The setters called with current fields just
     * store the defaults that toDefault set.
     */
    fun reset(pageInfo: PageInfo) {
        toDefault()

        title = ""

        textColor = Color.WHITE
        isIconStretched = false
        isBackgroundTransparent = true
        imageFilePath = ""
        buttonSize.x = 1
        buttonSize.y = 1

        // An empty title keeps the text view visible but empty, and the empty path clears the
        // icon.
        setText(title, textColor)
        setImageFile(imageFilePath)

        val startX = getCalculatedButtonStartX(buttonLocation.x, pageInfo)
        val startY = getCalculatedButtonStartY(buttonLocation.y, pageInfo)
        val calculatedWidth = getCalculatedButtonWidth(buttonSize.x, pageInfo)
        val calculatedHeight = getCalculatedButtonHeight(buttonSize.y, pageInfo)
        val updatedLayout = RelativeLayout.LayoutParams(calculatedWidth, calculatedHeight)
        updatedLayout.setMargins(startX, startY, 0, 0)
        setRoundedCorners(hasRoundedCorners)
        setTextPosition(textPosition)
        setFontFamily(fontFamily)
        setTextOffset(textOffset)
        setTextHorizontalOffset(textHorizontalOffset)
        setTextSize(textSize)
        layoutParams = updatedLayout
        setBackgroundDirection(backgroundDirection)
        setCustomBackgroundIsTransparant(isBackgroundTransparent)
        visibility = VISIBLE
        setCustomBackgroundColor(buttonBackgroundColor, backgroundEndColor)
        removeAnimationLayer()
        recalculateMargins()
    }

    /**
     * Removes the last AnimationSurfaceView found among container's children and clears
     * animationView; nothing happens when none is there.
     */
    private fun removeAnimationLayer() {
        // Remove anim layers if present.
        var index = -1
        for (i in 0 until container!!.childCount) {
            if (container!!.getChildAt(i) is AnimationSurfaceView) {
                index = i

            }
        }

        if (index > -1) {
            container!!.removeViewAt(index)
            animationView = null
        }
    }

    /**
     * Shows a base64 PNG on the icon view through a data URI, without touching the layout or the
     * waiting flag; nothing happens on the fallback layout, which has no image view.
     */
    fun updateImageFast(base64: String) {
        val imgUri = Uri.parse("data:image/png;base64,\n$base64")
        backgroundImageview?.setImageURI(imgUri)
    }

    /**
     * The surface is put on top in z order with a transparent pixel format, so only what it draws
     * covers the button.
     */
    fun createAnimationLayer() {
        if (animationView == null) {
            Logger.log("Animator", "Creating Surface directly")
            animationView = AnimationSurfaceView(context!!)
            animationView!!.layoutParams =
                LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            animationView!!.setWillNotDraw(false)
            animationView!!.setZOrderOnTop(true)
            animationView!!.holder.setFormat(PixelFormat.TRANSPARENT)
            container!!.addView(
                animationView,
                1
            ) // add under the transparency layer in front layout else you don't see the button colors

        } else {
            Logger.log("Animator", "Animation layer already exists")
        }
    }

    /**
     * Pushes an image to the animation layer, creating the layer first if needed.
     * @param base64
     */
    fun updateAnimationLayer(base64: String) {
        // Creates a surface the same way createAnimationLayer does, but tolerates a null
        // container.
        if (animationView == null) {

            Logger.log("Animator", "Creating Surface before update at " + buttonLocation.x + ", " + buttonLocation.y)

            val view = AnimationSurfaceView(context!!)
            view.layoutParams =
                LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

            view.setWillNotDraw(false)
            view.setZOrderOnTop(true)
            view.holder.setFormat(PixelFormat.TRANSPARENT)

            container?.addView(
                view,
                1
            ) // add under the transparency layer in front layout else you don't see the button colors

            // the image is pushed again once the view has been laid out
            view.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself, so only the first layout pass pushes the
                        // image again.
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        view.updateImage(base64)
                    }
                }
            )
            animationView = view

        }

        // The image is also pushed right away, which for a new surface happens before the push at
        // layout time.
        animationView?.updateImage(base64)
    }

    /**
     * A button counts as valid with a non-empty title or a non-empty image path.
     */
    fun isValid() : Boolean {
        return (this.title != null && this.title!!.isNotEmpty()) || this.imageFilePath.isNotEmpty()
    }

    fun setDownLocation(x: Float, y: Float) {
        lastDownLocation.x = x
        lastDownLocation.y = y
    }

    /**
     * A press counts only when the release is under 50 px from the touch-down on both axes; a down
     * at (100,100) and an up at (140,60) pass, while an up at (150,100) fails because 50 is not
     * below 50.
     */
    fun isProperlyClicked(x: Float, y: Float) : Boolean {
        val tolerance = 50
        val xDiff = abs(lastDownLocation.x - x).toInt()
        val yDiff = abs(lastDownLocation.y - y).toInt()

        return xDiff < tolerance && yDiff < tolerance
    }

    companion object {

        /**
         * Text positions use 1 to 3 and alignments 4 to 6, so the two sets never share a value.
         */
        const val TEXT_POSITION_TOP = 1
        const val TEXT_POSITION_MIDDLE = 2
        const val TEXT_POSITION_BOTTOM = 3

        const val TEXT_ALIGNMENT_LEFT = 4
        const val TEXT_ALIGNMENT_CENTER = 5
        const val TEXT_ALIGNMENT_RIGHT = 6

        /**
         * Codes returned by getButtonAnimation from the press-animation setting.
         */
        const val PRESS_ANIM_NONE = 0
        const val PRESS_ANIM_WOBBLE = 1
        const val PRESS_ANIM_SHRINK = 2
        const val PRESS_ANIM_SQUEEZY = 3

        /**
         * Takes over upgrade 101, 201, 401 or 501 only when InAppManager reports the matching
         * upgrade owned; 301 and unknown ids are ignored here. It needs an optionId and a
         * data.array, and each array item contributes its first key.
         */
        private fun processGraphicsUpgrade(button: TouchButton, graphicUpgradeId: Int, graphicUpgradeData: JSONObject) {
            if ((graphicUpgradeId == 101 && InAppManager.hasGraphicsUpgradeEdges)
                || (graphicUpgradeId == 201 && InAppManager.hasGraphicsUpgradeRgb)
                || (graphicUpgradeId == 401 && InAppManager.hasGraphicsUpgradeWaves)
                || (graphicUpgradeId == 501 && InAppManager.hasGraphicsUpgradeRetroLC)
            ) {
                val optionId = graphicUpgradeData.optInt("optionId", -1)
                // Without an optionId, nothing is set, and the button keeps the cleared upgrade
                // state from applyFromJson.
                if (optionId == -1) return

                try {
                    val graphicsUpgradeDataMap = HashMap<String, String>()

                    val dataObject = graphicUpgradeData.getJSONObject("data")
                    val dataArray = dataObject.getJSONArray("array")

                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        if (item.keys().hasNext()) {
                            val key = item.keys().next()
                            val value = item.getString(key)
                            graphicsUpgradeDataMap[key] = value
                        }
                    }

                    // The map is assigned only after the whole loop, so any exception skips all
                    // three assignments.
                    button.graphicsUpgradeData = graphicsUpgradeDataMap
                    // Id and option are set only with their data, which the background drawing needs.
                    button.graphicsUpgradeId = graphicUpgradeId
                    button.graphicsUpgradeOptionId = optionId
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (nee: NoSuchElementException) {
                    nee.printStackTrace()
                }
            }
        }

        /**
         * Gets the x starting location in the page layout.
         * Multiplies the given column by the unit width (button and space) and adds the field margin and horizontal offset.
         *
         * @return the starting x location of the column
         */
        private fun getCalculatedButtonStartX(x: Int, pageInfo: PageInfo): Int {
             // Example: column 2 with 100 px cells, spacing 10, field margin 20 and offset 5 gives
             // 2 * 110 + 20 + 5 = 245.
             return (x * (pageInfo.buttonSizeHorizontalWithoutSpace + pageInfo.horizontalButtonSpace)
                    + pageInfo.fieldMargin
                    + pageInfo.offsetHorizontal)
        }

        /**
         * Method the same as getCalculatedButtonStartX but for a row.
         * @return calculated y
         */
        private fun getCalculatedButtonStartY(y: Int, pageInfo: PageInfo): Int {
            // Same formula for rows: row 1 with 80 px cells, spacing 10, field margin 20 and no
            // offset gives 110.
            return (y * (pageInfo.buttonSizeVerticalWithoutSpace + pageInfo.verticalButtonSpace)
                    + pageInfo.fieldMargin
                    + pageInfo.offsetVertical)
        }

        /**
         * Gets the calculated width based on the size to calculate.
         *
         * @return calculated width
         */
        private fun getCalculatedButtonWidth(cols: Int, pageInfo: PageInfo): Int {
            // One cell plus a cell and a gap for each extra column, so the spanned gaps are
            // included; 3 columns of 100 px with spacing 10 give 100 + 2 * 110 = 320.
            return pageInfo.buttonSizeHorizontalWithoutSpace + (cols - 1) * (pageInfo.buttonSizeHorizontalWithoutSpace + pageInfo.horizontalButtonSpace)
        }

        /**
         * Gets the calculated height based on the size to calculate.
         *
         * @return calculated height
         */
        private fun getCalculatedButtonHeight(rows: Int, pageInfo: PageInfo): Int {
            // Same as the width, for rows: 2 rows of 80 px with spacing 10 give 80 + 90 = 170.
            return pageInfo.buttonSizeVerticalWithoutSpace + (rows - 1) * (pageInfo.buttonSizeVerticalWithoutSpace + pageInfo.verticalButtonSpace)
        }
    }
}
