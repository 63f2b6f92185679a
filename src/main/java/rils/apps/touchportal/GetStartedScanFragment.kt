/*
 * Starts a FindServerThread in onViewCreated over the subnet of the device's WiFi address and
 * turns its callbacks into UI changes on the main thread. Progress callbacks move the bar. The
 * first result either hands the first address found to the host or switches the texts to the
 * nothing-found message, and isFinished drops any later result. Without a WiFi address no thread
 * starts, and the nothing-found message shows at once. After detach, activity is null, so posted
 * callbacks no longer run.
 */
package rils.apps.touchportal

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.util.ArrayList

import rils.apps.touchportal.services.FindServerThread

/**
 * Last setup step: searches the device's WiFi subnet for the desktop on the WiFi port. A found
 * desktop is handed to the host; otherwise it says nothing was found. Manual entry and Back are
 * offered throughout.
 */
class GetStartedScanFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onPreviousOnScanning()
        fun onServerFound(ip: String)
        fun onDoManualConnection()
    }

    private var listener: OnFragmentInteractionListener? = null
    /**
     * These views are looked up once in onViewCreated and are updated only through runOnUiThread
     * from the thread's callbacks.
     */
    private var progressBar: ProgressBar? = null
    private var titleText: TextView? = null
    private var bodyText: TextView? = null

    // FindServerThread can report its result more than once; only the first one is used.
    private var isFinished = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_get_started_scan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.GetStarted_Scan_progress)
        titleText = view.findViewById(R.id.GetStarted_Scan_title)
        bodyText = view.findViewById(R.id.GetStarted_Scan_body)
        view.findViewById<Button>(R.id.Btn_GetStarted_Scan_manual).setOnClickListener { listener?.onDoManualConnection() }
        view.findViewById<Button>(R.id.Btn_GetStarted_Scan_back).setOnClickListener { listener?.onPreviousOnScanning() }

        val ip = ToolUtil.getWifiIpAddress(activity)
        if (ip == null) {
            // Without a WiFi address there is no subnet to search.
            showNothingFound()
            return
        }
        // Passes the application context, not the activity, as the thread's context. The listener
        // object below still refers to this fragment.
        FindServerThread(requireContext().applicationContext, ip, Connection.DEFAULT_PORT_TWO, object : FindServerThread.Listener {
            override fun onResult(ips: ArrayList<String>) {
                // The thread calls back on its own thread. Views and isFinished are only touched
                // here on the UI thread, so the check-and-set below needs no lock.
                activity?.runOnUiThread {
                    if (isFinished) return@runOnUiThread
                    isFinished = true
                    if (ips.isNotEmpty()) {
                        // When several desktops answer, only index 0 is handed over and the rest
                        // are ignored.
                        listener?.onServerFound(ips[0])
                    } else {
                        showNothingFound()
                    }
                }
            }

            override fun onProgress(percentage: Double) {
                // The percentage is cut to an Int, so 42.9 sets the bar to 42.
                activity?.runOnUiThread { progressBar?.progress = percentage.toInt() }
            }
        }).start()
    }

    private fun showNothingFound() {
        // The bar is hidden, so any later progress update goes unseen.
        progressBar?.visibility = View.GONE
        titleText?.setText(R.string.main_could_not_connect_by_scanning_title)
        bodyText?.setText(R.string.GetStartedStep_scan_nothing_found)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        fun newInstance(): GetStartedScanFragment {
            return GetStartedScanFragment()
        }
    }
}
