// Stand-in plumbing for the outside HTTP(S) servers the app calls: one local server on ports 443 (TLS, with the
// certificate the build makes for the names in stubs/hosts.txt) and 80, at the loopback address the build's hosts
// file gives those names. Each request goes by its Host header to the handler of that outside API.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject

/** One outside API: answers the requests sent to its host. */
fun interface StubHandler { fun handle(ex: HttpExchange) }

object StubServer {
    /** Host name → its handler. Every name here must also stand in stubs/hosts.txt. */
    val handlers: Map<String, StubHandler> = mapOf(
        "identitytoolkit.googleapis.com" to IdentityToolkit,
        "firestore.googleapis.com" to Firestore,
        "geocoding-api.open-meteo.com" to OpenMeteo,
        "api.open-meteo.com" to OpenMeteo,
        "api.weather.gov" to WeatherGov,
        "media.example.com" to MediaServer,
        "all.api.radio-browser.info" to RadioBrowser,
        "iptv-org.github.io" to StaticSite,
        "raw.githubusercontent.com" to StaticSite,
        "i.mjh.nz" to PlutoTv,
        "jmp2.uk" to PlutoTv,
        "service-stitcher.clusters.pluto.tv" to PlutoTv,
        "api.dailymotion.com" to Dailymotion,
        "suggestqueries.google.com" to Suggestions,
        "www.google.com" to Suggestions,
        "duckduckgo.com" to Suggestions,
        "translate.googleapis.com" to Translate,
        "clients5.google.com" to Translate,
        "photon.komoot.io" to ReverseGeocode,
        "nominatim.openstreetmap.org" to ReverseGeocode,
        *News.HOSTS.map { it to News }.toTypedArray(),
        "cloudflare-dns.com" to DnsOverHttps,
        "dns.google" to DnsOverHttps,
        "dns.quad9.net" to DnsOverHttps,
        "easylist.to" to StaticSite,
        "feeds.codelake.dev" to StaticSite,
        "malware-filter.gitlab.io" to StaticSite,
        "overpass-api.de" to OverpassApi,
        "overpass.kumi.systems" to OverpassApi,
        "overpass.private.coffee" to OverpassApi,
        // Wikipedia's featured feed is the home's (News); its geosearch and summaries are the place sheet's.
        "en.wikipedia.org" to StubHandler { if (it.requestURI.path.startsWith("/api/rest_v1/feed/")) News.handle(it) else Wikipedia.handle(it) },
        "www.wikidata.org" to Wikipedia,
        "itunes.apple.com" to ITunesSearch,
        "check.torproject.org" to TorCheck,
    ) + RadioBrowser.MIRRORS.associateWith { RadioBrowser }

    private var servers: List<HttpServer> = emptyList()

    /** Where the build put the hosts file, certificate and trust store (`-Dstubs.dir`). */
    val dir: File get() = File(System.getProperty("stubs.dir") ?: "app/target/stubs")
    /** The stand-ins' data files (`-Dstubs.data`). */
    val data: File get() = File(System.getProperty("stubs.data") ?: "stubs/data")

    @Synchronized
    fun start() {
        if (servers.isNotEmpty()) return
        val addr = InetAddress.getByName(File(dir, "address").readText().trim())
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(File(dir, "server.p12")).use { load(it, PASS) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }.keyManagers, null, null)
        }
        // The JDK's TLS tables initialise once per JVM. Done here, before Robolectric puts Conscrypt first among the
        // security providers, they get the JDK's own EC parameters (Conscrypt's can't describe every named group).
        ssl.createSSLEngine(); SSLContext.getDefault().createSSLEngine()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val https = HttpsServer.create(InetSocketAddress(addr, 443), 64).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        val http = HttpServer.create(InetSocketAddress(addr, 80), 64)
        // Quad9's DNS-over-HTTPS endpoint is on port 5053.
        val doh = HttpsServer.create(InetSocketAddress(addr, 5053), 16).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        servers = listOf(https, http, doh).onEach { it.executor = pool; it.createContext("/", Dispatch); it.start() }
        relayByName(addr)
    }

    /** Names the code dials by fixed addresses of its own (SecureDns.Mode's bootstrap IPs), not by resolving them. */
    private val DIALLED_BY_ADDRESS = setOf("cloudflare-dns.com", "dns.google", "dns.quad9.net")

    /**
     * No run here may reach the fixed addresses the code names, so connections to [DIALLED_BY_ADDRESS] are sent
     * by name through a SOCKS5 relay on this server's address (the JVM's default proxy selector picks it for
     * just those names), and the relay connects to the name as this JVM resolves it: this server.
     */
    private fun relayByName(addr: InetAddress) {
        val ss = ServerSocket(0, 16, addr)
        val prev = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host?.lowercase() in DIALLED_BY_ADDRESS) listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress(addr, ss.localPort)))
                else prev?.select(uri) ?: listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) { prev?.connectFailed(uri, sa, e) }
        })
        thread(name = "stub-relay", isDaemon = true) {
            while (true) { val c = ss.accept(); thread(name = "stub-relay-conn", isDaemon = true) { runCatching { relay(c) } } }
        }
    }

    private fun relay(c: Socket) { c.use {
        val i = DataInputStream(c.getInputStream()); val o = c.getOutputStream()
        if (i.read() != 5) return
        i.readFully(ByteArray(i.read()))
        o.write(byteArrayOf(5, 0)); o.flush()
        val head = ByteArray(4).also { i.readFully(it) }
        val host = when (head[3].toInt()) {
            3 -> String(ByteArray(i.read()).also { i.readFully(it) })
            1 -> InetAddress.getByAddress(ByteArray(4).also { i.readFully(it) }).hostAddress
            else -> { o.write(byteArrayOf(5, 8, 0, 1, 0, 0, 0, 0, 0, 0)); return }
        }
        val port = i.readUnsignedShort()
        val up = runCatching { Socket(InetAddress.getByName(host), port) }.getOrElse { o.write(byteArrayOf(5, 4, 0, 1, 0, 0, 0, 0, 0, 0)); return }
        up.use {
            o.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)); o.flush()
            val back = thread(isDaemon = true) { runCatching { up.getInputStream().copyTo(o) }; runCatching { c.shutdownOutput() } }
            runCatching { i.copyTo(up.getOutputStream()) }; runCatching { up.shutdownOutput() }
            back.join()
        }
    } }

    @Synchronized
    fun stop() { servers.forEach { it.stop(0) }; servers = emptyList() }

    private val PASS = "changeit".toCharArray()

    private object Dispatch : HttpHandler {
        override fun handle(ex: HttpExchange) {
            ex.use {
                val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
                val h = handlers[host]
                try {
                    if (h == null) ex.text(502, "No stand-in for host '$host'") else h.handle(ex)
                } catch (t: Throwable) {
                    runCatching { ex.text(500, "Stand-in failed: $t") }
                }
            }
        }
    }
}

// ── small helpers for handlers ──

fun HttpExchange.query(): Map<String, String> = (requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

fun HttpExchange.body(): String = requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

fun HttpExchange.bodyJson(): JSONObject = runCatching { JSONObject(body()) }.getOrElse { JSONObject() }

fun HttpExchange.send(code: Int, type: String, bytes: ByteArray) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
}

fun HttpExchange.text(code: Int, s: String) = send(code, "text/plain; charset=utf-8", s.toByteArray())

fun HttpExchange.json(code: Int, o: Any) = send(code, "application/json; charset=utf-8", o.toString().toByteArray())

/** A Google API error body: {"error":{"code":…,"message":…,"status":…}}. */
fun HttpExchange.googleError(code: Int, message: String, status: String) =
    json(code, JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status)))
