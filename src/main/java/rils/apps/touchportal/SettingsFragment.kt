/*
 * Builds the app's settings screen from the settings XML and wires each preference to the code
 * that has to react when it changes. onCreatePreferences looks up each preference, sets its first
 * summary from the default shared preferences and attaches the listeners. Connection changes
 * restart the Communicator link on a background thread, screensaver changes go to
 * ScreensaverManager, and purchase changes go to InAppManager. The ringtone picker and the
 * connection wizard report back through onActivityResult. onResume then calls reloadSettings,
 * which needs the cached preference fields that onCreatePreferences filled in.
 */
package rils.apps.touchportal

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat

import java.util.ArrayList

import rils.apps.touchportal.Connection.COMMUNICATION_PRIMARY
import rils.apps.touchportal.Connection.COMMUNICATION_SECONDARY
import rils.apps.touchportal.Connection.COMMUNICATION_THROUGH_USB_NAME
import rils.apps.touchportal.Connection.COMMUNICATION_THROUGH_WIFI_NAME
import rils.apps.touchportal.Connection.DEFAULT_PORT_TWO_STRING
import rils.apps.touchportal.Connection.DEFAULT_PORT_USB_STRING
import rils.apps.touchportal.Connection.PREF_CONNECTION_TYPE
import rils.apps.touchportal.Connection.PREF_PORT_USB
import rils.apps.touchportal.Connection.PREF_PORT_WIFI
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.base.Popups
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.inapp.IRestorePurchases
import rils.apps.touchportal.inapp.InAppManager
import rils.apps.touchportal.inapp.PurchaseInfoResult
import rils.apps.touchportal.screensaver.ScreensaverManager
import rils.apps.touchportal.screensaver.ScreensaverModel

/**
 * Preference screen fragment whose listeners return false to reject an input, so androidx does not
 * store it, and return true to let the new value be saved.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Preferences that are read again after setup are cached in these fields; reloadSettings and
     * reloadSummaryButtonSound use them with !!, so onCreatePreferences must have found them
     * first.
     */
    private var connectionTypePref: ListPreference? = null
    private var connectionPrimSec: ListPreference? = null
    private var softwareVersionPref: Preference? = null
    private var appIdVersionPref: Preference? = null
    private var ipPref: EditTextPreference? = null
    private var portWifi: EditTextPreference? = null
    private var portUsbPref: EditTextPreference? = null
    private var buttonSoundPref: Preference? = null
    private var disconnectionBehaviourListPref: ListPreference? = null
    private var rotationLockPref: ListPreference? = null
    private var pressButtonAnimationPref: ListPreference? = null
    private var deviceNamePref: EditTextPreference? = null
    private var screensaverTypePref: ListPreference? = null
    private var screensaverBehaviorPref: ListPreference? = null
    private var screensaverDurationPref: EditTextPreference? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the fragment's root view to the white colour resource once the preference list view
        // exists.
        view.setBackgroundColor(resources.getColor(R.color.white))
    }

    /**
     * Builds the screen from R.xml.settings, then attaches the listeners and first summaries one
     * preference at a time; a key that is not in the XML gives null, and that preference is
     * skipped.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        // If the fragment has no activity yet, the preferences are still shown but no summary or
        // listener is set up.
        val activity = this.activity ?: return

        // This is the store that androidx preferences save to by default, so each getString here
        // reads the value that the matching preference edits.
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)

        ipPref = findPreference("Settings_Connection_IpAddress")
        if (ipPref != null) {
            // An empty string is used if no IP has been saved, giving the summary "Current: ".
            ipPref!!.summary =
                "Current: " + settings.getString("Settings_Connection_IpAddress", "")
        }
        ipPref?.let {
            it.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { prefChanged, newValue ->
                    val ip = (newValue as String).trim()
                    Communicator.updateIpAddress(activity, ip)
                    prefChanged.summary = "Current: $ip"
                    SettingsUtil.addIpToHistory(activity, ip)
                    // The activity is looked up when the change happens, not at setup; if the
                    // fragment has since been detached, the address is updated but no reconnect is
                    // started.
                    this@SettingsFragment.activity?.let { singleActivity ->
                        Thread {
                            // The steps run in order on a new thread so the listener returns at
                            // once: drop the current link, send the clear-all-page-info message,
                            // then connect again.
                            Communicator.disconnect()

                            Communicator.sendClearAllPageInfo(singleActivity)

                            Communicator.connect(singleActivity)
                        }.start()
                    }
                    true
                }
        }

        // The Wi-Fi port only accepts whole numbers from 1024 to 65535, inclusive, and an accepted
        // port also restarts the connection.
        portWifi = findPreference(PREF_PORT_WIFI)
        portWifi?.let {
            // The summary falls back to DEFAULT_PORT_TWO_STRING when no Wi-Fi port has been saved.
            it.summary =
                "Current: " + settings.getString(PREF_PORT_WIFI, DEFAULT_PORT_TWO_STRING)
            it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { prefChanged, newValue ->
                val newValueTrim = (newValue as String).trim()
                // Empty input after trimming is rejected with its own message before any parsing
                // is tried.
                if (newValueTrim.isNotEmpty()) {
                    val portInt: Int
                    portInt = try {
                        // Non-numeric text such as "80a", or a number too large for Int, throws
                        // NumberFormatException; the catch shows a toast and rejects the value.
                        Integer.parseInt(newValueTrim)
                    } catch (e: NumberFormatException) {
                        Toast.makeText(
                           activity,
                            "Wrong port number, use only numbers and a value between 1024 and 65535.",
                            Toast.LENGTH_LONG
                        ).show()
                        return@OnPreferenceChangeListener false
                    }
                    // Worked case: "80" parses but is below 1024, so it goes to the else branch, a
                    // toast is shown and 80 is not saved; "8080" passes and the summary becomes
                    // "Current: 8080".
                    if (portInt <= 65535 && portInt >= 1024) {
                        prefChanged.summary = "Current: $portInt"

                        this@SettingsFragment.activity?.let { main ->
                            Thread {
                                Communicator.disconnect()
                                // The new port is set on Communicator after the old link is
                                // dropped and before connect, so the next connection uses it.
                                Communicator.port = portInt
                                Communicator.sendClearAllPageInfo(main)
                                Communicator.connect(main)
                            }.start()
                        }

                        // Returning true lets androidx save the entered string as the Wi-Fi port.
                        return@OnPreferenceChangeListener true
                    } else {
                        Toast.makeText(
                            activity,
                            "Wrong port number, use a port between 1024 and 65535.",
                            Toast.LENGTH_LONG
                        ).show()
                        return@OnPreferenceChangeListener false
                    }
                } else {
                    Toast.makeText(
                        activity,
                        "You cannot use an empty value as a port. You need to specify a number between 1024 and 65535",
                        Toast.LENGTH_LONG
                    ).show()
                    return@OnPreferenceChangeListener false
                }
            }
        }

        // The USB port uses the same checks and range as the Wi-Fi port, but accepting a value
        // only updates the summary and saves it; no reconnect is started here.
        portUsbPref = findPreference(PREF_PORT_USB)
        portUsbPref?.let {
            it.summary =
                "Current: " + settings.getString(PREF_PORT_USB, DEFAULT_PORT_USB_STRING)
            portUsbPref!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { prefChanged, newValue ->
                    val portString = (newValue as String).trim { it <= ' ' }
                    if (portString.isNotEmpty()) {
                        val portInt: Int
                        portInt = try {
                            Integer.parseInt(portString)
                        } catch (e: NumberFormatException) {
                            Toast.makeText(
                                activity,
                                "Wrong port number, use only numbers and a value between 1024 and 65535.",
                                Toast.LENGTH_LONG
                            ).show()
                            return@OnPreferenceChangeListener false
                        }
                        // The bounds are inclusive: 1024 and 65535 are both accepted, while 1023
                        // and 65536 are rejected with a toast.
                        if (portInt <= 65535 && portInt >= 1024) {
                            prefChanged.summary = "Current: $portInt"

                            return@OnPreferenceChangeListener true
                        } else {
                            Toast.makeText(
                                activity,
                                "Wrong port number, use a port between 1024 and 65535.",
                                Toast.LENGTH_LONG
                            ).show()
                            return@OnPreferenceChangeListener false
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            "You cannot use an empty value as a port. You need to specify a number between 1024 and 65535",
                            Toast.LENGTH_LONG
                        ).show()
                        return@OnPreferenceChangeListener false
                    }
                }
        }

        val startConnectionWizardPref: Preference? = findPreference("Start_Connection_Wizard")
        startConnectionWizardPref?.let {
            it.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    // onActivityResult connects to the address the wizard stored. onResume then
                    // refreshes the summaries once the wizard closes.
                    startActivityForResult(Intent(activity, GetStartedActivity::class.java), MainActivity.REQUEST_GET_STARTED)
                    true
                }
        }
        // The version summary is the BuildConfig version name and is set again on every resume.
        softwareVersionPref = findPreference("Settings_Software_Version")
        if (softwareVersionPref != null) {
            softwareVersionPref!!.summary = BuildConfig.VERSION_NAME
        }

        appIdVersionPref = findPreference("Settings_Connection_AppIdCode")
        if (appIdVersionPref != null) {
            // The summary shows whatever SettingsUtil.getAppIdCode returns for this activity.
            appIdVersionPref!!.summary = SettingsUtil.getAppIdCode(activity)
        }

        buttonSoundPref = findPreference("Settings_press_sound")
        if (buttonSoundPref != null) {
            buttonSoundPref!!.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    // The picker lists notification sounds with the given title; a null existing
                    // URI means no current sound is marked as selected.
                    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    intent.putExtra(
                        RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_NOTIFICATION
                    )
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Button Touch Sound")
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, null as Uri?)
                    // The chosen sound comes back to onActivityResult under
                    // BUTTON_SOUND_REQUEST_CODE, which saves it and updates this summary.
                    startActivityForResult(intent, BUTTON_SOUND_REQUEST_CODE)
                    // Returning false means the click is not treated as fully handled.
                    false
                }
            // When the stored sound value changes through the preference, the summary is rebuilt
            // from the new URI string.
            buttonSoundPref!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    reloadSummaryButtonSound(newValue as String)
                    true
                }
        }

        pressButtonAnimationPref = findPreference("Settings_press_animation")
        if (pressButtonAnimationPref != null) {
            // Entries and entry values are the same strings, so the saved value is also the label
            // the listener puts in the summary.
            pressButtonAnimationPref!!.setEntries(
                arrayOf("None", "Wobble", "Shrink", "Squeezy")
            )
            pressButtonAnimationPref!!.setEntryValues(
                arrayOf("None", "Wobble", "Shrink", "Squeezy")
            )
            pressButtonAnimationPref!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    pressButtonAnimationPref!!.summary = newValue as String
                    true
                }
            // "None" is shown until an animation has been saved.
            pressButtonAnimationPref!!.summary = settings.getString("Settings_press_animation", "None")
        }

        rotationLockPref = findPreference("Settings_rotation_setting")
        if (rotationLockPref != null) {
            // The six rotation labels double as the saved values, so other code that reads this
            // setting must match these exact strings.
            rotationLockPref!!.setEntries(
                arrayOf(
                    "Full Rotation",
                    "Landscape",
                    "Landscape Reversed",
                    "Landscape Both",
                    "Portrait",
                    "Portrait Reverse"
                )
            )
            rotationLockPref!!.setEntryValues(
                arrayOf(
                    "Full Rotation",
                    "Landscape",
                    "Landscape Reversed",
                    "Landscape Both",
                    "Portrait",
                    "Portrait Reverse"
                )
            )
            rotationLockPref!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    rotationLockPref!!.summary = newValue as String
                    true
                }
            // "Full Rotation" is shown until a rotation has been saved.
            rotationLockPref!!.summary = settings.getString(
                "Settings_rotation_setting",
                "Full Rotation"
            )
        }

        connectionTypePref = findPreference(PREF_CONNECTION_TYPE)
        connectionTypePref?.let {
            // Only the Wi-Fi and USB names from Connection can be chosen, and the saved value is
            // the name itself.
            it.setEntries(
                arrayOf(
                    COMMUNICATION_THROUGH_WIFI_NAME,
                    COMMUNICATION_THROUGH_USB_NAME
                )
            )
            it.setEntryValues(
                arrayOf(
                    COMMUNICATION_THROUGH_WIFI_NAME,
                    COMMUNICATION_THROUGH_USB_NAME
                )
            )
            // The summary starts as the saved type, or the Wi-Fi name, and the listener below
            // compares against it to find out whether the type really changed.
            it.summary =
                settings.getString(PREF_CONNECTION_TYPE, COMMUNICATION_THROUGH_WIFI_NAME)
            it.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { prefChanged, newValue ->
                    val connectionType = newValue as String
                    if (connectionType == COMMUNICATION_THROUGH_USB_NAME) {
                        // Below Lollipop a USB choice is refused with a message and returns false,
                        // so the saved type stays as it was.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            ToolUtil.showMessage(
                                requireActivity(),
                                "USB Not Available",
                                "Sorry, your Android version doesn't support USB unfortunately"
                            )
                            return@OnPreferenceChangeListener false
                        } else {
                            // When USB debugging is off, a help message is shown but the USB
                            // choice is still accepted; the button callback passed in does
                            // nothing.
                            if (!ToolUtil.isUsbDebuggingActive(requireActivity())) {
                                ToolUtil.showMessageWithHelpLink(
                                    requireActivity(),
                                    requireActivity().resources.getString(R.string.main_no_usb_debugging_title),
                                    requireActivity().resources.getString(R.string.main_no_usb_debugging_msg),
                                    "https://www.vendor.example/faq.php?faqId=connect_through_usb",
                                    {
                                    }
                                )
                            }
                        }
                    }

                    // The summary holds the current type, because it is set at setup and after
                    // every accepted change. Only a different type, compared case-insensitively,
                    // starts swapConnectionType; picking the same type again does not.
                    if (!connectionType.equals(connectionTypePref!!.summary.toString(), ignoreCase = true)) {
                        val activity = requireActivity()
                        // The swap runs on its own thread with the activity captured beforehand
                        // through requireActivity.
                        Thread {
                            Communicator.swapConnectionType(
                                activity,
                                connectionType
                            )
                        }.start()
                    }
                    // The summary is updated even when the type did not change, which keeps it
                    // equal to the value about to be saved.
                    connectionTypePref!!.summary = connectionType
                    true
                }
        }

        connectionPrimSec = findPreference("Settings_connection_prim_sec")
        connectionPrimSec?.let {
            // The labels double as the saved values, so the stored setting is either
            // COMMUNICATION_PRIMARY or COMMUNICATION_SECONDARY.
            it.setEntries(arrayOf(COMMUNICATION_PRIMARY, COMMUNICATION_SECONDARY))
            it.setEntryValues(arrayOf(COMMUNICATION_PRIMARY, COMMUNICATION_SECONDARY))
            it.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    if (InAppManager.hasUpgradeMultipleDevices) {
                        val newSetting = newValue as String
                        // Inside the listener the shared preference still holds the old value,
                        // because androidx saves only after true is returned, so this detects a
                        // real change.
                        if (newSetting != settings.getString(
                                "Settings_connection_prim_sec",
                                COMMUNICATION_PRIMARY
                            )
                        ) {
                            val activity = requireActivity()
                            // A changed role disconnects and connects again on a background
                            // thread; choosing the current role only returns true.
                            Thread {
                                Communicator.disconnect()
                                Communicator.connect(activity)
                            }.start()
                            it.summary = newSetting
                        }
                        // True is returned even when nothing changed, so the same value is written
                        // again without a reconnect.
                        true
                    } else {
                        this@SettingsFragment.activity?.let { current ->
                            current.runOnUiThread {
                                ToolUtil.showMessage(
                                    current,
                                    "Unavailable",
                                    "This option is only available when you purchased the \"Multiple Devices Upgrade\"."
                                )
                            }
                        }
                        // Returning false keeps the old role saved.
                        false
                    }
                }
            it.summary = settings.getString("Settings_connection_prim_sec", COMMUNICATION_PRIMARY)
        }
        // Without the multiple-devices upgrade the role preference is greyed out; the upgrade flag
        // is read once, when the screen is built.
        if (!InAppManager.hasUpgradeMultipleDevices) {
            if (connectionPrimSec != null) {
                connectionPrimSec!!.isEnabled = false
            }
        }

        deviceNamePref = findPreference("Settings_device_id")
        deviceNamePref?.let {
            // The summary falls back to TouchPortalApplication.instanceName when no name has been
            // saved.
            it.summary = settings.getString("Settings_device_id", TouchPortalApplication.instanceName)

            it.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { prefChanged, newValue ->
                val deviceName: String = newValue as String
                prefChanged.summary = deviceName
                // The new name updates the app-wide instance name first and is then sent through
                // Communicator; the saved copy is written by androidx after true is returned.
                TouchPortalApplication.instanceName = deviceName
                Communicator.sendUpdateDeviceIdMessage(deviceName)
                true
            }
        }
        // The device name can only be edited with the multiple-devices upgrade, and this too is
        // checked only when the screen is built.
        if (!InAppManager.hasUpgradeMultipleDevices) {
            if (deviceNamePref != null) {
                deviceNamePref!!.isEnabled = false
            }
        }

        screensaverTypePref = findPreference("Settings_screensaver_type")
        if (screensaverTypePref != null) {
            // No first summary is set here; onResume's reloadSettings fills it in from
            // ScreensaverModel.
            screensaverTypePref!!.setEntries(arrayOf("None", "Normal"))
            screensaverTypePref!!.setEntryValues(arrayOf("None", "Normal"))
            screensaverTypePref!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val screensaverType = newValue as String
                    screensaverTypePref!!.summary = screensaverType
                    // The chosen type goes straight to ScreensaverManager, so it takes effect
                    // without waiting for the saved value to be read back.
                    ScreensaverManager.type = screensaverType
                    true
                }
        }

        screensaverBehaviorPref = findPreference("Settings_screensaver_behavior")
        if (screensaverBehaviorPref != null) {
            screensaverBehaviorPref!!.setEntries(
                arrayOf("When Pressed", "When Pressed and on Feedback")
            )
            screensaverBehaviorPref!!.setEntryValues(
                arrayOf("When Pressed", "When Pressed and on Feedback")
            )
            screensaverBehaviorPref!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val screensaverBehavior = newValue as String
                    screensaverBehaviorPref!!.summary = screensaverBehavior
                    // The behaviour label is passed unchanged to ScreensaverManager, so it must
                    // match the strings that ScreensaverManager compares against.
                    ScreensaverManager.behaviour = screensaverBehavior
                    true
                }
        }

        screensaverDurationPref = findPreference("Settings_screensaver_duration")
        if (screensaverDurationPref != null) {
            // This first summary uses ScreensaverModel.DEFAULT_DURATION when nothing has been
            // saved, and reloadSettings replaces it on resume.
            screensaverDurationPref!!.summary =
                "Duration (s): " + settings.getString(
                    "Settings_screensaver_duration",
                    ScreensaverModel.DEFAULT_DURATION
                )
            screensaverDurationPref!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { prefChanged, newValue ->
                    val newValueStr = (newValue as String).trim { it <= ' ' }
                    // Empty input is rejected before parsing, just as for the ports.
                    if (newValueStr.isNotEmpty()) {
                        val durInt: Int
                        try {
                            durInt = Integer.parseInt(newValueStr)
                        } catch (e: NumberFormatException) {
                            Toast.makeText(
                              activity,
                                "Wrong duration number, use only numbers.",
                                Toast.LENGTH_LONG
                            ).show()
                            return@OnPreferenceChangeListener false
                        }
                        // Any integer of 1 or more is accepted, with no upper limit; "0" or "-5"
                        // parse but are rejected here.
                        if (durInt < 1) {
                            Toast.makeText(
                              activity,
                                "Wrong duration value, use a duration greater then zero.",
                                Toast.LENGTH_LONG
                            ).show()
                            return@OnPreferenceChangeListener false
                        } else {
                            prefChanged.summary = "Current: $durInt seconds"
                            // An accepted duration, such as "30", sets the summary to "Current: 30
                            // seconds" and is pushed to ScreensaverManager as the int 30.
                            ScreensaverManager.updateDuration(durInt)
                            return@OnPreferenceChangeListener true
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            "You cannot use an empty value for the duration. You need to specify a positive number.",
                            Toast.LENGTH_LONG
                        ).show()
                        return@OnPreferenceChangeListener false
                    }
                }
        }


        val fullScrPref: SwitchPreferenceCompat? = findPreference("Settings_beta_full_screen")
        fullScrPref?.let {
            it.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    if (newValue as Boolean) {
                        this@SettingsFragment.activity?.let { Popups.showNotifiyTwoTouchFullScreen(it) }
                    }
                    true
                }
        }

        val isLogOnPref: SwitchPreferenceCompat? = findPreference("Settings_is_log_on")
        isLogOnPref?.let {
            it.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    val isEnabled = newValue as Boolean
                    // Logging is switched on or off in Logger at once, before the switch value is
                    // saved.
                    Logger.setEnableLogging(isEnabled)
                    true
                }
        }

        val sendLogPref: Preference? = findPreference("Settings_send_log")
        sendLogPref?.let {
            it.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {

                    // Builds a plain-text send intent addressed to the support mailbox, with the
                    // device name in the subject.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@vendor.example"))
                    intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "Log - " + TouchPortalApplication.deviceName + " - Touch Portal Android"
                    )
                    intent.putExtra(Intent.EXTRA_TEXT, "Log file of Touch Portal.")
                    // The log is attached and the chooser opened only when the log file exists and
                    // can be read; otherwise nothing opens, and the click still returns true.
                    if (Logger.logFile.exists() && Logger.logFile.canRead()) {

                        context?.let {
                            intent.putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(
                                    it, it.applicationContext.packageName + ".provider",
                                    Logger.logFile
                                )
                            )
                            // The chooser starts only if the fragment still has a context.
                            startActivity(Intent.createChooser(intent, "Pick an Email provider"))
                        }
                    }
                    true
                }
        }

        disconnectionBehaviourListPref = findPreference("Settings_disconnection_behaviour")
        if (disconnectionBehaviourListPref != null) {
            // The two labels are also the saved values, and "Reconnect" is shown until one has
            // been saved.
            disconnectionBehaviourListPref!!.setEntries(
                arrayOf("Reconnect", "Keep Page Cache")
            )
            disconnectionBehaviourListPref!!.setEntryValues(
                arrayOf("Reconnect", "Keep Page Cache")
            )
            disconnectionBehaviourListPref!!.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { prefChanged, newValue ->
                    prefChanged.summary = newValue as String
                    true
                }
            disconnectionBehaviourListPref!!.summary = settings.getString(
                "Settings_disconnection_behaviour",
                "Reconnect"
            )
        }

        val restorePurchasesPref: Preference? = findPreference("Restore_Purchases")
        restorePurchasesPref?.let {
            it.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    // Restoring needs the current activity; if the fragment is detached the click
                    // does nothing but still returns true.
                    this@SettingsFragment.activity?.let { ctx ->
                        InAppManager.updatePurchaseState(
                            ctx,
                            object : IRestorePurchases {
                                // The result list has one entry per purchase. This callback turns
                                // the entries into one dialog title and one message.
                                override fun onResult(result: ArrayList<PurchaseInfoResult>) {

                                    var message = ""
                                    var title = ""
                                    var code = 0
                                    // The first pass looks only for the 998 and 999 codes; if
                                    // several entries carry them, the last one seen sets code and
                                    // message.
                                    for (restoreRes in result) {
                                        when (restoreRes.errorCode) {
                                            998 -> {
                                                code = 998
                                                message =
                                                    "Could not restore purchases because Google Services are not (yet) available. Please fully close the app, also remove it from the recents drawer and try again."
                                            }
                                            999 -> {
                                                code = 999
                                                message =
                                                    "Could not restore purchases because Google Services failed. Please fully close the app, also remove it from the recents drawer and try again."
                                            }
                                        }
                                    }
                                    // An empty list sets code 1000, which overrides the first
                                    // pass.
                                    if (result.size < 1) {
                                        code = 1000
                                        message =
                                            "Could not restore purchases. No data was found. Please fully close the app, also remove it from the recents drawer and try again. If this keeps happening please ensure the following:\n" +
                                                    "\n" +
                                                    "1. Ensure the current Google account has the license information.\n" +
                                                    "2. Ensure you have downloaded Touch Portal with that account.\n" +
                                                    "3. Ensure both the Google services and the Google playstore is updated.\n" +
                                                    "\n" +
                                                    "If this all is correct, please check our FAQ item on how to force sync your Google account."
                                    }
                                    // Codes 998, 999 and 1000 are all 900 or above, so only a
                                    // non-empty list without them gets the per-purchase listing.
                                    // Example: entries (0, "A") and (111, "B") give "Restoring
                                    // resulted in the following:\n\nRestored A\nCould not Restore
                                    // B".
                                    if (code < 900) {
                                        // list the outcome of each purchase
                                        message = "Restoring resulted in the following:\n"
                                        for (restoreRes in result) {
                                            // Entries whose code is neither 0 nor 111 add no line
                                            // to the message.
                                            when (restoreRes.errorCode) {
                                                0 -> {
                                                    message += "\nRestored " + restoreRes.name
                                                }
                                                111 -> {
                                                    message += "\nCould not Restore " + restoreRes.name
                                                }
                                            }
                                        }
                                        title = "Restore Purchases Results"
                                    } else {
                                        title = "Could not Restore Purchases"
                                    }
                                    // The final title and message are fixed into vals before the
                                    // lambda captures them.
                                    val finTitle = title + ""
                                    val finMessage = message + ""
                                    // The dialog is posted to the UI thread of the activity
                                    // captured when the click happened.
                                    ctx.runOnUiThread {
                                        ToolUtil.showMessage(
                                            ctx,
                                            finTitle,
                                            finMessage
                                        )
                                    }
                                }
                            }
                        )

                    }


                    true
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // The summaries are rebuilt on every resume, so values changed elsewhere, such as by the
        // connection wizard, show up when the screen returns.
        reloadSettings()
    }

    /**
     * Handles the ringtone picker and the connection wizard; any other request code goes straight
     * to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == BUTTON_SOUND_REQUEST_CODE) {
            // A cancelled picker or a missing result intent leaves the saved sound unchanged.
            if (resultCode == Activity.RESULT_OK) {
                Logger.logError("Audio", "Selecting Audio - user changed audio")
                if (data != null) {
                    val uri = data.getParcelableExtra<Parcelable>(
                        RingtoneManager.EXTRA_RINGTONE_PICKED_URI
                    ) as Uri?
                    var pickedUriToSave = ""
                    // A null picked URI is saved as an empty string, which
                    // reloadSummaryButtonSound shows as "No Sound".
                    if (uri != null) {
                        pickedUriToSave = uri.toString()
                    }
                    Logger.logError("Audio", "Result info - uri: $pickedUriToSave")
                    activity?.let {
                        // The sound is written to shared preferences directly, not through the
                        // preference, so the change listener on buttonSoundPref does not run; the
                        // summary is refreshed by hand instead.
                        PreferenceManager.getDefaultSharedPreferences(it)
                            .edit().putString("Settings_press_sound", pickedUriToSave).apply()

                        reloadSummaryButtonSound(pickedUriToSave)
                        // SoundManager reloads its sounds after the new URI is saved, so it reads
                        // the new value.
                        SoundManager.reloadSounds(it)
                    }
                }
            }
        } else if (requestCode == MainActivity.REQUEST_GET_STARTED && resultCode == Activity.RESULT_OK) {
            // The old desktop's connection is replaced as the wizard's scan end does; after a scan
            // end, which has connected already, this connects once more.
            activity?.let {
                // On a background thread: disconnect, clear the page info, reload the server IP
                // address that the wizard saved, then connect.
                Thread {
                    Communicator.disconnect()
                    Communicator.sendClearAllPageInfo(it)
                    Communicator.loadServerIpAddress(it)
                    Communicator.connect(it)
                }.start()
            }
        }
        // super is called last for every request code, after this fragment's own handling.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Rewrites the summaries from the stored values; every preference used with !! here must exist
     * in the XML and must have been looked up in onCreatePreferences, or this throws.
     */
    private fun reloadSettings() {
        activity ?: return
        // The !! cannot fail here, because the line above has already returned when there is no
        // activity.
        val settings = PreferenceManager.getDefaultSharedPreferences(activity!!)

        ipPref!!.summary = "Current: " + settings.getString("Settings_Connection_IpAddress", "")
        portWifi?.summary = "Current: " + settings.getString(PREF_PORT_WIFI, DEFAULT_PORT_TWO_STRING)
        portUsbPref!!.summary = "Current: " + settings.getString(PREF_PORT_USB, DEFAULT_PORT_USB_STRING)
        softwareVersionPref!!.summary = BuildConfig.VERSION_NAME
        appIdVersionPref!!.summary = SettingsUtil.getAppIdCode(activity!!)
        // The screensaver summaries are read through ScreensaverModel, not raw keys, and use the
        // "Current: " form, which replaces the duration text set in onCreatePreferences.
        screensaverDurationPref!!.summary = "Current: " + ScreensaverModel.getDuration(activity!!) + " seconds"
        screensaverBehaviorPref!!.summary = "Current: " + ScreensaverModel.getBehavior(activity!!)
        screensaverTypePref!!.summary = "Current: " + ScreensaverModel.getType(activity!!)
        // The "" default means getString returns a non-null value here, which is what the !!
        // relies on.
        reloadSummaryButtonSound(settings.getString("Settings_press_sound", "")!!)
    }

    /**
     * Rebuilds the sound summary from a stored URI string. It keeps what ToolUtil.getPartOfString
     * returns for the markers "title=" and "&", and turns each "%20" into a space; if that part is
     * "My%20Tone" the summary becomes "Sound: My Tone", and if it is empty the summary is "No
     * Sound".
     */
    private fun reloadSummaryButtonSound(storedSoundUri: String) {
        var summary = storedSoundUri
        summary = ToolUtil.getPartOfString(summary, "title=", "&")
        summary = summary.replace("%20", " ")
        summary = if (summary.isEmpty()) "No Sound" else "Sound: $summary"
        buttonSoundPref!!.summary = summary
    }

    companion object {
        /**
         * Request code that sends the ringtone picker's result back to onActivityResult; it must
         * differ from MainActivity.REQUEST_GET_STARTED, because both results arrive through the
         * same method.
         */
        private const val BUTTON_SOUND_REQUEST_CODE = 6473
    }
}
