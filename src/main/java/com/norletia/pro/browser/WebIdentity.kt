package com.norletia.pro.browser

import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.norletia.pro.tor.Tor

/**
 * Makes the engine's identity self-consistent as a recent Chrome on the platform it claims to be:
 *
 *  1. **Derive the version from the engine that actually runs** (`WebSettings.getDefaultUserAgent`),
 *     so the UA and client-hints never diverge from the engine.
 *  2. **Build a UA that matches the form factor** – mobile UA (`Linux; Android 10; K … Mobile`)
 *     in mobile mode, desktop UA (`X11; Linux x86_64`) in desktop mode – so the UA,
 *     platform and mobile-hint always agree.
 *  3. **Install matching client-hint metadata** (`brands` + `fullVersion` + `mobile` +
 *     `platform` + `platformVersion` + `model` + `architecture`) over the *same* version.
 *  4. **Clear the X-Requested-With origin allow list.**
 *
 * **Tor exception:** hardened Tor views are not spoofed; they are handed to [Tor.identity] instead.
 */
object WebIdentity {

    /** Brand entry appended to the brand list. */
    const val GREASE_BRAND = "Not_A Brand"
    const val GREASE_VERSION = "24"

    /** The last engine-derived full Chrome version. */
    @Volatile
    var engineFullVersion: String? = null
        private set

    /**
     * Read the real `Chrome/<v>` from the engine's UA string.
     * e.g. ".../537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36" → "148.0.0.0".
     */
    fun chromeFullVersion(ua: String?): String? =
        ua?.let { Regex("Chrome/(\\d+(?:\\.\\d+){0,3})").find(it)?.groupValues?.get(1) }

    fun major(full: String): String = full.substringBefore('.').ifBlank { full }

    /** A believable, fresh mobile Chrome UA for [full]. */
    fun mobileUa(full: String): String =
        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/${major(full)}.0.0.0 Mobile Safari/537.36"

    /** A believable, fresh desktop Chrome UA for [full]. */
    fun desktopUa(full: String): String =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/${major(full)}.0.0.0 Safari/537.36"

    /** The UA to inject for the requested mode. Falls back to a fixed current version if the engine
     *  string is somehow unavailable. */
    fun userAgent(defaultUa: String?, desktop: Boolean, fallbackFull: String = "130.0.0.0"): String {
        // Only the major number reaches the UA, so it always reads "Chrome/<major>.0.0.0" whatever
        // the engine's minor parts are.
        val full = chromeFullVersion(defaultUa) ?: fallbackFull
        return if (desktop) desktopUa(full) else mobileUa(full)
    }

    /** The `sec-ch-ua` brand list a real Chrome build sends. */
    fun brands(full: String): List<Triple<String, String, String>> {
        // Chromium and Google Chrome share the engine's major and full version; only the grease
        // entry carries its own.
        val v = major(full)
        return listOf(
            Triple("Chromium", v, full),
            Triple("Google Chrome", v, full),
            Triple(GREASE_BRAND, GREASE_VERSION, "$GREASE_VERSION.0.0.0")
        )
    }

    /**
     * Whether [ua] reads as a desktop UA (mentions neither "Android" nor "Mobile").
     */
    fun isDesktopUa(ua: String?): Boolean =
        ua != null && !ua.contains("Android") && !ua.contains("Mobile")

    /** True if [ua] still carries the `wv` / `Version/4.0` markers that flag a WebView.
     *  [mobileUa]/[desktopUa] never emit them by construction. */
    fun hasWebViewMarkers(ua: String): Boolean =
        ua.contains("; wv)") || ua.contains(" wv)") || ua.contains("Version/4.0")

    /**
     * Apply a self-consistent identity to [wv]. See the class docs. Hardened Tor views get the
     * Tor identity instead.
     */
    fun apply(wv: WebView, desktop: Boolean) {
        // Checked first, so a hardened Tor view skips every step below, including the version
        // cache.
        if (Tor.isHardened(wv)) {
            Tor.identity(wv)
            return
        }
        val settings = wv.settings
        val engineUa = try { WebSettings.getDefaultUserAgent(wv.context) } catch (_: Throwable) { null }
        // Version order: the engine's default UA, then the view's current UA string, then a fixed
        // 130.0.0.0.
        val full = chromeFullVersion(engineUa) ?: chromeFullVersion(settings.userAgentString) ?: "130.0.0.0"
        engineFullVersion = full

        // 1. UA consistent with the form factor + same engine version.
        try { settings.userAgentString = userAgent(engineUa, desktop, full) } catch (_: Throwable) {}

        // 2. Client-Hints metadata matching the UA.
        try {
            // Each step has its own try, so a failure here leaves the UA already set and still
            // runs the header step.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
                // Desktop reports Linux on x86 with empty platform version and model. Mobile
                // reports the device's Android release and model with an empty architecture.
                val metadata = UserAgentMetadata.Builder()
                    .setBrandVersionList(brands(full).map {
                        UserAgentMetadata.BrandVersion.Builder()
                            .setBrand(it.first).setMajorVersion(it.second).setFullVersion(it.third).build()
                    })
                    .setFullVersion(full)
                    .setPlatform(if (desktop) "Linux" else "Android")
                    .setPlatformVersion(if (desktop) "" else (Build.VERSION.RELEASE ?: ""))
                    .setModel(if (desktop) "" else (Build.MODEL ?: ""))
                    .setMobile(!desktop)
                    .setArchitecture(if (desktop) "x86" else "")
                    .build()
                WebSettingsCompat.setUserAgentMetadata(settings, metadata)
            }
        } catch (_: Throwable) {}

        // 3. Stop advertising our package identity as X-Requested-With.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
                // An empty allow list means no origin is sent the X-Requested-With header.
                WebSettingsCompat.setRequestedWithHeaderOriginAllowList(settings, emptySet())
            }
        } catch (_: Throwable) {}
    }
}
