/*
 * Shows the saved connection profiles in a list and lets the user add, edit and delete them
 * through dialogs. The activity keeps its own list, filled from ConnectionProfileManager.profiles,
 * and that list backs the adapter. Each dialog's confirm button first updates storage through the
 * manager, then calls notifyDataSetChanged and, where the count can change, refreshes the
 * empty-list message. Adding re-reads the manager's list, while saving and deleting change the
 * local list and write the whole list back with replaceAllProfiles. Delete is reached only from
 * the edit dialog's neutral button, through a second confirmation dialog.
 */
package rils.apps.touchportal.connectionprofiles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import rils.apps.touchportal.Connection
import rils.apps.touchportal.R
import rils.apps.touchportal.ToolUtil

class ConnectionProfilesActivity : AppCompatActivity() {

    private lateinit var listViewProfiles: ListView
    private lateinit var textNoProfiles: TextView
    private lateinit var profileAdapter: ConnectionProfileAdapter
    /**
     * The adapter holds this same list instance, so every change is made in place with clear,
     * addAll or removeAt; assigning a new list would leave the adapter showing the old rows.
     */
    private val connectionProfiles = mutableListOf<ConnectionProfile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection_profiles)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Manage Connection Profiles"
        connectionProfiles.clear()
        connectionProfiles.addAll(ConnectionProfileManager.profiles)
        listViewProfiles = findViewById(R.id.listViewProfiles)
        textNoProfiles = findViewById(R.id.textNoProfiles)
        profileAdapter = ConnectionProfileAdapter(this, connectionProfiles)
        listViewProfiles.adapter = profileAdapter
        // Because the adapter is backed by connectionProfiles, the clicked position is a direct
        // index into that list.
        listViewProfiles.setOnItemClickListener { _, _, position, _ ->
            showEditProfileDialog(position)
        }
        findViewById<FloatingActionButton>(R.id.fabAddProfile).setOnClickListener {
            showAddProfileDialog()
        }
        // Sets the initial empty state; afterwards only the add and delete paths call this again,
        // since an edit never changes the count.
        updateNoProfilesMessage()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the up arrow enabled in onCreate, and finishing the activity returns to
        // the previous screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun showAddProfileDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_profile, null)
        val editTextName = dialogView.findViewById<EditText>(R.id.editTextName)
        val editTextIp = dialogView.findViewById<EditText>(R.id.editTextIp)
        val editTextPort = dialogView.findViewById<EditText>(R.id.editTextPort)
        val spinnerConnectionType = dialogView.findViewById<Spinner>(R.id.spinnerConnectionType)

        // Prefill the IP field with the device's own subnet prefix
        val ipAddress = ToolUtil.getWifiIpAddress(this)
        if (ipAddress != null) {
            val subnet = ipAddress.substring(0, ipAddress.lastIndexOf("."))
            editTextIp?.setText("$subnet.")
        }
        editTextPort.setText(Connection.DEFAULT_PORT_TWO_STRING)

        val connectionTypes = arrayOf(Connection.COMMUNICATION_THROUGH_WIFI_NAME, Connection.COMMUNICATION_THROUGH_USB_NAME)
        val typeAdapter = ArrayAdapter(this, R.layout.spinner_dialog_layout, connectionTypes)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerConnectionType.adapter = typeAdapter

        val dialogBuilder = AlertDialog.Builder(this, R.style.DialogTheme).apply {
            setView(dialogView)
            setTitle("Add Connection Profile")
            setPositiveButton("Add") { _, _ ->
                val name = editTextName.text.toString()
                val ip = editTextIp.text.toString()
                // Empty or non-numeric port text, such as "abc", is stored as port 0 instead of
                // stopping the add.
                val port = editTextPort.text.toString().toIntOrNull() ?: 0
                val connectionType = spinnerConnectionType.selectedItem.toString()
                val newProfile = ConnectionProfile(name, ip, port, connectionType)
                ConnectionProfileManager.addProfile(this@ConnectionProfilesActivity, newProfile)
                // The local list is rebuilt from the manager instead of appending newProfile, so
                // the screen shows exactly what the manager holds after addProfile.
                connectionProfiles.clear()
                connectionProfiles.addAll(ConnectionProfileManager.profiles)
                profileAdapter.notifyDataSetChanged()
                updateNoProfilesMessage()
            }
            setNegativeButton("Cancel", null)
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    private fun showEditProfileDialog(position: Int) {
        // The edit dialog works on the object taken from the local list, and Save changes that
        // same object's fields directly.
        val profile = connectionProfiles[position]
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_profile, null)
        val editTextName = dialogView.findViewById<EditText>(R.id.editTextName)
        val editTextIp = dialogView.findViewById<EditText>(R.id.editTextIp)
        val editTextPort = dialogView.findViewById<EditText>(R.id.editTextPort)
        val spinnerConnectionType = dialogView.findViewById<Spinner>(R.id.spinnerConnectionType)
        editTextName.setText(profile.name)
        editTextIp.setText(profile.ip)
        editTextPort.setText(profile.port.toString())
        val connectionTypes = arrayOf(Connection.COMMUNICATION_THROUGH_WIFI_NAME, Connection.COMMUNICATION_THROUGH_USB_NAME)
        val typeAdapter = ArrayAdapter(this, R.layout.spinner_dialog_layout, connectionTypes)
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerConnectionType.adapter = typeAdapter
        // The spinner position is found by matching the stored type name against the same array
        // used to build the adapter, so both arrays must keep the same names in the same order.
        spinnerConnectionType.setSelection(connectionTypes.indexOf(profile.connectionType))
        val dialogBuilder = AlertDialog.Builder(this, R.style.DialogTheme).apply {
            setView(dialogView)
            setTitle("Edit Connection Profile")
            // This only opens the confirmation dialog with the same position; nothing is removed
            // unless the user confirms.
            setNeutralButton("Delete") { _, _ ->
                showDeleteProfileConfirmation(position)
            }
            setPositiveButton("Save") { _, _ ->
                profile.name = editTextName.text.toString()
                profile.ip = editTextIp.text.toString()
                profile.port = editTextPort.text.toString().toIntOrNull() ?: 0
                profile.connectionType = spinnerConnectionType.selectedItem.toString()
                // The edited profile was changed in place, so the whole local list is written back
                // to keep storage in step with it.
                ConnectionProfileManager.replaceAllProfiles(this@ConnectionProfilesActivity, connectionProfiles)
                profileAdapter.notifyDataSetChanged()
            }
            setNegativeButton("Cancel", null)
        }
        val dialog = dialogBuilder.create()
        // Color the delete button red once the dialog's buttons exist
        dialog.setOnShowListener {
            val deleteButton = (it as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL)
            deleteButton.setTextColor(ContextCompat.getColor(this, R.color.errorRed))
        }
        dialog.show()
    }

    private fun showDeleteProfileConfirmation(position: Int) {
        val profileToDelete = connectionProfiles[position]
        val confirmationDialogBuilder = AlertDialog.Builder(this, R.style.DialogTheme).apply {
            setTitle("Confirm Deletion")
            setMessage("Are you sure you want to delete ${profileToDelete.name}?")
            setPositiveButton("Delete") { _, _ ->
                connectionProfiles.removeAt(position)
                ConnectionProfileManager.replaceAllProfiles(this@ConnectionProfilesActivity, connectionProfiles)
                profileAdapter.notifyDataSetChanged()
                updateNoProfilesMessage()
            }
            setNegativeButton("Cancel", null)
        }
        val confirmationDialog = confirmationDialogBuilder.create()
        confirmationDialog.show()
    }

    private fun updateNoProfilesMessage() {
        // GONE, rather than INVISIBLE, means the message takes no layout space while the list has
        // entries.
        if (connectionProfiles.isEmpty()) {
            textNoProfiles.visibility = View.VISIBLE
        } else {
            textNoProfiles.visibility = View.GONE
        }
    }
}
