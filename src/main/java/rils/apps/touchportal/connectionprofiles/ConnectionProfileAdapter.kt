/*
 * Renders each connection profile as a list row showing its name and a detail line chosen by its
 * connection type.
 */
package rils.apps.touchportal.connectionprofiles

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import rils.apps.touchportal.Connection
import rils.apps.touchportal.R

class ConnectionProfileAdapter(context: Context, private val profiles: List<ConnectionProfile>) :
    ArrayAdapter<ConnectionProfile>(context, R.layout.list_item_profile, profiles){

    /**
     * A new row is inflated on every call and convertView is never reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.list_item_profile, parent, false)

        val profile: ConnectionProfile = profiles[position]
        val textViewName = rowView.findViewById<TextView>(R.id.textViewName)
        textViewName.text = profile.name

        // Set details based on connection type
        val textViewDetails = rowView.findViewById<TextView>(R.id.textViewDetails)
        // Cleared first, so a profile whose type matches neither constant shows an empty detail
        // line.
        textViewDetails.text = ""
        when(profile.connectionType)
        {
            // WiFi rows show the IP followed by the port in parentheses, while USB rows show the
            // word USB and the port.
            Connection.COMMUNICATION_THROUGH_WIFI_NAME -> textViewDetails.text = "${profile.ip} (${profile.port})"
            Connection.COMMUNICATION_THROUGH_USB_NAME -> textViewDetails.text = "USB (${profile.port})"
        }

        return rowView
    }
}
