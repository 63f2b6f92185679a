package rils.apps.touchportal

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.json.JSONException
import org.json.JSONObject

import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.base.Page
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.connection.ConnectionState
import rils.apps.touchportal.connection.RequestRefreshPageModel
import rils.apps.touchportal.connectionprofiles.ConnectionProfileManager
import rils.apps.touchportal.connectionprofiles.ConnectionProfilesActivity
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.screensaver.ScreensaverManager

/**
 * The launcher screen: shows the desktop's page in R.id.MainButtonContainer and hands every
 * broadcast of the connection code to the page. Receivers live from onCreate to onDestroy, so a
 * page sent while another screen is on top still arrives.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var buttonContainer: RelativeLayout
    private var lastTwoFingerTap = 0L
    private val handler = Handler(Looper.getMainLooper())

    /**
     * "Reconnect", the default disconnection behaviour: while the page screen is shown, a lost
     * connection is tried again, but not one that waits for the user.
     */
    private val reconnect = object : Runnable {
        override fun run() {
            if (!SettingsUtil.isDisconnectModeKeepPageCache(this@MainActivity) && Communicator.connectionState == ConnectionState.STATE_NOT_CONNECTED)
                Communicator.reconnectIfNotConnected(this@MainActivity)
            handler.postDelayed(this, RECONNECT_INTERVAL)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                when (intent.action) {
                    Api.ACTION_UPDATE_DEVICE -> Page.change(this@MainActivity, intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON), buttonContainer, true)
                    Api.ACTION_REFRESH_DEVICE -> Page.change(this@MainActivity, intent.getStringExtra(Api.INCOMING_REQUEST_REFRESH_PAGE_EXTRA_PAGE_JSON), buttonContainer, false)
                    // Only a lost connection clears the page, with it the lost connection's page that
                    // a refresh would bring back, unless "Keep Page Cache" keeps a page on screen (a
                    // press then connects first); "connected" is followed by the page.
                    "CONNECTION_STATE_CHANGED" -> if (intent.getStringExtra("state") == "disconnected" &&
                        !(SettingsUtil.isDisconnectModeKeepPageCache(this@MainActivity) && Page.lastPageJson.isNotEmpty()))
                        Page.clear(this@MainActivity, intent.getStringExtra("reason") ?: "", "", buttonContainer)
                    "ClearAllPageInfo" -> Page.clear(this@MainActivity, "", "", buttonContainer)
                    Api.ACTION_UPDATE_BUTTON -> Page.updateControlWith(this@MainActivity, intent)
                    Api.ACTION_UPDATE_FULL_BUTTON -> Page.updateControlWith(
                        this@MainActivity,
                        intent.getStringExtra("pagename") ?: "",
                        intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_X, -1),
                        intent.getIntExtra(Api.INCOMING_REQUEST_UPDATE_BUTTON_Y, -1),
                        intent.getStringExtra(Api.INCOMING_REQUEST_UPDATE_FULL_BUTTON_JSON) ?: "{}"
                    )
                    Api.ACTION_UPDATE_CONNECTOR_VALUE -> Page.grid.updateConnectorsFromJsonValueChange(intent.getStringExtra(Api.JSON_STRING) ?: "")
                    Api.ACTION_UPDATE_PAGE_SETTING -> Page.background.updateBackgroundFrom(this@MainActivity, intent, Page.info)
                    Api.ACTION_UPLOAD_IMAGE -> onImageReceived(intent.getStringExtra("data"), false)
                    Api.ACTION_NEW_IMAGE -> onImageReceived(intent.getStringExtra(Api.COMMUNICATION_RESULT_IMAGE_JSON), false)
                    // An altered image replaces a file the button already shows, so it is redrawn
                    // even when it is not waiting for it.
                    Api.ACTION_NEW_ALTERED_IMAGE -> onImageReceived(intent.getStringExtra(Api.COMMUNICATION_RESULT_ALTERED_IMAGE_JSON), true)
                    Api.ACTION_OTHER_SETTINGS -> Page.background.changeImage(this@MainActivity, intent.getStringExtra("backgroundImageName") ?: "")
                    // The desktop learns of a purchase, and the page is built again with it.
                    InAppManager.UPGRADE_INFO_CHANGE -> {
                        if (Communicator.isConnected()) Communicator.sendUpdatedUpgradeInfo()
                        layoutButtonField()
                    }
                }
            } catch (e: JSONException) {
                Logger.log("Main", "Failed handling ${intent.action}: ${e.message}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.buttonViewToolbar))
        buttonContainer = findViewById(R.id.MainButtonContainer)
        // The grid keeps the container it was last given; a new screen hands over its own before
        // a message (e.g. a failed connection) arrives ahead of the first page.
        Page.grid.buttonContainer = buttonContainer

        // The settings and upgrades screens cover the page only while they are on the back stack.
        // Closing them is no onResume, so what Settings may have changed is applied here.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                findViewById<View>(R.id.MainFragmentContainer).visibility = View.GONE
                applyRotationSetting()
                ScreensaverManager.updateSettings(this)
                ScreensaverManager.restart()
                Page.grid.loadTouchFeedbackSetting(this)
                ImmersiveModeApi.setImmersiveMode(this, window.decorView, false)
            }
        }

        val filter = IntentFilter()
        for (action in arrayOf(
            Api.ACTION_UPDATE_DEVICE, Api.ACTION_REFRESH_DEVICE, "CONNECTION_STATE_CHANGED", "ClearAllPageInfo",
            Api.ACTION_UPDATE_BUTTON, Api.ACTION_UPDATE_FULL_BUTTON, Api.ACTION_UPDATE_CONNECTOR_VALUE,
            Api.ACTION_UPDATE_PAGE_SETTING, Api.ACTION_UPLOAD_IMAGE, Api.ACTION_NEW_IMAGE,
            Api.ACTION_NEW_ALTERED_IMAGE, Api.ACTION_OTHER_SETTINGS, InAppManager.UPGRADE_INFO_CHANGE
        )) filter.addAction(action)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)

        MemPool.init(this)
        SoundManager.init(this)
        InAppManager.setup(this)
        RatingManager.init(this)
        ScreensaverManager.updateSettings(this)

        // A tppage:// link names the page the desktop should open once this device has logged in;
        // a launch without one names none.
        Communicator.setDeeplinkPath(intent.dataString?.takeIf { it.startsWith("tppage://") } ?: "")

        Communicator.loadServerIpAddress(this)
        Communicator.updateDeviceResolution(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Settings_First_Install", true)) {
            startActivityForResult(Intent(this, GetStartedActivity::class.java), REQUEST_GET_STARTED)
        } else {
            Communicator.connect(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Profiles may have been changed on their own screen.
        invalidateOptionsMenu()
        ScreensaverManager.restart()
        RatingManager.tryRateApp(this)
        applyRotationSetting()
        handler.postDelayed(reconnect, RECONNECT_INTERVAL)
    }

    private fun applyRotationSetting() {
        requestedOrientation = when (SettingsUtil.getRotationBehaviour(this)) {
            SettingsUtil.ROTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            SettingsUtil.ROTATION_LANDSCAPE_REVERSED -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            SettingsUtil.ROTATION_LANDSCAPE_BOTH -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            SettingsUtil.ROTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            SettingsUtil.ROTATION_PORTRAIT_REVERSE -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Full screen (a Pro setting) is applied again whenever focus returns.
        if (hasFocus) ImmersiveModeApi.setImmersiveMode(this, window.decorView, false)
    }

    /**
     * In full screen a double tap with two fingers shows the bars for a while (Popups explains
     * it); the touches still reach the page.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN && ev.pointerCount == 2 && ImmersiveModeApi.isEnabled(this)) {
            if (ev.eventTime - lastTwoFingerTap < ViewConfiguration.getDoubleTapTimeout()) ImmersiveModeApi.showSystemUi(this, window.decorView)
            lastTwoFingerTap = ev.eventTime
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        ScreensaverManager.cancel()
        handler.removeCallbacks(reconnect)
        super.onPause()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_GET_STARTED && resultCode == Activity.RESULT_OK) {
            // The wizard has just stored the address.
            Communicator.loadServerIpAddress(this)
            Communicator.connectIfNotConnected(this)
        } else if (requestCode == ScreensaverManager.RESULT_SCREENSAVER) {
            // The page comes back with the visuals saved by createSnapshotCurrentPage.
            Communicator.requestRefreshPage(this, RequestRefreshPageModel(Page.info, true))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        // Each saved profile gets its index as item id, within the profiles group.
        ConnectionProfileManager.profiles.forEachIndexed { index, profile ->
            menu.add(R.id.menu_group_profiles, index, Menu.NONE, profile.name)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.groupId == R.id.menu_group_profiles) {
            Communicator.fullReconnectWithProfile(this, ConnectionProfileManager.profiles[item.itemId])
            return true
        }
        when (item.itemId) {
            R.id.menu_settings -> showOverPage(SettingsFragment())
            R.id.menu_upgrades -> showOverPage(UpgradesFragment())
            R.id.menu_connection_profiles -> startActivity(Intent(this, ConnectionProfilesActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showOverPage(fragment: Fragment) {
        findViewById<View>(R.id.MainFragmentContainer).visibility = View.VISIBLE
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.MainFragmentContainer, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Saves an image sent by the desktop ({imageName, x, y, COMMUNICATION_RESULT_IMAGE}) and shows
     * it: x and y of -99 mark the page background, as Background asks for it.
     */
    @Throws(JSONException::class)
    private fun onImageReceived(jsonString: String?, forceRedraw: Boolean) {
        val image = JSONObject(jsonString ?: return)
        val name = image.getString("imageName")
        val x = image.getInt("x")
        val y = image.getInt("y")
        val isBackground = x == -99 && y == -99
        if (ImageUtil.saveImage(this, image.getString(Api.COMMUNICATION_RESULT_IMAGE), name, isBackground)) {
            if (isBackground) Page.background.changeImage(this, name)
            else Page.grid.onImageReadyForControl(x, y, forceRedraw)
        }
    }

    /**
     * Rebuilds the last page to the container's current size, e.g. after the system bars were
     * hidden or shown. While connected the desktop sends it again and the snapshot keeps what the
     * desktop changed since, as on the return from the screensaver.
     */
    fun layoutButtonField() {
        if (Communicator.isConnected()) {
            createSnapshotCurrentPage()
            Communicator.requestRefreshPage(this, RequestRefreshPageModel(Page.info, true))
        } else Page.refreshCurrentPage(this, buttonContainer)
    }

    fun createSnapshotCurrentPage() {
        Page.saveSnapshot(buttonContainer)
    }

    companion object {
        const val REQUEST_GET_STARTED = 1043
        private const val RECONNECT_INTERVAL = 5000L
    }
}
