/*
 * Decides whether Tor server certificate chains are trusted by layering issuer completion and an
 * onion-host fallback over the platform's own trust managers. Every server check goes through
 * verify, which asks each platform manager via tryAll; if all reject the chain, verify adds one
 * issuer at a time from the seen cache or from fetchIssuer and retries after each addition.
 * Accepted chains feed remember, and fetchIssuer stores issuers directly, so seen is state shared
 * across handshakes that lets later checks skip network fetches. The companion builds the manager
 * list, extracts AIA URLs and supplies a hostname verifier that also admits onion names.
 */
package com.norletia.pro.tor

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.Socket
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * Trust manager for Tor connections:
 * - every platform trust manager is tried in turn;
 * - a chain none of them accepts is extended, up to four levels, with issuers
 *   remembered from earlier chains or fetched from the top certificate's AIA
 *   caIssuers URLs through [aiaFetch] (signature-checked), and tried again;
 * - on an `.onion` host a chain that still fails is accepted if its leaf is
 *   currently valid.
 * CA certificates from accepted chains are remembered by subject name.
 */
class TorTrust(
    private val platform: List<X509TrustManager>,
    private val aiaFetch: (String) -> ByteArray?,
) : X509ExtendedTrustManager() {

    private val cf = CertificateFactory.getInstance("X.509")
    /**
     * Maps subject name strings to CA certificates; concurrent because handshakes can run in
     * parallel, and a later certificate with the same name overwrites the earlier one.
     */
    private val seen = ConcurrentHashMap<String, X509Certificate>()

    /**
     * Union of every platform manager's issuers, in manager order.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = platform.flatMap { it.acceptedIssuers.toList() }.toTypedArray()

    /**
     * Client checks use only the first platform manager, so an empty platform list makes first()
     * throw NoSuchElementException.
     */
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = platform.first().checkClientTrusted(chain, authType)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, s: Socket?) = checkClientTrusted(chain, authType)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, e: SSLEngine?) = checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = verify(chain, authType, null)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, s: Socket?) {
        // Prefers the host the handshake was started for, then falls back to the socket address's
        // host name.
        val host = (s as? SSLSocket)?.handshakeSession?.peerHost ?: s?.inetAddress?.hostName
        verify(chain, authType, host)
    }
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, e: SSLEngine?) {
        val host = e?.handshakeSession?.peerHost ?: e?.peerHost
        verify(chain, authType, host)
    }

    /**
     * Same verification as [verify]; returns the given chain as a list.
     */
    fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, host: String?): List<X509Certificate> {
        // Returns the original chain, not any issuer-extended list that verify may have built
        // internally.
        verify(chain, authType, host)
        return chain.toList()
    }

    fun verify(chain: Array<X509Certificate>, authType: String, host: String?) {
        if (chain.isEmpty()) throw IllegalArgumentException("empty chain")
        // The first error is kept so that, if every retry fails, the caller sees the rejection of
        // the original chain.
        val err = tryAll(chain, authType)
        if (err == null) { remember(chain); return }
        var list = chain.toList()
        for (depth in 0 until 4) {
            val top = list.last()
            // A self-signed top cannot be extended further.
            if (top.subjectX500Principal == top.issuerX500Principal) break
            val cached = seen[top.issuerX500Principal.name]
            // The cache is consulted before the network. Example: a chain [leaf, intermediate]
            // whose issuer R is not cached gets R from fetchIssuer, becomes [leaf, intermediate,
            // R] and is retried.
            val neighbour = (if (cached != null) cached else fetchIssuer(top)) ?: break
            // Stops on a cycle, where the issuer found is already in the list.
            if (neighbour in list) break
            list = list + neighbour
            if (tryAll(list.toTypedArray(), authType) == null) { remember(list.toTypedArray()); return }
        }
        if (host != null && isOnion(host)) {
            // Only the leaf's validity dates are checked here; any failure falls through to the
            // original error.
            try { chain[0].checkValidity(); return } catch (_: Throwable) { }
        }
        throw err
    }

    private fun tryAll(chain: Array<X509Certificate>, authType: String): CertificateException? {
        var first: CertificateException? = null
        for (tm in platform) {
            // The first manager that accepts the chain wins; later managers are not consulted.
            try { tm.checkServerTrusted(chain, authType); return null } catch (e: CertificateException) {
                if (first == null) first = e
            }
        }
        // An empty platform list yields this synthetic error instead of null, so verify never
        // treats it as success.
        return first ?: CertificateException("no trust manager")
    }

    private fun remember(chain: Array<X509Certificate>) {
        // The leaf is skipped; only certificates whose basicConstraints is at least zero (marked
        // as CA) are cached.
        for (c in chain.drop(1)) {
            if (c.basicConstraints >= 0) seen[c.subjectX500Principal.name] = c
        }
    }

    private fun fetchIssuer(cert: X509Certificate): X509Certificate? {
        for (url in aiaIssuerUrls(cert)) {
            // Fetch exceptions count as no data, and the next URL is tried.
            val blob = try { aiaFetch(url) } catch (_: Throwable) { null } ?: continue
            val match = parseCerts(blob).firstOrNull {
                // An issuer must match by name and also verify the child's signature, so an
                // unrelated certificate in the download is ignored.
                it.subjectX500Principal == cert.issuerX500Principal && verifies(cert, it)
            } ?: continue
            // A matching certificate that is not a CA is ignored, and the next URL is tried.
            if (match.basicConstraints >= 0) { seen[match.subjectX500Principal.name] = match; return match }
        }
        return null
    }

    private fun verifies(child: X509Certificate, issuer: X509Certificate): Boolean = try {
        child.verify(issuer.publicKey); true
    } catch (_: Throwable) { false }

    fun parseCerts(b: ByteArray): List<X509Certificate> = try {
        (cf.generateCertificates(ByteArrayInputStream(b)) as Collection<X509Certificate>).toList()
    } catch (_: Throwable) {
        // Falls back to a single-certificate parse; unparseable data gives an empty list rather
        // than an exception.
        try { listOf(cf.generateCertificate(ByteArrayInputStream(b)) as X509Certificate) } catch (_: Throwable) { emptyList() }
    }

    companion object {
        /**
         * Trailing dots are removed and case is ignored, so "X.ONION." matches; a bare "onion"
         * does not, because the leading dot is required.
         */
        fun isOnion(host: String): Boolean = host.lowercase().trimEnd('.').endsWith(".onion")

        /** http/https URLs in a cert's Authority Information Access (id-ad-caIssuers). */
        fun aiaIssuerUrls(cert: X509Certificate): List<String> {
            val ext = cert.getExtensionValue("1.3.6.1.5.5.7.1.1") ?: return emptyList()
            val oid = byteArrayOf(0x06, 0x08, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x02)
            val out = mutableListOf<String>()
            var i = 0
            // Scans the raw extension bytes for the pattern below; the loop bound keeps i + j
            // inside the array.
            outer@ while (i < ext.size - oid.size) {
                for (j in oid.indices) if (ext[i + j] != oid[j]) { i++; continue@outer }
                var p = i + oid.size
                // 0x86: context tag [6], uniformResourceIdentifier
                if (p >= ext.size || ext[p] != 0x86.toByte()) { i++; continue }
                // Short-form length byte; in long form the low seven bits give the number of
                // length bytes that follow. Example: 0x81 0xC8 gives n = 1 and len = 200.
                var len = ext[p + 1].toInt() and 0xFF
                p += 2
                if (len and 0x80 != 0) {
                    val n = len and 0x7F; len = 0
                    repeat(n) { len = (len shl 8) or (ext[p].toInt() and 0xFF); p++ }
                }
                if (p + len <= ext.size) {
                    val url = String(ext, p, len, Charsets.US_ASCII)
                    if (url.startsWith("http://") || url.startsWith("https://")) out.add(url)
                }
                // Advances by one byte, so scanning continues and every URL is collected in the
                // order it appears.
                i++
            }
            return out
        }

        /** All trust managers: OS defaults + AndroidCAStore + extra-root bundle. */
        fun platformManagers(extraRoots: InputStream?): List<X509TrustManager> {
            val all = mutableListOf<X509TrustManager>()
            fun add(store: KeyStore?) {
                try {
                    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    tmf.init(store)
                    tmf.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()?.let { all.add(it) }
                } catch (_: Throwable) { }
            }
            // A null key store makes the factory use the system default trust store.
            add(null)
            // The AndroidCAStore key store type may be absent, and that failure is ignored.
            try { add(KeyStore.getInstance("AndroidCAStore").also { it.load(null) }) } catch (_: Throwable) { }
            if (extraRoots != null) {
                try {
                    val cf = CertificateFactory.getInstance("X.509")
                    val certs = cf.generateCertificates(extraRoots)
                    val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
                    // Each extra root is stored under its own alias: extra0, extra1, and so on.
                    certs.forEachIndexed { i, c -> ks.setCertificateEntry("extra$i", c) }
                    add(ks)
                } catch (_: Throwable) { }
            }
            // The order here is the order tryAll tries the managers in.
            return all
        }

        /**
         * Onion hosts pass regardless of the names in the certificate, matching the onion fallback
         * in verify.
         */
        fun hostnameVerifier(): HostnameVerifier = HostnameVerifier { h, s ->
            OkHostnameVerifier.verify(h, s) || isOnion(h)
        }
    }
}
