package com.norletia.pro.browser

import android.net.Uri
import java.util.Locale

/**
 * Host-agnostic predicates that classify a navigation target as a captcha / rate-limit / search
 * surface.
 */
object WebViewRecoveryPolicy {

    /**
     * Returns true when [url] is on a Google domain and is a search, reCAPTCHA / sorry, consent,
     * sign-in or translate page.
     *
     * Google DOMAIN visits that are not such URLs (e.g. `mail.google.com`) return `false`.
     */
    fun isGoogleSearchOrCaptchaUrl(url: String): Boolean {
        // Matching is by substring on the whole lowercased URL, so a host fragment anywhere, even
        // in the path or query, counts.
        val u = url.lowercase()

        val isGoogleHost = u.contains("google.") ||
            u.contains("googleusercontent.com") ||
            u.contains("gstatic.com") ||
            u.contains("youtube.com") ||
            u.contains("youtu.be")

        if (!isGoogleHost && !u.contains("translate.google.")) {
            return false
        }

        // && binds tighter than ||, so the accounts clause needs both accounts.google. and
        // servicelogin. A plain /search or /webhp on any matched host counts.
        return u.contains("/search") ||
            u.contains("/sorry") ||
            u.contains("sorry/index") ||
            u.contains("/recaptcha") ||
            u.contains("unusual_traffic") ||
            u.contains("ipv4.google.com") ||
            u.contains("consent.google.") ||
            u.contains("accounts.google.") && u.contains("servicelogin") ||
            u.contains("translate.google.") ||
            u.contains("/webhp")
    }

    /**
     * Returns true when [url] is one of the Google captcha / sorry pages.
     */
    fun isGoogleCaptchaOrSorryUrl(url: String): Boolean {
        val u = url.lowercase()
        val isGoogleHost = u.contains("google.") ||
            u.contains("googleusercontent.com") ||
            u.contains("gstatic.com") ||
            u.contains("youtube.com") ||
            u.contains("youtu.be")
        // Unlike isGoogleSearchOrCaptchaUrl, search, consent, sign-in and translate pages do not
        // match here.
        if (!isGoogleHost) return false
        return u.contains("/sorry") ||
            u.contains("sorry/index") ||
            u.contains("/recaptcha") ||
            u.contains("unusual_traffic") ||
            u.contains("ipv4.google.com")
    }

    /**
     * Returns true when [url] + [title] indicate ANY anti-bot / rate-limit challenge page across
     * supported search engines (captcha + generic security challenges). Unlike
     * [isGoogleCaptchaOrSorryUrl] this does not require a Google hostname.
     */
    fun isAnyCaptchaPage(url: String, title: String?): Boolean {
        val u = url.lowercase()
        // A null title becomes empty and matches none of the title checks, so only the URL checks
        // can succeed.
        val t = (title ?: "").lowercase()

        // URL-based captcha pages.
        if (isGoogleCaptchaOrSorryUrl(url)) return true
        // Each engine check needs both that engine's host and its captcha path.
        if (u.contains("yandex.") && (u.contains("showcaptcha") || u.contains("/checkcaptcha"))) return true
        if (u.contains("bing.com") && (u.contains("/turing/captcha") || u.contains("/captcha"))) return true
        if (u.contains("duckduckgo.com") && u.contains("anomaly")) return true
        // isSecurityChallengeUrl accepts static.cloudflareinsights.com, so this exclusion keeps
        // such URLs out here, though isSecurityChallenge still counts them.
        if (isSecurityChallengeUrl(url) && !u.contains("cloudflareinsights")) return true

        // Title-based anti-bot signals (Cloudflare "Just a moment…", Google's "Unusual traffic")
        if (t.contains("unusual traffic")) return true
        if (t.contains("are you a robot")) return true
        if (t.contains("are you not a robot")) return true
        if (t.contains("verify you are human")) return true
        if (t.contains("just a moment")) return true
        if (t.contains("attention required")) return true
        if (t.contains("captcha")) return true
        if (t.contains("you have been blocked")) return true
        if (t.contains("robot check")) return true

        return false
    }

    /**
     * Cloudflare / hCaptcha challenge and bot-manager URLs.
     */
    fun isSecurityChallengeUrl(url: String): Boolean {
        val u = url.lowercase()
        if (u.isBlank()) return false
        // "turnstile" matches anywhere in the URL, not only on Cloudflare hosts.
        return u.contains("challenges.cloudflare.com") ||
            u.contains("turnstile") ||
            u.contains("/cdn-cgi/challenge") ||
            u.contains("/cdn-cgi/l/chk_") ||
            u.contains("cdn-cgi/challenge-platform") ||
            u.contains("__cf_chl") ||
            u.contains("cf_chl_") ||
            u.contains("cf-challenge") ||
            u.contains("cloudflare.com/cdn-cgi") ||
            u.contains("static.cloudflareinsights.com") ||
            u.contains("hcaptcha.com") ||
            u.contains("newassets.hcaptcha.com")
    }

    /** Firewall / hard-block document titles. */
    fun isFirewallBlockTitle(title: String?): Boolean {
        val t = (title ?: "").lowercase()
        if (t.isBlank()) return false
        // "403 forbidden" must be the whole title; the other phrases may appear anywhere in it.
        return t.contains("you have been blocked") ||
            t.contains("attention required") ||
            t.contains("access denied") ||
            t == "403 forbidden" ||
            t.contains("request blocked")
    }

    /**
     * Bot-manager / challenge interstitial titles (Cloudflare "Just a moment…" and friends),
     * including firewall block titles.
     */
    fun isSecurityChallengeTitle(title: String?): Boolean {
        // Firewall titles are checked first, so every block page also counts as a challenge.
        if (isFirewallBlockTitle(title)) return true
        val t = (title ?: "").lowercase()
        if (t.isBlank()) return false
        // "please wait" counts only at the start of the title; "ray id" and the other phrases
        // match anywhere.
        return t.contains("just a moment") ||
            t.contains("performing security verification") ||
            t.contains("checking your browser") ||
            t.contains("attention required") ||
            t.contains("security verification") ||
            t.contains("security check") ||
            t.contains("verify you are human") ||
            t.contains("enable javascript and cookies") ||
            t.contains("ray id") ||
            t.contains("one more step") ||
            t == "please wait" ||
            t.startsWith("please wait")
    }

    /** Combined URL-or-title challenge predicate. */
    fun isSecurityChallenge(url: String, title: String? = null): Boolean =
        isSecurityChallengeUrl(url) || isSecurityChallengeTitle(title)

    /**
     * Returns true when an error reason string looks like a rate-limit signal
     * (HTTP 429, HTTP 503, ERR_TOO_MANY_REDIRECTS, or a generic "too many requests" /
     * "rate limit" phrase).
     */
    fun isRateLimitReason(reason: String): Boolean {
        // Uppercased so "http 429" or "Rate limit" match. A bare 429 without the "HTTP " prefix
        // does not.
        val r = reason.uppercase()
        return r.contains("HTTP 429") ||
            r.contains("HTTP 503") ||
            r.contains("TOO MANY REQUESTS") ||
            r.contains("RATE LIMIT") ||
            r.contains("ERR_TOO_MANY_REDIRECTS")
    }

    /**
     * Best-effort query-term extraction.
     *
     * Looks for `q=`, `query=`, `text=`, `p=`, `wd=`, `eingabe=` on the URI and returns the first
     * decoded, trimmed, non-empty value, or null if none is present.
     */
    fun extractSearchQuery(url: String): String? {
        return try {
            val uri = Uri.parse(url)
            // Keys are tried in this order and the first value that is not blank wins:
            // "?q=%20&text=cats" gives "cats", because the decoded q trims to empty.
            listOf("q", "query", "text", "p", "wd", "eingabe")
                .asSequence()
                .mapNotNull { key -> uri.getQueryParameter(key)?.trim()?.takeIf { it.isNotEmpty() } }
                .firstOrNull()
        } catch (_: Exception) {
            // Opaque URIs such as mailto: make getQueryParameter throw; that and any other failure
            // give null.
            null
        }
    }

    /**
     * Returns true when [url] mentions a Google-owned host (Google, googleusercontent, gstatic,
     * YouTube).
     */
    fun isGoogleHost(url: String): Boolean {
        // Same host list as in the two Google URL checks above, so a domain added to one has to be
        // added to all three.
        val u = url.lowercase()
        return u.contains("google.") ||
            u.contains("googleusercontent.com") ||
            u.contains("gstatic.com") ||
            u.contains("youtube.com") ||
            u.contains("youtu.be")
    }
}
