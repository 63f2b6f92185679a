/*
 * Runs one TLS client link to a host on its own thread. connect() opens the socket and starts a
 * reader thread. The reader's callbacks route each incoming line by connectionState: first through
 * the authentication handshake, then to the Listener. Any thread can queue outgoing text with
 * sendMessage(), and only run() drains that queue to the socket's writer, in arrival order. After
 * authentication, a timer queues pings and tears the link down when nothing typed has arrived for
 * too long. changeState() is where the state moves, the connecting flags change and the listener
 * hears of it; kill() stops the loop and releases socket, writer and timer.
 */
package rils.apps.touchportal.connection

import android.content.Context
import android.os.Build
import java.io.PrintWriter
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.Random
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocket
import kotlin.concurrent.timer
import org.json.JSONArray
import org.json.JSONObject
import rils.apps.touchportal.Connection
import rils.apps.touchportal.R
import rils.apps.touchportal.SettingsUtil
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.TouchPortalApplication
import rils.apps.touchportal.base.Logger
import rils.apps.touchportal.inapp.InAppManager

/**
 * The constructor's ip and port only seed localIp and localPort, which connect() uses. The Thread
 * is started by the caller, and run() makes the first connect() on this thread.
 */
class ConnectionBiDirectionalWifi(val ip: String, val port: Int,
                                  val deviceIp: String?,
                                  val isPrimaryConnectionType: Boolean,
                                  val context: Context,
                                  val params: Array<String?>,
                                  val listener: Listener) : Thread() {

    var localIp = ip
    var localPort = port

    /**
     * Interval of the ping timer in milliseconds. It is also the unit of the pong timeout in
     * finishAuthentication(), which allows two intervals plus one second.
     */
    val PING_TIME = 10000L

    val TAG = "MultiConnection"

    var socket: SSLSocket? = null

    @Volatile var isRunning = true

    // Keeps the sender loop going while reconnect() replaces the socket: its disconnect() and the
    // old reader both kill().
    @Volatile var isReplacingSocket = false

    /**
     * Many threads add to this list: the ping timer, the auth handler and outside callers. Only
     * run() removes from it, always taking the oldest entry first.
     */
    val messageQueue = Collections.synchronizedList(ArrayList<String>())

    var reader: ConnectionBiDirectionalWifiReader? = null

    var writer: PrintWriter? = null

    var pingTimer: Timer? = null

    /**
     * This is only written through changeState(). The reader's callback reads it to decide whether
     * a line is an auth step, an app message or ignored.
     */
    var connectionState = ConnectionState.STATE_NOT_CONNECTED

    /**
     * This is the time of the last typed message received while connected, not only of pong
     * replies. The ping timer compares it with the clock.
     */
    var lastPong = System.currentTimeMillis()

    val closeMessage = JSONObject().apply {
        put("type", "close")
    }

    val closeOnTimeOutMessage = JSONObject().apply {
        put("type", "close")
        put("reason", 2)
        put("msg", "timeout occurred")
    }

    val pingMessage = JSONObject().apply {
        put("type", "ping")
    }

    /**
     * This is read only when the auth info is built, so a change from setAsPrimary() takes effect
     * at the next handshake.
     */
    var type: String = if (isPrimaryConnectionType) Connection.COMMUNICATION_PRIMARY else Connection.COMMUNICATION_SECONDARY

    /**
     * This guards connect() against a second concurrent attempt. changeState() clears it once the
     * attempt ends in connected, not connected or waiting for user input.
     */
    var isConnecting = AtomicBoolean(false)
    var isReconnecting = AtomicBoolean(false)

    override fun run() {
        Logger.log("TP_TEST", "Reconnecting = false")

        // The first connection attempt runs on this thread before the send loop starts.
        connect()

        // When the queue has work, the loop sends one message per pass and then pauses 2 ms. When
        // the link is down and the queue is empty, it also waits 4 s between passes.
        while (isRunning || isReplacingSocket) {
            if (messageQueue.isNotEmpty()) {
                // The message is removed even when writer is null, so text queued while no socket
                // exists is dropped rather than kept for later.
                val message = messageQueue.removeAt(0)
                if (message != null) {
                    if(message.contains("\"ping\"")) {
                        Logger.log(TAG, "Ping Send")
                    } else {
                        Logger.log(TAG, "Message send: "+message)
                    }

                    writer?.apply {
                        println(message)
                        flush()
                    }

                }
            } else if (connectionState == ConnectionState.STATE_NOT_CONNECTED) {
                Thread.sleep(4000)
            }
            Thread.sleep(2)
        }
    }

    private fun reloadConnectionInfo() {
        localPort = if(Communicator.isUsingUsb(context)) {
            Connection.getUsbConnectionPort(context)
        } else {
            Connection.getConnectionPortWifi(context)
        }
        localIp = Connection.getIp(context)
    }

    /**
     * This does not wait for the handshake. It returns once the reader is running, and later
     * progress is reported through changeState().
     */
    fun connect() {
        Logger.log("TP_TEST", "Reconnecting Connect()")

        // A call made while an attempt is in progress is ignored rather than queued.
        if (isConnecting.get()) {
            Logger.log("TP_TEST", "Connect() - already connecting?")
            return
        }

        isConnecting.set(true)

        Logger.log(TAG, "Connecting to $localIp on port $localPort...")

        try {

            val keyRes: Int
            val trustRes: Int

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                keyRes = R.raw.test_image2_good
                trustRes = R.raw.test_image_bad
            } else {
                keyRes = R.raw.test_image2_good_v1
                trustRes = R.raw.test_image_bad_v1
            }

            // These two raw resources are opened as streams and handed over as the key store and
            // trust store for the TLS socket. The resource pair depends on the API level.
            val keyStore = context.resources.openRawResource(keyRes)
            val trustStore = context.resources.openRawResource(trustRes)

            val theThing = ToolUtil.getTheThing()

            if (theThing != null) {
                val inetAddress = InetAddress.getByName(localIp)

                // The 5000 is passed to the socket helper. A SocketTimeoutException from it leads
                // to the TIMEOUT branch below.
                socket = SecureSocketApi.getSocketWithCert(inetAddress, localPort, keyStore, trustStore, theThing, 5000)

                // A read timeout of 0 lets the reader block indefinitely. Liveness is judged by
                // the ping timer instead.
                socket?.soTimeout = 0

                socket?.keepAlive = true

                socket?.useClientMode = true

                if (socket != null) {

                    writer = PrintWriter(socket!!.getOutputStream())

                    val messagesListener = object : ConnectionInComingMessagesListener {
                        override fun onMessage(msg: String) {
                            // Pong lines and the frequent updateButtonTitle lines are kept out of
                            // the full-message log.
                            if(msg.contains("\"pong\"}")) {
                                Logger.log(TAG, "Received Pong")
                            } else if (!msg.contains("updateButtonTitle")) {
                                Logger.log(TAG, "On Message: "+msg)
                            }

                            // Lines that arrive while not authenticating or connected are dropped.
                            when (connectionState) {
                                ConnectionState.STATE_AUTHENTICATING -> handleAuthentication(msg)
                                ConnectionState.STATE_CONNECTED -> handleMessage(msg)
                                else -> {
                                }
                            }
                        }

                        override fun onConnectionLost(code: Int) {
                            // A socket that closes once the state is already not connected (a
                            // refused login, a ping timeout) keeps the reason that ended it.
                            if (connectionState != ConnectionState.STATE_NOT_CONNECTED) {
                                if (code == 1) {
                                    changeState(ConnectionState.STATE_NOT_CONNECTED, ConnectionError.CONNECTION_RESET.ordinal, "Connection Reset")
                                } else {
                                    changeState(ConnectionState.STATE_NOT_CONNECTED, ConnectionError.UNKNOWN_ERROR.ordinal, "Connection Died")
                                }
                            }

                            kill()
                        }
                    }

                    // The reader reads from the socket's input stream on its own thread and calls
                    // back into messagesListener.
                    reader = ConnectionBiDirectionalWifiReader(socket!!.getInputStream(), messagesListener)

                    // The state must be AUTHENTICATING before the reader starts. Otherwise the
                    // first requestAuth line could arrive while the state still reads not
                    // connected, and it would be dropped.
                    changeState(ConnectionState.STATE_AUTHENTICATING, 0, "Started the connection")

                    reader?.apply {
                        start()
                    }
                }
            }
        } catch(ste: SocketTimeoutException) {
            Logger.log(TAG, "Connection timed out. Is Touch Portal running on your network?")
            changeState(ConnectionState.STATE_NOT_CONNECTED, ConnectionError.TIMEOUT.ordinal, "Connection Timed Out")
            kill()
        } catch (e: Exception) {
            e.message?.apply {
                Logger.log(TAG, "ERROR: $this")

                // This branch matches on the exception text. Both cases park the link in the
                // waiting-for-user-input state and stop the thread.
                if(this.contains("TLS")) {
                    changeState(ConnectionState.STATE_NOT_CONNECTED_WAIT_FOR_USER_INPUT, 12134, "Wrong port maybe?")
                    kill()
                    return
                } else if(this.contains("ENETUNREACH")) {
                    changeState(ConnectionState.STATE_NOT_CONNECTED_WAIT_FOR_USER_INPUT, 15156, "No network?")
                    kill()
                    return
                }
            }

            // Over USB, an unexplained failure stops the thread without a state change. Over
            // Wi-Fi, the state becomes not connected but isRunning stays true, so run() keeps its
            // idle loop going.
            if(Connection.isUsingUsb(context)) {
                kill()
            } else {
                changeState(ConnectionState.STATE_NOT_CONNECTED, ConnectionError.UNKNOWN_ERROR.ordinal, "Connection Fail due to Exception")

                e.printStackTrace()
            }
        }
    }

    /**
     * Every call stores newState, even when the notification is debounced. The one exception is a
     * move to not connected while waiting for user input: that returns early and leaves both the
     * state and the listener unchanged.
     */
    private fun changeState(newState: ConnectionState, code: Int, reason: String) {

        Logger.log("TP_TEST", "Reconnection changeState() ${connectionState.ordinal} -> ${newState.ordinal} ($code) - $reason")

        //Debounce changes to state, so that you don't get notified if same thing happens multiple times in a row.
        //Unless the code is bigger than 0.
        if (newState != connectionState || code > 0) {

            // Leaving the connected state marks the link as reconnecting, whatever the new state
            // is.
            if (connectionState == ConnectionState.STATE_CONNECTED) {
                isConnecting.set(false)
                isReconnecting.set(true)

                Logger.log("TP_TEST", "Reconnecting = true")
            }

            if (newState == ConnectionState.STATE_CONNECTED) {
                isConnecting.set(false)
                isReconnecting.set(false)

                Logger.log("TP_TEST", "Reconnecting = false")
            }

            if (newState == ConnectionState.STATE_NOT_CONNECTED) {

                // Example: after a TLS error sets the waiting state, a later disconnect() or
                // lost-connection report cannot overwrite it with plain not connected.
                if (connectionState == ConnectionState.STATE_NOT_CONNECTED_WAIT_FOR_USER_INPUT) {
                    return
                }

                isConnecting.set(false)
            }

            if (newState == ConnectionState.STATE_NOT_CONNECTED_WAIT_FOR_USER_INPUT) {
                isConnecting.set(false)
                isReconnecting.set(false)

                Logger.log("TP_TEST", "Reconnecting = false")
            }

            listener.onConnectionStateChanged(newState, code, reason)
        }

        connectionState = newState
    }

    /**
     * Every typed message counts as a sign of life and refreshes lastPong before it is dispatched.
     * Unknown types are ignored.
     */
    private fun handleMessage(msg: String) {
        val json = JSONObject(msg)

        //This is a connected state, and it has a type
        if (json.has("type")) {
            updatePongInfo()

            // A missing data or pageJson object makes JSONObject throw a JSONException here.
            when(json.getString("type")) {
                "imageUpload" -> processImage(json.getJSONObject("data"))
                "updatePkg" -> updateComponents(json.getJSONObject("data"))
                "updateButton" -> processButtonUpdate(json)
                "loadPage" -> loadPage(json.getJSONObject("pageJson"))
                "cval" -> processSliderValue(
                    json.optString("id"),
                    json.optDouble("val")
                )
                else -> {

                }
            }
        }
    }

    /**
     * optDouble yields NaN when "val" is absent or not numeric, and optString yields an empty id.
     */
    private fun processSliderValue(id: String, value: Double) {
        listener.onConnectorValueChanged(id, value)
    }

    private fun processImage(data: JSONObject) {
        listener.onImageUpload(data)
    }

    private fun updateComponents(data: JSONObject) {
        data.getString("type")

        // Only payloads whose type is "array" are forwarded. Their "msg" field is a JSON array
        // sent as a string and is parsed before the listener gets it.
        if(data.has("type") && data.getString("type") == "array") {

            listener.onUpdatePackage(JSONArray(data.getString("msg")))
        }
    }

    /**
     * pagename falls back to "" and x and y fall back to -1. The nested "data" object is required.
     */
    private fun processButtonUpdate(data: JSONObject) {
        listener.onUpdateButton(
            data.optString("pagename", ""),
            data.optInt("x", -1),
            data.optInt("y", -1),
            data.getJSONObject("data")
        )
    }

    private fun loadPage(pageJson: JSONObject?) {
        pageJson?.apply {
            listener.onLoadPage(this.toString())
        }
    }

    private fun updatePongInfo() {
        lastPong = System.currentTimeMillis()
        Logger.log("MultiConnection", "new Pong = $lastPong")
    }

    /**
     * This handles the handshake in three steps: the host asks with requestAuth, the reply is
     * queued as supplyAuthInfo, and then the host answers with authenticated or
     * authenticationRejected.
     */
    private fun handleAuthentication(msg: String) {
        Logger.log(TAG, "AUTH: $msg")

        //Try and parse the auth json...

        val json = JSONObject(msg)

        //This is a not authenticated state, and it has a type
        if (json.has("type")) {
            when(json.getString("type")) {
                "requestAuth" -> sendAuthInformation()
                "authenticationRejected" -> handleAuthRejection(json.optInt("code", 1))
                "authenticated" -> finishAuthentication()
            }
        }

    }

    /**
     * A rejection without a code defaults to 1 and lands in the generic branch. Only 101002 moves
     * to the waiting-for-user-input state; the other codes report AUTH_REJECTED as not connected.
     */
    private fun handleAuthRejection(code: Int) {
        when(code) {
            101001 -> changeState(ConnectionState.STATE_NOT_CONNECTED, ConnectionError.AUTH_REJECTED.ordinal, "Connection failure")
            101002 -> changeState(ConnectionState.STATE_NOT_CONNECTED_WAIT_FOR_USER_INPUT, ConnectionError.MAIN_ALREADY_TAKEN.ordinal, "Connection rejected")
            101003 -> changeState(ConnectionState.STATE_NOT_CONNECTED, ConnectionError.AUTH_REJECTED.ordinal, "Security code not accepted")
            else -> changeState(ConnectionState.STATE_NOT_CONNECTED, ConnectionError.AUTH_REJECTED.ordinal, "Connection refused")
        }
    }

    /**
     * The state is set to connected before the timer starts, so the first ping, 10 s later, is
     * sent while connected.
     */
    private fun finishAuthentication() {
        Logger.log(TAG, "Finished handshake, now connected")

        changeState(ConnectionState.STATE_CONNECTED, 0, "Authentication success")

        // The timer runs on a non-daemon thread named pingtimer. It ticks every 10 s, first after
        // one interval, and kill() cancels it.
        pingTimer = timer("pingtimer", false, PING_TIME, PING_TIME) {

            // put replaces the previous msgId on the shared pingMessage object, so each ping
            // carries a fresh id.
            pingMessage.put("msgId", createMsgId(false))
            sendMessage(pingMessage.toString())

            val currentTime = System.currentTimeMillis()
            // Example: with lastPong at 0 s, the tick at 20 s checks 21000 < 20000 and keeps the
            // link. The tick at 30 s sees 21000 < 30000 and disconnects.
            if(lastPong +PING_TIME+PING_TIME + 1000 < currentTime) {
                Logger.log(TAG, "Disconnecting due to long ping delay...")
                changeState(ConnectionState.STATE_NOT_CONNECTED, ConnectionError.PINGPONG_TIMEOUT.ordinal, "Ping timed out, killed connection")
                kill()
            }
        }

        // This resets the baseline so the timeout counts from the handshake and not from
        // construction.
        updatePongInfo()
    }

    private fun sendAuthInformation() {
        val authInformation = JSONObject().apply {
            put("type", "supplyAuthInfo")
            put("msgId", createMsgId(true))
            put("versionCode", 214)
            put("platform", "Android")
            put("deviceName", TouchPortalApplication.deviceName)
            put("instanceName", TouchPortalApplication.instanceName)
            if(deviceIp!=null) {
                put("deviceIp", deviceIp)
            } else put("deviceIp", "Unknown")
            put("deviceWidth", Communicator.currentDeviceWidth)
            put("deviceHeight", Communicator.currentDeviceHeight)
            put("deviceSecurityCode", SettingsUtil.getAppIdCode(context))

            if(!Communicator.deeplinkPage.isNullOrBlank()) {
                put("deeplinkPage", Communicator.deeplinkPage.replace("tppage://", ""))
            }

            // 1 marks a primary connection and 2 a secondary one, taken from type at send time.
            put("connectionType", if(type == Connection.COMMUNICATION_PRIMARY) 1 else 2)

            put("upgrades", JSONObject().apply {
                put("1", InAppManager.isOwningSku("touchportal_full_version"))
                put("101", InAppManager.isOwningSku("tp_graphics_upgrade_edge"))
                put("201", InAppManager.isOwningSku("tp_graphics_upgrade_rgb"))
                put("501", InAppManager.isOwningSku("tp_graphics_upgrade_retro_scifi"))
                put("601", InAppManager.isOwningSku("tp_graphics_upgrade_icon_editor"))
                put("701", InAppManager.isOwningSku("tp_upgrade_multiple_devices"))
            })

            put("params", JSONObject().apply {
                // startPage and initialMessage are sent only when at least two params exist.
                // Otherwise "params" is an empty object.
                if(params.size > 1) {
                    put("startPage", params[0])
                    put("initialMessage", params[1])
                }
            })
        }

        sendMessage(authInformation.toString())
    }

    /**
     * This builds a 41-character id from the 62 letters and digits, since the range 0..40 is
     * inclusive. With shouldAdd set, one of four layouts is picked at random. That layout writes a
     * fixed marker character at index 1 and overwrites six more fixed positions, each with one of
     * two characters depending on whether a given SKU is owned.
     */
    private fun createMsgId(shouldAdd: Boolean): String {
        val random = Random()
        val chars = (('a'..'z') + ('A'..'Z') + ('0'..'9'))
        val id = (0..40)
                .map { chars[random.nextInt(chars.size)] }
                .joinToString("")

        if(!shouldAdd) {
            return id
        } else {

            return when (random.nextInt(4)) {
                0 -> {
                    id.replaceRange(1, 2, "a")
                            .replaceRange(5, 6, if(InAppManager.isOwningSku("touchportal_full_version")) "y" else "3")
                            .replaceRange(6, 7, if(InAppManager.isOwningSku("tp_graphics_upgrade_icon_editor")) "i" else "Z")
                            .replaceRange(13, 14, if(InAppManager.isOwningSku("tp_graphics_upgrade_edge")) "9" else "L")
                            .replaceRange(16, 17, if(InAppManager.isOwningSku("tp_graphics_upgrade_rgb")) "b" else "c")
                            .replaceRange(19, 20, if(InAppManager.isOwningSku("tp_graphics_upgrade_retro_scifi")) "w" else "3")
                            .replaceRange(26, 27, if(InAppManager.isOwningSku("tp_upgrade_multiple_devices")) "Y" else "k")
                }

                1 -> {
                    id.replaceRange(1, 2, "f")
                            .replaceRange(25, 26, if(InAppManager.isOwningSku("touchportal_full_version")) "r" else "3")
                            .replaceRange(6, 7, if(InAppManager.isOwningSku("tp_graphics_upgrade_icon_editor")) "p" else "S")
                            .replaceRange(12, 13, if(InAppManager.isOwningSku("tp_graphics_upgrade_edge")) "9" else "j")
                            .replaceRange(17, 18, if(InAppManager.isOwningSku("tp_graphics_upgrade_rgb")) "a" else "c")
                            .replaceRange(2, 3, if(InAppManager.isOwningSku("tp_graphics_upgrade_retro_scifi")) "v" else "4")
                            .replaceRange(23, 24, if(InAppManager.isOwningSku("tp_upgrade_multiple_devices")) "8" else "u")
                }

                2 -> {
                    id.replaceRange(1, 2, "1")
                            .replaceRange(4, 5, if(InAppManager.isOwningSku("touchportal_full_version")) "l" else "j")
                            .replaceRange(8, 9, if(InAppManager.isOwningSku("tp_graphics_upgrade_icon_editor")) "Y" else "N")
                            .replaceRange(16, 17, if(InAppManager.isOwningSku("tp_graphics_upgrade_edge")) "E" else "8")
                            .replaceRange(20, 21, if(InAppManager.isOwningSku("tp_graphics_upgrade_rgb")) "q" else "w")
                            .replaceRange(21, 22, if(InAppManager.isOwningSku("tp_graphics_upgrade_retro_scifi")) "3" else "t")
                            .replaceRange(33, 34, if(InAppManager.isOwningSku("tp_upgrade_multiple_devices")) "p" else "0")
                }

                else -> {
                    id.replaceRange(1, 2, "i")
                            .replaceRange(3, 4, if(InAppManager.isOwningSku("touchportal_full_version")) "g" else "h")
                            .replaceRange(5, 6, if(InAppManager.isOwningSku("tp_graphics_upgrade_icon_editor")) "6" else "J")
                            .replaceRange(7, 8, if(InAppManager.isOwningSku("tp_graphics_upgrade_edge")) "m" else "6")
                            .replaceRange(9, 10, if(InAppManager.isOwningSku("tp_graphics_upgrade_rgb")) "n" else "8")
                            .replaceRange(13, 14, if(InAppManager.isOwningSku("tp_graphics_upgrade_retro_scifi")) "v" else "1")
                            .replaceRange(17, 18, if(InAppManager.isOwningSku("tp_upgrade_multiple_devices")) "D" else "8")
                }
            }
        }
    }

    /**
     * This only changes what the next handshake reports. An already authenticated link keeps its
     * role until it reconnects.
     */
    fun setAsPrimary(isPrimary: Boolean) {
        type = if(isPrimary) Connection.COMMUNICATION_PRIMARY else Connection.COMMUNICATION_SECONDARY
    }

    fun reconnect() {
        // This must be set before disconnect(): kill() clears isRunning, and without this flag
        // run() would leave its loop and the thread would end.
        isReplacingSocket = true
        disconnect()
        // The old reader reports its closed socket, and kills, before the new socket is made.
        reader?.join()
        // isRunning is restored before isReplacingSocket is cleared, so the loop condition never
        // sees both flags false.
        isRunning = true
        isReplacingSocket = false
        connect()
    }

    /**
     * The close message bypasses the queue and is written straight away, because kill() closes the
     * writer right after. Messages still queued are not flushed.
     */
    fun disconnect() {
        Logger.log("TP_TEST", "Disconnecting... (triggered)")

        writer?.apply {
            println(closeMessage.toString())
            flush()
        }

        Logger.log("TP_TEST", "Disconnecting... (Change state)")

        // This uses code 0, so it notifies only if the state actually changes.
        changeState(ConnectionState.STATE_NOT_CONNECTED, 0, "disconnect called")
        kill()
    }

    fun sendMessage(msg: String) {
        messageQueue.add(msg)
    }

    /**
     * This can be called from the reader thread, the timer thread, the connect path or an outside
     * caller. It does not clear messageQueue or the reader field.
     */
    fun kill() {
        Logger.log("TP_TEST", "Removing old connection object... (Kill command)")

        // The thread ends with its socket (unless reconnect() replaces it); a new connection object
        // takes over.
        isRunning = false

        writer?.apply {
            close()
        }
        writer = null

        // Closing the socket ends the reader's blocked read, which then reports the lost
        // connection.
        socket?.apply {
            close()
        }
        socket = null

        pingTimer?.apply {
            cancel()
        }
        pingTimer = null
    }

    /**
     * This carries the same upgrades map as the auth info and goes through the queue. Unlike
     * sendUpdateResolution(), it is queued in any state.
     */
    fun sendUpdateUpgradesInfoMessage() {
        val upgradeMessage = JSONObject().apply {
            put("type", "supplyUpgradeInfo")
            put("msgId", createMsgId(true))

            put("upgrades", JSONObject().apply {
                put("1", InAppManager.isOwningSku("touchportal_full_version"))
                put("101", InAppManager.isOwningSku("tp_graphics_upgrade_edge"))
                put("201", InAppManager.isOwningSku("tp_graphics_upgrade_rgb"))
                put("501", InAppManager.isOwningSku("tp_graphics_upgrade_retro_scifi"))
                put("601", InAppManager.isOwningSku("tp_graphics_upgrade_icon_editor"))
                put("701", InAppManager.isOwningSku("tp_upgrade_multiple_devices"))
            })
        }

        sendMessage(upgradeMessage.toString())
    }

    fun sendUpdateResolution(width: Int, height: Int) {
        // Outside the connected state, the new size is not sent. The next handshake reports
        // Communicator's current size instead.
        if(connectionState == ConnectionState.STATE_CONNECTED) {
            val resolutionMessage = JSONObject().apply {
                put("type", "supplyResolution")
                put("msgId", createMsgId(true))

                put("deviceWidth", width)
                put("deviceHeight", height)
            }

            sendMessage(resolutionMessage.toString())
        }
    }

    /**
     * This is implemented by the owner. Every callback runs on the reader thread, except that
     * connection state changes can also come from the ping timer, the connect path or callers of
     * disconnect().
     */
    interface Listener {
        fun onUpdatePackage(jsonArray: JSONArray)
        fun onUpdateButton(pagename: String, x: Int, y: Int, data: JSONObject)
        fun onLoadPage(jsonString: String)
        fun onConnectionStateChanged(newState: ConnectionState, code: Int, reason: String)
        fun onImageUpload(data: JSONObject)
        fun onConnectorValueChanged(id: String, value: Double)
    }
}
