/*
 * Builds a TLS 1.2 client socket from a BKS key store and a BKS trust store that share one
 * password. getSocketWithCert loads the key store, gets an X509 key manager and a combined trust
 * manager from the helpers, sets up an SSLContext with them and connects with a timeout. The
 * combined manager accepts a peer chain if either the trust store or the key store's own
 * certificates accept it.
 */
package rils.apps.touchportal.connection

import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509KeyManager
import javax.net.ssl.X509TrustManager

object SecureSocketApi {

    /**
     * Returns the first X509 trust manager that the default factory builds over the given store,
     * or null if it builds none.
     */
    @Throws(
        KeyStoreException::class,
        NoSuchAlgorithmException::class
    )
    private fun getTrustManager(keystore: KeyStore): X509TrustManager? {
        var myTrustManager: X509TrustManager? = null
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keystore)
        val trustManagers = tmf.trustManagers
        for (trustManager in trustManagers) {
            if (trustManager is X509TrustManager) {
                myTrustManager = trustManager
                break
            }
        }
        return myTrustManager
    }

    /**
     * Wraps two X509 trust managers, one over the key store and one over the trust store read from
     * pathToTrust, into a single manager; returns null if either cannot be found.
     */
    @Throws(
        IOException::class,
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class
    )
    private fun getCombinedTrustManagers(
        keystore: KeyStore,
        pathToTrust: InputStream,
        password: String
    ): TrustManager? {
        // The key store's manager acts as the fallback, so certificates held in the client key
        // store are trusted as well.
        val defaultTm = getTrustManager(keystore) ?: return null

        // Load the key store containing your trusted certs
        val trustKeyStore = KeyStore.getInstance("BKS")
        // The stream must hold a BKS store that opens with the same password as the key store;
        // otherwise load throws.
        trustKeyStore.load(pathToTrust, password.toCharArray())

        // Initialize TrustManagerFactory with my trust KeyStore
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(trustKeyStore)

        // Get your custom trust manager
        var myTm: X509TrustManager? = null
        val trustManagers = tmf.trustManagers
        for (trustManager in trustManagers) {
            if (trustManager is X509TrustManager) {
                myTm = trustManager
                break
            }
        }
        if (myTm == null) return null

        // Each check tries the trust store first; only if it throws CertificateException is the
        // key store's manager asked, and an exception from that second check reaches the caller.
        return object : X509TrustManager {
            override fun getAcceptedIssuers(): Array<X509Certificate> {
                val allIssuers: ArrayList<X509Certificate> = ArrayList()
                // Issuers from both managers are appended in order, key store first, and
                // duplicates are kept.
                for (cert in defaultTm.acceptedIssuers) allIssuers.add(cert)
                for (cert in myTm.acceptedIssuers) allIssuers.add(cert)
                return allIssuers.toTypedArray<X509Certificate>()
            }

            @Throws(CertificateException::class)
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                try {
                    myTm.checkServerTrusted(chain, authType)
                } catch (ce: CertificateException) {
                    // If the custom trust manager doesn't include this cert, continue
                    defaultTm.checkServerTrusted(chain, authType)
                }
            }

            @Throws(CertificateException::class)
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                try {
                    myTm.checkClientTrusted(chain, authType)
                } catch (ce: CertificateException) {
                    // If the custom trust manager doesn't include this cert, continue
                    defaultTm.checkClientTrusted(chain, authType)
                }
            }
        }
    }

    /**
     * Returns the first X509 key manager built over the key store, which needs the password to
     * recover its private keys, or null if none is found.
     */
    @Throws(
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        UnrecoverableKeyException::class
    )
    private fun getKeyManager(keystore: KeyStore, password: String): X509KeyManager? {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keystore, password.toCharArray())
        val keyManagers = kmf.keyManagers
        var keyManager: X509KeyManager? = null
        for (current in keyManagers) {
            if (current is X509KeyManager) {
                keyManager = current
                break
            }
        }
        return keyManager
    }


    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class
    )
    fun getSocketWithCert(
        ip: InetAddress,
        port: Int,
        keyStoreInputStream: InputStream,
        trustStoreInputStream: InputStream,
        password: String,
        timeout: Int
    ): SSLSocket {
        val keyStore = KeyStore.getInstance("BKS")
        keyStore.load(keyStoreInputStream, password.toCharArray())

        // Use Transport Layer Security (TLS) 1.2
        val sslContext = SSLContext.getInstance("TLSv1.2")
        // getKeyManager can return null, so this array may hold a single null entry.
        val keyManagers = arrayOf(getKeyManager(keyStore, password))
        // Passing null as the third argument makes the context use the default SecureRandom
        // source.
        sslContext.init(
            keyManagers,
            arrayOf(getCombinedTrustManagers(keyStore, trustStoreInputStream, password)),
            null
        )

        // The socket is created unconnected so that connect can apply the timeout, in
        // milliseconds, where 0 means no limit; the TLS handshake begins on first I/O or
        // startHandshake, not here.
        val sock = sslContext.socketFactory.createSocket() as SSLSocket
        sock.connect(InetSocketAddress(ip, port), timeout)
        return sock
    }
}
