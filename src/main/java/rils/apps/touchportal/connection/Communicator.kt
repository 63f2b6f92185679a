/*
 * Keeps one app-wide connection to a desktop server and turns its callbacks into local broadcasts
 * that the rest of the app listens for. Callers ask it to connect, and
 * setupAsBidirectionalConnection reads saved preferences to pick the transport, host and port. It
 * then builds a ConnectionBiDirectionalWifi whose listener maps each state change, error code and
 * incoming data message onto a named Intent. The singleton holds the shared state: the server
 * address, the clamped port, the last known connection state and the live connection. Outgoing
 * messages go through that connection and are dropped silently when none exists.
 */
package rils.apps.touchportal.connection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONObject
import rils.apps.touchportal.Api
import rils.apps.touchportal.Connection
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.connectionprofiles.ConnectionProfile
import rils.apps.touchportal.message.MessageEnvelope
import kotlin.math.max
import kotlin.math.min

/**
 * Process-wide singleton, so every screen sees the same connection, address and state; nothing
 * here synchronizes access, so callers share these fields as plain mutable state.
 */
object Communicator {
    //Communication, persistence, client data
    val PAGE_REFRESH_TYPE_NO_SNAPSHOT: Int = 1
    /**
     * Three integer refresh modes kept beside PAGE_REFRESH_TYPE_NO_SNAPSHOT; this object never
     * reads them itself, and they are exposed for callers that build refresh requests.
     */
    val PAGE_REFRESH_FULL: Int = 2
    val PAGE_REFRESH_STANDARD: Int = 0

    /**
     * Backing field for port, so the custom setter can clamp values before storing them.
     */
    private var _port: Int = Connection.DEFAULT_PORT_TWO
    var port: Int
        set(value) {
            // Clamps into the valid TCP range 1..65535, so 0 or a negative value becomes 1 and
            // 70000 becomes 65535; the profile and preference paths below both assign through this
            // setter.
            _port = min(65535, max(value, 1))
        }
        get() =
            _port

    /**
     * Host used for Wi-Fi connections; only updateIpAddress, loadServerIpAddress and
     * fullReconnectWithProfile change it, because the setter is private.
     */
    var ipAddress: String = "0.0.0.0"
        private set
    /**
     * Last state reported by the connection listener; isConnected reads it, and isConnecting falls
     * back to it when no connection object exists.
     */
    var connectionState: ConnectionState = ConnectionState.STATE_NOT_CONNECTED

    /**
     * Last resolution sent to the server; updateDeviceResolution compares new values against these
     * to skip sending duplicates.
     */
    var currentDeviceWidth: Int = 1000
    var currentDeviceHeight: Int = 667

    /**
     * The single live connection, or null before the first connect or after swapConnectionType;
     * every send goes through it with a safe call.
     */
    private var currentConnection: ConnectionBiDirectionalWifi? = null

    /**
     * Page path stored for later navigation; nothing in this object reads it besides
     * setDeeplinkPath.
     */
    var deeplinkPage: String = ""


    fun setDeeplinkPath(deeplinkPath: String) {
        deeplinkPage = deeplinkPath
    }

    fun closeAllConnectionErrorAlertDialogs() {
    }

    /**
     * Guards against opening a second connection while one is already up or still in progress.
     */
    fun connectIfNotConnected(context: Activity) {
        if (!isConnected() && !isConnecting()) connect(context)
    }

    fun connect(context: Activity, pageName: String = "", message: String = "") {
        setupAsBidirectionalConnection(context, pageName = pageName, initialMessage = message)
    }

    /**
     * Tears down the current connection, then rebuilds it with the given connection type, which
     * setup also saves as the new preference.
     */
    fun swapConnectionType(context: Activity, overwrite: String) {
        currentConnection?.disconnect()
        currentConnection = null
        setupAsBidirectionalConnection(context, overwrite)
    }

    /**
     * Changes only when the address differs, so repeated calls with the same value write nothing.
     * A null context updates memory only and skips persistence. The address is written under both
     * preference keys so either lookup path in loadServerIpAddress finds it.
     */
    fun updateIpAddress(context: Context?, newIp: String) {
        if (newIp != ipAddress) {
            ipAddress = newIp
            context?.let {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("Settings_Connection_IpAddress", newIp).putString(Connection.PREF_IP_ADDRESS, newIp).apply()
            }
        }
    }

    fun loadServerIpAddress(context: Context) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        ipAddress = sharedPrefs.getString("Settings_Connection_IpAddress", "")!!
        if (ipAddress.isBlank() || ipAddress == "0.0.0.0")
            ipAddress = sharedPrefs.getString(Connection.PREF_IP_ADDRESS, "")!!
    }

    /**
     * Fire-and-forget: with no current connection the message is discarded without error.
     */
    fun sendMessageToDesktop(jsonString: String) {
        currentConnection?.sendMessage(jsonString)
    }

    fun isConnected() = connectionState == ConnectionState.STATE_CONNECTED


    /**
     * Prefers the connection's own atomic flag; only when there is no connection object does it
     * treat STATE_AUTHENTICATING as "connecting".
     */
    fun isConnecting(): Boolean {
        return currentConnection?.isConnecting?.get()
            ?: (connectionState == ConnectionState.STATE_AUTHENTICATING)
    }

    /**
     * Stores the new size even when there is no connection, so the remembered values stay current,
     * but a message is sent only when a connection exists.
     */
    fun updateDeviceResolution(width: Int, height: Int) {
        if (width == currentDeviceWidth && height == currentDeviceHeight) return
        currentDeviceWidth = width
        currentDeviceHeight = height
        currentConnection?.sendUpdateResolution(width, height)
    }

    fun disconnect() {
        currentConnection?.disconnect()
    }

    /**
     * Same guard as connectIfNotConnected, with logging of both flags before deciding.
     */
    fun reconnectIfNotConnected(context: Activity) {
        Logger.log("TP_TEST","reconnectIfNotConnected current = "+isConnected()+" -> "+isConnecting())
        if (isConnected() || isConnecting()) return
        connect(context)
    }

    /**
     * No-op without a connection; otherwise sets the flag that state broadcasts copy into their
     * isReconnecting extra.
     */
    fun setReconnecting(isReconnecting: Boolean) {
        if (currentConnection == null) return
        Logger.log("TP_TEST","Reconnecting = "+isReconnecting)
        currentConnection?.isReconnecting?.set(isReconnecting)
    }

    fun sendUpdatedUpgradeInfo() {
        currentConnection?.sendUpdateUpgradesInfoMessage()
    }

    /**
     * Tells listeners of "ClearAllPageInfo" to drop cached page data; fullReconnectWithProfile
     * calls it before switching servers.
     */
    fun sendClearAllPageInfo(context: Context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ClearAllPageInfo"))
    }

    /**
     * Builds {"type":"deviceIdUpdate","value":value} and sends it through the current connection,
     * so it is lost when disconnected.
     */
    fun sendUpdateDeviceIdMessage(value: String) {
        val json = JSONObject()
        json.put("type", "deviceIdUpdate")
        json.put("value", value)
        sendMessageToDesktop(json.toString())
    }

    fun downloadImageIfUnavailable(context: Context, imageData: ImageDownloadData) {
        ImageDownloader.queueDownload(context, imageData)
    }

    /**
     * Requests the current page only while connected; otherwise the request is silently dropped.
     */
    fun requestRefreshPage(context: Context, requestRefreshPageModel: RequestRefreshPageModel) {
        if (isConnected()) currentConnection?.sendMessage(
            Api.getRequestCurrentPageMessage(context, requestRefreshPageModel).toJsonString()
        )
    }

    fun isUsingWifi() = true

    /**
     * Compares the saved connection-type preference with the USB name, defaulting to Wi-Fi when
     * nothing is saved.
     */
    fun isUsingUsb(context: Context): Boolean {
        val connectionType = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(
            Connection.PREF_CONNECTION_TYPE,
            Connection.COMMUNICATION_THROUGH_WIFI_NAME
        )
        return connectionType == Connection.COMMUNICATION_THROUGH_USB_NAME
    }

    /**
     * Builds and starts a fresh connection, always replacing any existing one. Transport comes
     * from the overwrite value if given, else from preferences. USB uses loopback and the USB
     * port, while Wi-Fi uses ipAddress and the Wi-Fi port. Optional page name and message are
     * passed on as initial info.
     */
    fun setupAsBidirectionalConnection( context: Activity, overwriteValue: String = "", pageName: String = "", initialMessage: String = "" ) {
        Logger.log("Connection","setupAsBidirectionalConnection()")

        // kill any existing connection
        currentConnection?.kill()
        // Cleared right after kill so that no callback or send can reach the old connection while
        // the new one is being built.
        currentConnection = null

        val sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        // Whether this device connects as primary; the boolean passed to the connection is true
        // only when the saved value equals COMMUNICATION_PRIMARY.
        val primarySecondary = sharedPrefs.getString(
            "Settings_connection_prim_sec",
            Connection.COMMUNICATION_PRIMARY
        )

        var connectionType = sharedPrefs.getString(
            Connection.PREF_CONNECTION_TYPE,
            Connection.COMMUNICATION_THROUGH_WIFI_NAME
        )

        // A non-blank overwrite is saved before use, so later reconnects without an argument keep
        // the same transport.
        if (overwriteValue.isNotBlank()) {
            sharedPrefs.edit().putString(Connection.PREF_CONNECTION_TYPE, overwriteValue)
                .apply()
            connectionType = overwriteValue
        }
        var validHost = ipAddress
        if (connectionType == Connection.COMMUNICATION_THROUGH_USB_NAME) {
            port = Connection.getUsbConnectionPort(context)
            validHost = "127.0.0.1"
        } else {
            port = Connection.getConnectionPortWifi(context)
        }
        // Initial info is sent only when both parts are present; if either is blank an empty array
        // is passed, for example pageName "Home" with a blank message gives no initial info.
        val initialInfo = if (pageName.isNotBlank() && initialMessage.isNotBlank()) arrayOf<String?>(pageName,initialMessage) else arrayOf<String?>()
        if (currentConnection == null) {
            Logger.log("Connection","Setting up a connection to server $ipAddress on port $port ")
            val newConnection = ConnectionBiDirectionalWifi(
                    validHost,
                    port,
                    ToolUtil.getWifiIpAddress(context),
                    primarySecondary == Connection.COMMUNICATION_PRIMARY,
                    context,
                    initialInfo,
                    object : ConnectionBiDirectionalWifi.Listener {
                        // Maps each state and code pair to a CONNECTION_STATE_CHANGED broadcast
                        // with state, reason and code extras. Combinations not matched below send
                        // no broadcast but still update connectionState at the end.
                        override fun onConnectionStateChanged(newState: ConnectionState, code: Int, reason: String) {
                            Logger.log("MultiConnection","Connection state changed to ${newState.name} with code $code and reason $reason")

                            // States that wait for user input are reported as "disconnected" for
                            // three codes: MAIN_ALREADY_TAKEN by ordinal, and the literal values
                            // 12134 and 15156, which are passed through unchanged.
                            if (newState == ConnectionState.STATE_NOT_CONNECTED_WAIT_FOR_USER_INPUT) {
                                if (code == ConnectionError.MAIN_ALREADY_TAKEN.ordinal) {
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                                .apply { currentConnection?.isReconnecting?.get()?.let { putExtra("isReconnecting", it) } }
                                                .apply { putExtra("state","disconnected") }
                                                .apply { putExtra("reason","Main already taken") }
                                                .apply { putExtra("code",ConnectionError.MAIN_ALREADY_TAKEN.ordinal) })
                                } else if (code == 12134) {
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                                .apply { currentConnection?.isReconnecting?.get()?.let { putExtra("isReconnecting", it) } }
                                                .apply { putExtra("state","disconnected") }
                                                .apply { putExtra("reason","wrong port?") }
                                                .apply { putExtra("code",12134) })
                                } else if (code == 15156) {
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                                .apply { currentConnection?.isReconnecting?.get()?.let { putExtra("isReconnecting", it) } }
                                                .apply { putExtra("state","disconnected") }
                                                .apply { putExtra("reason","No network?") }
                                                .apply { putExtra("code",15156) })
                                }
                            } else if (newState == ConnectionState.STATE_NOT_CONNECTED) {
                                // Ordinary disconnects: each known ConnectionError ordinal gets
                                // its own reason text, and the ordinal is echoed back as the code.
                                if (code == ConnectionError.TIMEOUT.ordinal) {
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                            .apply { currentConnection?.isReconnecting?.get()?.let { putExtra("isReconnecting", it) } }
                                            .apply { putExtra("state","disconnected") }
                                            .apply { putExtra("reason","Connection timeout") }
                                            .apply { putExtra("code",ConnectionError.TIMEOUT.ordinal) })
                                } else if (code == ConnectionError.PINGPONG_TIMEOUT.ordinal) {
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                            .apply { currentConnection?.isReconnecting?.get()?.let { putExtra("isReconnecting", it) } }
                                            .apply { putExtra("state","disconnected") }
                                            .apply { putExtra("reason","Connection timeout - no ping pong") }
                                            .apply { putExtra("code",ConnectionError.PINGPONG_TIMEOUT.ordinal) })
                                } else if (code == ConnectionError.UNKNOWN_ERROR.ordinal) {
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                            .apply { currentConnection?.isReconnecting?.get()?.let { putExtra("isReconnecting", it) } }
                                            .apply { putExtra("state","disconnected") }
                                            .apply { putExtra("reason","Connection error") }
                                            .apply { putExtra("code",ConnectionError.UNKNOWN_ERROR.ordinal) })
                                } else if (code == ConnectionError.CONNECTION_RESET.ordinal) {
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                            .apply { currentConnection?.isReconnecting?.get()?.let { putExtra("isReconnecting", it) } }
                                            .apply { putExtra("state","disconnected") }
                                            .apply { putExtra("reason","Connection reset") }
                                            .apply { putExtra("code",ConnectionError.CONNECTION_RESET.ordinal) })
                                } else if (code == ConnectionError.AUTH_REJECTED.ordinal) {
                                    // Auth rejections are told apart by the exact reason string;
                                    // each matched case sets the state and returns early, and
                                    // these broadcasts carry no isReconnecting extra.
                                    if (reason == "Security code not accepted") {
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                                .apply { putExtra("state","disconnected") }
                                                .apply { putExtra("reason","Security code not accepted") }
                                                .apply { putExtra("code",ConnectionError.AUTH_REJECTED.ordinal) })
                                        connectionState = newState
                                        return
                                    } else if (reason == "Connection rejected") {
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                                .apply { putExtra("state","disconnected") }
                                                .apply { putExtra("reason","Connection rejected") }
                                                .apply { putExtra("code",ConnectionError.AUTH_REJECTED.ordinal) })
                                        connectionState = newState
                                        return
                                    } else if (reason == "Connection failure") {
                                        // A "Connection failure" reason is reported with the
                                        // UNKNOWN_ERROR code rather than AUTH_REJECTED.
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                                .apply { putExtra("state","disconnected") }
                                                .apply { putExtra("reason","Unknown failure(s)") }
                                                .apply { putExtra("code",ConnectionError.UNKNOWN_ERROR.ordinal) })
                                        connectionState = newState
                                        return
                                    }
                                    // Any other auth-rejection reason falls through to a generic
                                    // "Unknown failure" broadcast, then reaches the state update
                                    // below.
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                            .apply { putExtra("state","disconnected") }
                                            .apply { putExtra("reason","Unknown failure") }
                                            .apply { putExtra("code",ConnectionError.UNKNOWN_ERROR.ordinal) })
                                }
                            } else if (newState == ConnectionState.STATE_CONNECTED) {
                                // Success is broadcast with code 0 and reason "-".
                                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("CONNECTION_STATE_CHANGED")
                                        .apply { putExtra("state","connected") }
                                        .apply { putExtra("reason","-") }
                                        .apply { putExtra("code",0) })
                            }
                            // The state is stored after the broadcast is queued, on every path
                            // that does not return early.
                            connectionState = newState
                        }

                        override fun onImageUpload(data: JSONObject) {
                            // Forwards the upload payload as a JSON string extra.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ACTION_UPLOAD_IMAGE").putExtra("data",data.toString()))
                        }

                        override fun onUpdateButton(page:String,x:Int, y:Int, button: JSONObject) {
                            // Relays one button update with its page and grid coordinates so the
                            // receiving screen can redraw that single cell.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ACTION_UPDATE_FULL_BUTTON")
                                    .apply { putExtra("INCOMING_REQUEST_UPDATE_BUTTON_X",x) }
                                    .apply { putExtra("INCOMING_REQUEST_UPDATE_BUTTON_Y",y) }
                                    .apply { putExtra("pagename",page) }
                                    .apply { putExtra("INCOMING_REQUEST_UPDATE_FULL_BUTTON_JSON",button.toString()) })
                        }

                        override fun onUpdatePackage(actions: JSONArray) {
                            // Update packages are handled directly by Connection rather than
                            // broadcast.
                            Connection.handleUpdateMessage(context,actions)
                        }

                        override fun onLoadPage(jsonStringPageData: String) {
                            // Page data is forwarded as an unparsed JSON string.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ACTION_UPDATE_DEVICE").putExtra("INCOMING_REQUEST_UPDATE_PAGE_EXTRA_PAGE_JSON",jsonStringPageData))
                        }

                        override fun onConnectorValueChanged(connectorId: String, value: Double) {
                            Log.e("TP_TEST","Incoming Connector Value: $value | $connectorId")

                            // Repackages the connector id and value as {"id":...,"val":...} for
                            // receivers of ACTION_UPDATE_CONNECTOR_VALUE.
                            var input = JSONObject()
                            input.put("id",connectorId)
                            input.put("val",value)

                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ACTION_UPDATE_CONNECTOR_VALUE").putExtra("JSON_STRING",input.toString()))
                        }

                    })
            // Assigned before start, so callbacks fired during startup can already read
            // currentConnection.
            currentConnection = newConnection
            newConnection.start()
        }
    }

    /**
     * Switches to a saved server profile. It disconnects and tells the UI to clear cached pages,
     * then adopts and saves the profile's address, port and transport. Finally it connects again.
     */
    fun fullReconnectWithProfile(context: Activity, profile: ConnectionProfile) {
        disconnect()
        sendClearAllPageInfo(context)
        //update IP and port accordingly
        ipAddress = profile.ip
        // Goes through the clamping setter; setup reassigns port from Connection's helpers during
        // connect, so this in-memory value is replaced.
        port = profile.port
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPrefs.edit().putString("Settings_Connection_IpAddress", profile.ip).putString(Connection.PREF_IP_ADDRESS, profile.ip).apply()
        // Any connection type other than the Wi-Fi name is stored as USB, writing the port under
        // the matching preference key.
        if (profile.connectionType == Connection.COMMUNICATION_THROUGH_WIFI_NAME)
            sharedPrefs.edit().putString(Connection.PREF_PORT_WIFI, profile.port.toString()).putString(Connection.PREF_CONNECTION_TYPE, Connection.COMMUNICATION_THROUGH_WIFI_NAME).apply()
        else
            sharedPrefs.edit().putString(Connection.PREF_PORT_USB, profile.port.toString()).putString(Connection.PREF_CONNECTION_TYPE, Connection.COMMUNICATION_THROUGH_USB_NAME).apply()
        connect(context)
    }

    /**
     * Sends a ping envelope through the normal send path, so nothing is sent when there is no
     * connection.
     */
    fun sendPing(context: Activity) {
        sendMessageToDesktop(MessageEnvelope.createPingMessage(context).toJsonString())
    }
}

/**
 * Integer tags for the two transports; this object itself tells transports apart by comparing the
 * string preference values instead.
 */
const val CONNECTION_VIA_WIFI: Int = 1
const val CONNECTION_VIA_USB: Int = 2
