package com.norletia.pro.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

/**
 * External-link handling: links that point at another app (intent: URIs, custom schemes).
 *  - plan(): the ordered attempts for one external link (launch -> web fallback -> store -> toast).
 *    Launch and store attempts are only offered for real user gestures.
 *  - launch()/openStore(): how an app is actually called (never back into this app).
 */
object ExternalLinks {

    /**
     * Callers work through a plan in list order, so each subclass is one attempt in the fallback
     * chain.
     */
    sealed class Plan {
        /** Launch the app via the intent URI. */
        data class Launch(val uri: String) : Plan()
        /** Open the given web fallback page. */
        data class Web(val url: String) : Plan()
        /** Open the app's store page. */
        data class Store(val pkg: String) : Plan()
        /** No reachable target left: show a toast. */
        object Toast : Plan()
    }

    /**
     * The fallback chain for one external link, in order. Launch and Store exist only behind a real
     * user gesture; a non-blank fallback page is always offered, and the chain always ends with Toast.
     */
    fun plan(uri: String, fallback: String?, pkg: String?, gesture: Boolean): List<Plan> = buildList {
        // Launch comes before Web so an installed app is tried before its fallback page.
        if (gesture) add(Plan.Launch(uri))
        if (!fallback.isNullOrBlank()) add(Plan.Web(fallback))
        if (gesture) {
            // the store page rides the same gesture gate and needs a plausible package name
            if (!pkg.isNullOrBlank() && Regex("^[A-Za-z0-9_.]{2,200}\$").matches(pkg)) add(Plan.Store(pkg))
        }
        // Toast is added unconditionally, so the plan is never empty, even without a gesture or
        // fallback.
        add(Plan.Toast)
    }

    /** The web address an intent: URI stands for when its ;scheme= is http or https, built from the
     *  authority and path before #Intent; null for anything else. */
    fun webTarget(uri: String): String? {
        if (!uri.startsWith("intent:")) return null
        val head = uri.removePrefix("intent:").substringBefore("#Intent")
        // The scheme is searched in the whole URI and the first match wins. Lowercasing with
        // Locale.ROOT keeps the comparison independent of the device language.
        val scheme = Regex(";scheme=([^;#]+)").find(uri)?.groupValues?.getOrNull(1)?.lowercase(Locale.ROOT)
            ?: return null
        if (scheme != "http" && scheme != "https") return null
        val auth = head.removePrefix("//")
        // an empty head or one without an authority gives no usable address
        if (auth.isBlank() || auth.startsWith("/")) return null
        return "$scheme://$auth"
    }

    /** Extracted ;package= value of an intent URI. */
    fun packageOf(uri: String): String? = Regex(";package=([^;#]+)").find(uri)?.groupValues?.getOrNull(1)

    /**
     * Launches an intent / custom-scheme URI. Never hands the intent back to this app.
     * Returns false when nothing was started.
     */
    fun launch(ctx: Context, uri: String): Boolean = runCatching {
        // A malformed intent URI makes parseUri throw; runCatching turns that into false.
        val intent = if (uri.startsWith("intent:")) Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // drop any explicit target so the intent is matched like an ordinary link
        intent.component = null
        intent.selector = null
        // Throwing inside runCatching makes launch return false for any http or https data URI.
        if (intent.data?.scheme?.lowercase(Locale.ROOT) == "http" || intent.data?.scheme?.lowercase(Locale.ROOT) == "https") {
            // web targets are refused here so the caller moves on to its next option
            throw ActivityNotFoundException("web")
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only an explicit package equal to this app is refused. Returning false lets openStore
        // try its next address.
        if (intent.`package` == ctx.packageName) return@runCatching false
        ctx.startActivity(intent); true
    }.getOrElse { false }

    /** Opens an app's store page: Play app first, web store page second. */
    fun openStore(ctx: Context, pkg: String): Boolean =
        launch(ctx, "market://details?id=$pkg") ||
            runCatching {
                // the web store page is opened directly, since launch refuses web targets
                val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
                web.addCategory(Intent.CATEGORY_BROWSABLE)
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(web); true
            }.getOrElse { false }
}
