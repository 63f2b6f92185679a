/*
 * Runs the first-connection wizard by swapping one step fragment at a time into R.id.container
 * under a single tag. The order is intro, then messages, then scanning, with a branch from
 * scanning to manual IP entry; the back buttons return to the messages step. Each step calls back
 * through its listener interface, and the callback picks the next fragment. Both finishing paths
 * store the server IP and port in the default shared preferences, clear Settings_First_Install,
 * add the IP to history and close with RESULT_OK. Cancelling from the intro closes with
 * RESULT_CANCELED.
 */
package rils.apps.touchportal

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.connection.Communicator
import rils.apps.touchportal.inapp.InAppManager

class GetStartedActivity : AppCompatActivity(),
    GetStartedIntroFragment.OnFragmentInteractionListener,
    GetStartedMessagesFragment.OnFragmentInteractionListener,
    GetStartedIpPortInputFragment.OnFragmentInteractionListener,
    GetStartedScanFragment.OnFragmentInteractionListener {

    /**
     * Holds the step most recently created by a callback. It stays null after a recreated onCreate
     * returns early.
     */
    private var currentFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_started)
        // A recreated activity (e.g. after a rotation) gets the step it showed back from the
        // fragment manager.
        if (savedInstanceState != null) return
        currentFragment = GetStartedIntroFragment.newInstance()
        currentFragment?.let {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.container, it, FRAGMENT_TAG)
                .commit()
        }
    }

    /**
     * commitAllowingStateLoss lets the swap go through even after the state was saved. The cost is
     * that such a swap may not survive recreation.
     */
    override fun onNextOnIntro() {
        currentFragment = GetStartedMessagesFragment.newInstance()
        currentFragment?.let {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, it, FRAGMENT_TAG)
                .commitAllowingStateLoss()
        }
    }

    override fun onCancelOnIntro() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onNextOnFinishedMessages() {
        currentFragment = GetStartedScanFragment.newInstance()
        currentFragment?.let {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, it, FRAGMENT_TAG)
                .commitAllowingStateLoss()
        }
    }

    override fun onPreviousOnShowingMessages() {
        currentFragment = GetStartedIntroFragment.newInstance()
        currentFragment?.let {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, it, FRAGMENT_TAG)
                .commitAllowingStateLoss()
        }
    }

    /**
     * The port comes from the input step. apply() writes the preferences asynchronously, so the
     * activity can finish right away.
     */
    override fun onFinishOnIp(ip: String?, port: String?) {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString(Connection.PREF_IP_ADDRESS, ip)
            .putString(Connection.PREF_PORT_WIFI, port)
            .putBoolean("Settings_First_Install", false)
            .apply()
        SettingsUtil.addIpToHistory(this@GetStartedActivity, ip)
        Toast.makeText(this@GetStartedActivity, R.string.GetStarted_finish_msg, Toast.LENGTH_LONG).show()
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onPreviousOnIp() {
        // setLastStep is called on the new instance before it is added, so the messages step is
        // set up before it shows.
        currentFragment = GetStartedMessagesFragment.newInstance()
        (currentFragment as GetStartedMessagesFragment).setLastStep()
        currentFragment?.let {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, it, FRAGMENT_TAG)
                .commitAllowingStateLoss()
        }
    }

    override fun onPreviousOnScanning() {
        currentFragment = GetStartedMessagesFragment.newInstance()
        (currentFragment as GetStartedMessagesFragment).setLastStep()
        currentFragment?.let {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, it, FRAGMENT_TAG)
                .commitAllowingStateLoss()
        }
    }

    override fun onServerFound(ip: String) {
        Logger.log("Scanning", "Using server: $ip, starting main interface...")
        // The disconnect, page-info clearing, preference write and reconnect run off the main
        // thread, in this order. finish() below does not wait for them, and the thread keeps this
        // activity as its context. On this path the port is always the default one.
        Thread {
            Communicator.disconnect()
            Communicator.sendClearAllPageInfo(this@GetStartedActivity)
            PreferenceManager.getDefaultSharedPreferences(this@GetStartedActivity)
                .edit()
                .putString(Connection.PREF_IP_ADDRESS, ip)
                .putString(Connection.PREF_PORT_WIFI, Connection.DEFAULT_PORT_TWO_STRING)
                .putBoolean("Settings_First_Install", false)
                .apply()
            Communicator.updateIpAddress(this@GetStartedActivity, ip)
            Communicator.connect(this)
        }.start()
        SettingsUtil.addIpToHistory(this@GetStartedActivity, ip)
        Toast.makeText(this@GetStartedActivity, R.string.GetStarted_finish_msg, Toast.LENGTH_LONG).show()
        InAppManager.updateAvailableSkus()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Uses commit(), which throws IllegalStateException if called after the activity has saved its
     * state, unlike the other step changes.
     */
    override fun onDoManualConnection() {
        currentFragment = GetStartedIpPortInputFragment.newInstance()
        currentFragment?.let {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, it, FRAGMENT_TAG)
                .commit()
        }
    }

    companion object {
        private const val FRAGMENT_TAG = "GetStartedFragmentTag"
    }
}
