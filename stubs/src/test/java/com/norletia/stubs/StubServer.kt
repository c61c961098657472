// Stand-in plumbing for the outside HTTP(S) servers the app calls: one local server on ports 443 (TLS, with the
// certificate the build makes for the names in stubs/hosts.txt) and 80, at the loopback address the build's hosts
// file gives those names. Each request goes by its Host header to the handler of that outside API.
package com.norletia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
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
        servers = listOf(https, http).onEach { it.executor = pool; it.createContext("/", Dispatch); it.start() }
    }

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
