// A stand-in for the desktop companion program that the app connects to, for tests and for trying
// the app by hand. It is not that program: it speaks only the part of the protocol the app's code
// uses (see connection/ConnectionBiDirectionalWifi.kt), over TLS 1.2, one JSON object a line.
//
// - On connect it sends {"type":"requestAuth"}. A supplyAuthInfo is answered with
//   {"type":"authenticated"} and the page, or, when a list of allowed security codes is given and
//   the app's deviceSecurityCode is not in it, with {"type":"authenticationRejected","code":101003}
//   ("Security code not accepted"), and the socket is closed.
// - The page is pages.json from this folder: the loadPage pageJson, where COMMUNICATION_RESULT_PAGE
//   is written as an object and sent, as the app expects, as a string of that object. It is sent
//   after authenticated and for every PAGE envelope (with the envelope's pageReset).
// - {"type":"ping"} is answered with {"type":"pong"}.
// - An IMG envelope (pD {imageName,x,y}) is answered with the file of that name from this folder:
//   {"type":"imageUpload","data":{"imageName":<name>,"x":<x>,"y":<y>,
//                                 "COMMUNICATION_RESULT_IMAGE":<base64 of the file's bytes>}}
// - A discovery probe (requestAuth, then {"type":"discovery"}) and {"type":"close"} end the socket.
// - Every received line is printed on stdout and kept; every line typed on stdin (main) or given
//   to send() goes to the connected app as it is (e.g. updatePkg, updateButton, cval).
// Its own key store is desktop-stub.p12 (password "desktopstub"); the app trusts its certificate
// through src/main/res/raw/test_image_bad.
// Plain-TCP mode, the older text protocol (services/IncomingUsbRequestThread.kt): connectPlain()
// dials the app's plain-TCP port (USB port, through adb forward on a device), and lines typed on
// stdin or given to send() go to it as they are (key=payload: ufp={..}, rfp={..}, upkg=[..], ub,
// cval, ui). startPlain() only listens, for services/TryConnectServerThread.kt's probe. On both,
// received lines are printed and kept, and pingtp is answered with pongtp.
package desktopstub

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.Base64
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONObject

class DesktopStub(
    val host: String = "127.0.0.1",
    val allowedCodes: List<String>? = null,
    val dir: File = File("stubs/desktop")
) {
    private val receivedLines = Collections.synchronizedList(ArrayList<String>())
    private var server: ServerSocket? = null
    @Volatile private var client: Socket? = null
    @Volatile private var out: PrintWriter? = null

    val port: Int get() = server?.localPort ?: -1

    val received: List<String> get() = synchronized(receivedLines) { receivedLines.toList() }

    /** Listens on [host]; port 0 takes a free one (see [port]). */
    fun start(port: Int): DesktopStub {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(dir, "desktop-stub.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASSWORD)
        val context = SSLContext.getInstance("TLSv1.2")
        context.init(kmf.keyManagers, null, null)
        val s = context.serverSocketFactory.createServerSocket(port, 5, InetAddress.getByName(host)) as SSLServerSocket
        s.enabledProtocols = arrayOf("TLSv1.2")
        server = s
        thread(isDaemon = true, name = "desktop-stub") {
            while (!s.isClosed) {
                val socket = try { s.accept() as SSLSocket } catch (e: Exception) { break }
                thread(isDaemon = true, name = "desktop-stub-client") { serve(socket) }
            }
        }
        println("desktop stand-in listening on $host:${this.port}")
        return this
    }

    /** Plain TCP: listens on [host]; port 0 takes a free one (see [port]). */
    fun startPlain(port: Int): DesktopStub {
        val s = ServerSocket(port, 5, InetAddress.getByName(host))
        server = s
        thread(isDaemon = true, name = "desktop-stub-plain") {
            while (!s.isClosed) {
                val socket = try { s.accept() } catch (e: Exception) { break }
                val w = PrintWriter(socket.outputStream.writer(Charsets.UTF_8))
                thread(isDaemon = true, name = "desktop-stub-plain-client") { servePlain(socket, w) }
            }
        }
        println("desktop stand-in listening (plain TCP) on $host:${this.port}")
        return this
    }

    /** Plain TCP: connects to the app's port on [host]. */
    fun connectPlain(port: Int): DesktopStub {
        val socket = Socket(host, port)
        client = socket
        val w = PrintWriter(socket.outputStream.writer(Charsets.UTF_8))
        out = w
        thread(isDaemon = true, name = "desktop-stub-plain-client") { servePlain(socket, w) }
        println("desktop stand-in connected (plain TCP) to $host:$port")
        return this
    }

    private fun servePlain(socket: Socket, w: PrintWriter) {
        try {
            socket.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                if (line.isBlank()) return@forEachLine
                println("received: $line")
                receivedLines.add(line)
                if (line.trim() == "pingtp") write(w, "pongtp")
            }
        } catch (e: Exception) {
            println("connection ended: $e")
        } finally {
            closed(socket)
        }
    }

    private fun closed(socket: Socket) {
        if (client == socket) { client = null; out = null }
        socket.close()
    }

    private fun write(w: PrintWriter, line: String) = synchronized(w) { w.print(line + "\n"); w.flush() }

    fun stop() {
        server?.close()
        client?.close()
    }

    /** Sends one line to the connected app. */
    fun send(line: String) {
        write(out ?: return println("not connected: $line"), line)
    }

    private fun serve(socket: SSLSocket) {
        val w = PrintWriter(socket.outputStream.writer(Charsets.UTF_8))
        fun reply(line: String) = write(w, line)
        try {
            reply("""{"type":"requestAuth"}""")
            val reader = BufferedReader(InputStreamReader(socket.inputStream, Charsets.UTF_8))
            var authenticated = false
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) continue
                println("received: $line")
                receivedLines.add(line)
                val msg = JSONObject(line)
                when (msg.optString("type")) {
                    "discovery", "close" -> break
                    "supplyAuthInfo" -> {
                        if (allowedCodes != null && msg.optString("deviceSecurityCode") !in allowedCodes) {
                            reply("""{"type":"authenticationRejected","code":101003}""")
                            break
                        }
                        authenticated = true
                        client = socket
                        out = w
                        reply("""{"type":"authenticated"}""")
                        reply(loadPage(1))
                    }
                    "ping" -> reply("""{"type":"pong"}""")
                }
                if (!authenticated) continue
                val data = msg.optJSONObject("pD") ?: JSONObject()
                when (msg.optString("pT")) {
                    "PAGE" -> reply(loadPage(data.optInt("pageReset", 1)))
                    "IMG" -> {
                        val name = data.optString("imageName")
                        val file = File(dir, name)
                        if (!file.isFile) println("no image $name in $dir") else reply(JSONObject()
                            .put("type", "imageUpload")
                            .put("data", JSONObject()
                                .put("imageName", name)
                                .put("x", data.optInt("x"))
                                .put("y", data.optInt("y"))
                                .put("COMMUNICATION_RESULT_IMAGE", Base64.getEncoder().encodeToString(file.readBytes())))
                            .toString())
                    }
                }
            }
        } catch (e: Exception) {
            println("connection ended: $e")
        } finally {
            closed(socket)
        }
    }

    private fun loadPage(pageReset: Int): String {
        val page = JSONObject(File(dir, "pages.json").readText())
        page.put("COMMUNICATION_RESULT_PAGE", page.get("COMMUNICATION_RESULT_PAGE").toString())
        page.put("pageReset", pageReset)
        return JSONObject().put("type", "loadPage").put("pageJson", page).toString()
    }

    companion object {
        private val PASSWORD = "desktopstub".toCharArray()
    }
}

/**
 * Arguments: port [address on 127.0.0.0/8, default 127.0.0.1] [allowed security codes, comma separated],
 * or for plain TCP: plain port [address], which connects to the app's plain-TCP (USB) port there.
 */
fun main(args: Array<String>) {
    val plain = args.getOrNull(0) == "plain"
    val a = if (plain) args.drop(1) else args.toList()
    val host = a.getOrElse(1) { "127.0.0.1" }
    require(InetAddress.getByName(host).isLoopbackAddress) { "$host is not a loopback address" }
    val stub = if (plain) DesktopStub(host).connectPlain(a[0].toInt())
        else DesktopStub(host, a.getOrNull(2)?.split(",")).start(a[0].toInt())
    System.`in`.bufferedReader().forEachLine { if (it.isNotBlank()) stub.send(it) }
    Thread.sleep(Long.MAX_VALUE) // without stdin it keeps serving until stopped (Ctrl-C)
}
