// A stand-in for the vendor's update server, for tests and the start command. It is not that
// server: over HTTPS on 127.0.0.1 (port 443) it serves the .txt files of this folder at the path
// the app asks for, /updates/inapp/<name>, on any host name; any other name gets 404.
// - all_inapps.txt (InAppManager.updateAvailableSkus): every value pack's product id, one a line.
// - current_available_inapps.txt (UpgradesFragment.loadUpgrades): the packs on offer now, listed
//   first on the Upgrades screen under "Promotional Value Packs".
// A pack's id starts with custom_inapp_tp_ and carries the markers of the upgrades it holds
// (_aa_ Pro, _bb_ Icon Editor, _cc_ Multiple Devices, _dd_ Edges, _ee_ RGB, _ff_ Retro).
// Its own key store is update-stub.p12 (password "updatestub"); its certificate names both hosts
// the app asks, updates.vendor.example and www.app-vendor.example, which src/test/resources/hosts
// points at 127.0.0.1. The host's part: start() also makes this JVM's HttpsURLConnection trust
// that certificate; stop() ends both.
package updatestub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

class UpdateStub(val dir: File = File("stubs/updates")) {
    private var server: HttpsServer? = null
    private var trustedBefore: SSLSocketFactory? = null

    fun start(port: Int = 443): UpdateStub {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(dir, "update-stub.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASSWORD)
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)
        val context = SSLContext.getInstance("TLS")
        context.init(kmf.keyManagers, tmf.trustManagers, null)
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.httpsConfigurator = HttpsConfigurator(context)
        s.createContext(PATH) { exchange ->
            val file = File(dir, exchange.requestURI.path.removePrefix(PATH))
            exchange.use {
                if (file.parentFile == dir && file.name.endsWith(".txt") && file.isFile) {
                    val body = file.readBytes()
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                } else {
                    it.sendResponseHeaders(404, -1)
                }
            }
        }
        s.start()
        server = s
        trustedBefore = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        println("update stand-in listening on 127.0.0.1:$port")
        return this
    }

    fun stop() {
        server?.stop(0)
        trustedBefore?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
    }

    companion object {
        private const val PATH = "/updates/inapp/"
        private val PASSWORD = "updatestub".toCharArray()
    }
}
