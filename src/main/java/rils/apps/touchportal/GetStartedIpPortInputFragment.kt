/*
 * Collects a server IP typed by hand for the wizard. The finish button checks the text against
 * Patterns.IP_ADDRESS and hands a valid address to the host with the default port; otherwise it
 * shows a toast. The field is prefilled with the network prefix of the device's Wi-Fi address. The
 * host activity must implement the listener interface, which is held only between attach and
 * detach.
 */
package rils.apps.touchportal

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.fragment.app.Fragment

class GetStartedIpPortInputFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onPreviousOnIp()
        fun onFinishOnIp(ip: String?, port: String?)
    }

    private var listener: OnFragmentInteractionListener? = null
    private var inputIp: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_get_started_ipport, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.Btn_GetStared_Ip_finish).setOnClickListener {
            // inputIp is assigned further down in onViewCreated, before any click can arrive.
            val ip = inputIp!!.text.toString()
            if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
                listener?.onFinishOnIp(ip, Connection.DEFAULT_PORT_TWO_STRING)
            } else {
                Toast.makeText(context, R.string.GetStarted_invalid_ip, Toast.LENGTH_LONG).show()
            }
        }
        view.findViewById<Button>(R.id.Btn_GetStared_Ip_cancel).setOnClickListener { listener?.onPreviousOnIp() }
        inputIp = view.findViewById(R.id.GetStarted_Ip_address)
        val ip = ToolUtil.getWifiIpAddress(activity)
        if (ip != null) {
            // Prefill the network part of the device's address
            val ipStub = ip.substring(0, ip.lastIndexOf("."))
            inputIp?.setText("$ipStub.")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // Attaching to a host without the listener interface fails at once instead of leaving
            // the buttons silently inert.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener makes later ?. calls on it skip once the fragment has left its
        // host.
        listener = null
    }

    companion object {
        fun newInstance(): GetStartedIpPortInputFragment {
            return GetStartedIpPortInputFragment()
        }
    }
}
