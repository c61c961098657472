/*
 * Stateless decision helpers for an in-app browser's navigation shield. They sort URLs into ad
 * redirectors, file hosts and login or payment pages, and use those labels to decide whether to
 * block a navigation, close a popup, allow a popup or choose where back should go. Most decisions
 * start from hostOf, siteOf and norm. isAdHost checks its own lists first, then asks SafeMode and
 * FilterBundle, and treats any exception from them as not an ad. Only recordShown changes state,
 * and it changes the list the caller passes in. Times are milliseconds measured by the caller, and
 * a negative time fails every 0-based range check.
 */
package com.norletia.pro.browser

import com.norletia.pro.privacy.SafeMode
import com.norletia.pro.shield.FilterBundle

object NavPolicy {
    /**
     * isLoginOrPayment matches these entries as substrings anywhere in the lowercased URL, so the
     * list mixes host prefixes, path fragments and whole domains.
     */
    private val LOGIN_PAY = listOf("accounts.", "login.", "signin.", "auth.", "", "", "oauth", "/oauth", "/login", "/signin", "/sign-in", "/auth/", "", "openid",
        "pay.", "payment", "/pay/", "checkout", "/cart", "billing", "", "", "", "", "secure.", "paypal.com", "stripe.com", "razorpay.com",
        "paytm.com", "phonepe.com", "billdesk.com", "ccavenue.com", "payu.in", "cashfree.com", "juspay.in", "", "netbanking",
        "appleid.apple.com", "appleid.", "facebook.com/dialog", "accounts.google.com", "login.microsoftonline.com", "login.live.com")

    /**
     * Matched against the host exactly or as a dot-suffix, so "cdn.example.com" matches
     * "example.com" but "badexample.com" does not.
     */
    val REDIRECT_AD_HOSTS = listOf("onclickads.net", "onclkds.com", "onclickperformance.com", "onclickalgo.com", "propellerclick.com",
        "propellerads.com", "clickadu.com", "hilltopads.net", "hilltopads.com", "adcash.com", "adsterra.com", "adsterratech.com",
        "highperformanceformat.com", "profitablegatecpm.com", "effectivegatecpm.com", "", "trafficstars.com",
        "tsyndicate.com", "trafficjunky.net", "popunder.net", "popmyads.com", "", "admaven.com", "galaksion.com",
        "monetag.com", "zeropark.com", "clickaine.com", "adskeeper.com", "adskeeper.co.uk", "bidvertiser.com", "",
        "realsrv.com", "", "popcash.net", "popads.net", "exoclick.com", "juicyads.com", "", "revcontent.com",
        "doubleclick.net", "googlesyndication.com", "", "richpartners.co", "pushhouse.io", "adxpremium.services",
        "", "aclickads.com", "clicksgear.com", "datsoffer.com")
    /**
     * Matched as plain substrings of the whole lowercased URL, query included.
     */
    private val REDIRECT_AD_PATHS = listOf("", "", "/watch.xml?key=", "/pop.js?", "popunder")

    /**
     * isFileHost compares these entries to single host labels with the TLD dropped, so a match can
     * sit at any subdomain level.
     */
    val FILE_HOST_LABELS = listOf("hubcloud", "", "gamerxyt", "hubdrive", "", "hubstream", "",
        "", "filepress", "pixeldrain", "gofile", "mediafire", "krakenfiles", "terabox", "", "workupload",
        "buzzheavier", "fastdl", "uptobox", "uploadhaven", "katdrive", "drivebot", "kolop", "filebee",
        "fuckingfast", "datanodes", "", "megaup", "dropgalaxy", "racaty", "anonfiles", "bowfile")
    /**
     * Matched with the same exact-or-dot-suffix rule as REDIRECT_AD_HOSTS.
     */
    val FILE_HOST_SUFFIXES = listOf("mega.nz", "mega.io", "dropbox.com", "dropboxusercontent.com", "drive.google.com",
        "drive.usercontent.google.com", "docs.googleusercontent.com", "r2.dev", "r2.cloudflarestorage.com",
        "send.cm", "onedrive.live.com", "", "sharepoint.com", "", "wetransfer.com",
        "", "mediafire.com", "pixeldrain.com", "gofile.io", "transfer.sh", "catbox.moe",
        "files.fm", "icedrive.net", "pcloud.link")

    private val FILE_EXT = Regex("")
    fun looksLikeFileUrl(url: String): Boolean {
        val u = url.lowercase()
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false
        // The path is empty when nothing follows the host. The fragment is cut before the query is
        // split off, so "#" text never reaches either test.
        val pathQ = u.substringAfter("://").substringAfter('/', "").substringBefore('#')
        val path = pathQ.substringBefore('?')
        return FILE_EXT.containsMatchIn(path) ||
            Regex("(^|/)(download|downloads|dl|file|files|api/file)(/|$)").containsMatchIn(path) ||
            Regex("[?&](download|dl)=").containsMatchIn("?" + pathQ.substringAfter('?', ""))
    }

    /**
     * The login and payment exclusion runs before the ad lists here, so those hosts never count as
     * ad networks. isAdHost checks in the opposite order.
     */
    fun isKnownAdNetwork(url: String): Boolean {
        val u = url.lowercase()
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false
        val host = hostOf(u)
        if (host.isEmpty()) return false
        if (LOGIN_PAY_HOSTS.any { host == it || host.endsWith(".$it") }) return false
        if (REDIRECT_AD_HOSTS.any { host == it || host.endsWith(".$it") }) return true
        if (REDIRECT_AD_PATHS.any { u.contains(it) }) return true
        return false
    }

    /**
     * A bounce is a new navigation within 8 seconds of going back, allowed while fewer than 4
     * bounces have been counted. For example, 3000 ms after 2 bounces gives true, and 3000 ms
     * after 4 bounces gives false.
     */
    fun isBackBounce(msSinceBack: Long, bouncesSoFar: Int): Boolean =
        msSinceBack in 0..BOUNCE_MS && bouncesSoFar < 4
    /**
     * Any touch after going back makes the next navigation user-driven, so it is not treated as a
     * bounce.
     */
    fun isBackBounce(msSinceBack: Long, bouncesSoFar: Int, touchedSinceBack: Boolean): Boolean =
        !touchedSinceBack && isBackBounce(msSinceBack, bouncesSoFar)
    /**
     * The site allow-list always wins. Otherwise, a tap on an overlay within the last 2000 ms
     * vetoes the popup, and a value of -1 means no such tap. The rest goes to allowPopup without a
     * URL, so the login and payment exception does not apply here.
     */
    fun allowPopup336(isUserGesture: Boolean, msSinceTouch: Long, siteAllowed: Boolean, overlayTapMs: Long): Boolean =
        siteAllowed || (overlayTapMs !in 0..2_000L &&
            allowPopup(isUserGesture, msSinceTouch, siteAllowed = false))

    /**
     * A popup is closed only during its first 15 seconds and before it commits, and only if its
     * host does not match a recent tap. Downloads are spared unless the URL is a known ad network.
     * After that, the URL must be an ad host, or a pop-under on the first hop only.
     */
    fun closeAdPopup(url: String, shieldOn: Boolean, popupAgeMs: Long, committedYet: Boolean, openerTapUrls: List<String>, openerUrl: String = "", laterHop: Boolean = false): Boolean =
        shieldOn && !committedYet && popupAgeMs in 0..15_000L &&
            !tapMatches(openerTapUrls, url) && (isKnownAdNetwork(url) || (!isFileHost(url) && !looksLikeFileUrl(url))) && (isAdHost(url) || (!laterHop && isPopUnder(url, openerUrl, openerTapUrls)))

    /**
     * A pop-under is a popup whose site differs from the opener's site and from the site of every
     * URL the user tapped. Without an opener URL or any taps there is nothing to compare with, so
     * the result is false.
     */
    fun isPopUnder(url: String, openerUrl: String, openerTapUrls: List<String>): Boolean {
        if (openerUrl.isBlank() || openerTapUrls.isEmpty()) return false
        val u = url.lowercase()
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return false
        if (isLoginOrPayment(url)) return false
        val h = hostOf(u)
        if (LOGIN_PAY_HOSTS.any { h == it || h.endsWith(".$it") }) return false
        val site = siteOf(url)
        if (site.isBlank() || site == siteOf(openerUrl)) return false
        return openerTapUrls.none { siteOf(it) == site }
    }

    // Number of steps back to the nearest real page, skipping blanks, hops, ads and the current page.
    fun backSteps(urls: List<String>, current: Int, isHop: (String) -> Boolean): Int {
        // If current is 0 or out of range there is nowhere to go back to, so 0 steps are returned.
        if (current <= 0 || current >= urls.size) return 0
        var target = current - 1
        while (target >= 0) {
            val t = urls[target]
            // norm ignores fragments and trailing slashes, so "page#top" is skipped as the same
            // page as "page".
            if (t.isNotBlank() && !t.startsWith("about:") && !t.startsWith("data:") &&
                !isHop(t) && !isAdHost(t) && norm(t) != norm(urls[current])) break
            target--
        }
        if (target < 0) return 0
        // For example, urls [a, hop, b] with current 2 skips hop at index 1, stops at a, and
        // returns 2.
        return current - target
    }

    /**
     * A blank error host is treated as a page-level error. If none of the page URLs gives a usable
     * host, the error is also assumed to belong to the document.
     */
    fun sslErrorIsForDocument(errorHost: String, pageUrls: List<String?>): Boolean {
        if (errorHost.isBlank()) return true
        val hosts = pageUrls.filterNotNull().filter { it.startsWith("http") }
            .map { hostOf(it) }.filter { it.isNotEmpty() }
        return hosts.isEmpty() || errorHost.lowercase() in hosts
    }

    /**
     * A hop is a page that navigates by itself within 120 seconds of committing, with no gesture,
     * no touch and no server redirect.
     */
    fun isAutoHop(hasGesture: Boolean, isServerRedirect: Boolean, msSinceCommit: Long, touchedSinceCommit: Boolean): Boolean =
        !hasGesture && !isServerRedirect && !touchedSinceCommit &&
            msSinceCommit in 0..HOP_MS
    /**
     * Matched exactly or as a dot-suffix. These hosts are excluded in isKnownAdNetwork, isPopUnder
     * and isAdHost.
     */
    val LOGIN_PAY_HOSTS = listOf("accounts.google.com", "pay.google.com", "paypal.com", "stripe.com", "razorpay.com",
        "paytm.com", "phonepe.com", "billdesk.com", "ccavenue.com", "payu.in", "cashfree.com", "juspay.in",
        "apple.com", "microsoftonline.com", "", "facebook.com", "amazon.com", "amazon.in",
        "flipkart.com", "", "mastercard.com", "americanexpress.com", "klarna.com", "adyen.com",
        "braintreegateway.com", "checkout.com", "squareup.com", "github.com", "twitter.com", "", "",
        "", "", "icicibank.com", "", "")

    internal fun norm(u: String) = u.substringBefore('#').trimEnd('/')

    // Keeps a short log of shown pages; revisiting an earlier entry truncates everything after it.
    fun recordShown(log: MutableList<String>, url: String) {
        // Only http(s) pages are logged.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        // A reload or same-page change right after itself is not logged twice.
        if (log.isNotEmpty() && norm(log.last()) == norm(url)) return
        val i = log.indexOfLast { norm(it) == norm(url) }
        if (i >= 0) {
            // For example, log [A, B, C] with url B becomes [A, B], so back steps match the visit
            // order.
            while (log.size > i + 1) log.removeAt(log.size - 1)
            return
        }
        log.add(url)
        // The oldest entries are dropped to keep at most LOG_MAX (12).
        while (log.size > LOG_MAX) log.removeAt(0)
    }

    /**
     * The URL qualifies only if it is http(s) after trimming and shorter than 8000 characters.
     */
    fun isWebFallback(u: String): Boolean {
        val t = u.trim().lowercase()
        return (t.startsWith("https://") || t.startsWith("http://")) && t.length < 8000
    }

    enum class NoHistory { CLOSE_TO_OPENER, LOAD_REDIRECTOR, NONE }
    /**
     * A known redirector takes priority over closing back to a live opener.
     */
    fun noHistoryBack(openerAlive: Boolean, redirectorUrl: String?): NoHistory = when {
        redirectorUrl != null -> NoHistory.LOAD_REDIRECTOR
        openerAlive -> NoHistory.CLOSE_TO_OPENER
        else -> NoHistory.NONE
    }

    fun hostOf(u: String): String =
        u.lowercase().substringAfter("://", "").substringBefore('/').substringBefore('?')
            .substringBefore('#').substringAfterLast('@').substringBefore(':')

    // Registrable site: last two labels, or three for short second-level labels under a two-letter TLD.
    fun siteOf(u: String): String {
        val h = hostOf(u).removePrefix("")
        val parts = h.split('.')
        if (parts.size <= 2) return h
        val sld = parts[parts.size - 2]
        // Three labels are kept only when the second-level label has 3 characters or fewer, the
        // TLD has two letters, and that label is in the set. Otherwise "a.b.example.com" gives
        // "example.com".
        val takeN = if (sld.length <= 3 && parts.last().length == 2 && sld in
            setOf("", "", "", "", "", "", "", "", "", "")) 3 else 2
        return parts.takeLast(takeN).joinToString(".")
    }

    /**
     * Scans the log from newest to oldest for the first page on a different site that is not the
     * current page, a hop or an ad. The result is null when the current URL has no host.
     */
    fun redirector(log: List<String>, current: String, isHop: (String) -> Boolean = { false }): String? {
        val curSite = siteOf(current); if (curSite.isEmpty()) return null
        return log.asReversed().firstOrNull {
            norm(it) != norm(current) && !isHop(it) && !isAdHost(it) && siteOf(it) != curSite
        }
    }

    /**
     * Applies only when the current URL is the newest log entry. The result is the newest earlier
     * non-hop, non-ad entry. It is rejected if it is on the current site, or on the same site as
     * the previous history entry, because plain back already reaches that site.
     */
    fun replacedRedirector(log: List<String>, current: String, prevHistoryUrl: String?, isHop: (String) -> Boolean = { false }): String? {
        if (log.size < 2 || norm(log.last()) != norm(current)) return null
        val cand = log.subList(0, log.size - 1).lastOrNull {
            norm(it) != norm(current) && !isHop(it) && !isAdHost(it)
        } ?: return null
        val candSite = siteOf(cand)
        if (candSite.isEmpty() || candSite == siteOf(current)) return null
        if (prevHistoryUrl != null && siteOf(prevHistoryUrl) == candSite) return null
        return cand
    }

    /**
     * Compares exact hosts, not sites, so a tap on "a.x.com" does not match a destination on
     * "b.x.com".
     */
    fun tapMatches(tapUrls: List<String>, dest: String): Boolean {
        fun nwwwHost(u: String): String = hostOf(u.lowercase()).removePrefix("")
        val destHost = nwwwHost(dest)
        if (destHost.isEmpty()) return false
        return tapUrls.any { nwwwHost(it) == destHost }
    }
    /**
     * Treats the navigation as having no gesture and not being a redirect, which leaves the
     * ad-host and tap checks to decide.
     */
    fun blockAdNavigation(url: String, shieldOn: Boolean, tapUrls: List<String>, msSinceTap: Long, chainTrusted: Boolean): Boolean =
        blockAdNavigation(url, shieldOn, tapUrls, msSinceTap, chainTrusted, userGesture = false, isRedirect = false)

    fun blockAdNavigation(url: String, shieldOn: Boolean, tapUrls: List<String>, msSinceTap: Long, chainTrusted: Boolean, userGesture: Boolean, isRedirect: Boolean): Boolean {
        if (!shieldOn) return false
        if (userGesture && !isRedirect) return false
        if (!isAdHost(url)) return false
        if (chainTrusted) return false
        // A matching tap within 5000 ms inclusive spares the navigation. A tap 4000 ms ago on the
        // same host is allowed, while one 6000 ms ago, or a negative time, is blocked.
        return msSinceTap < 0 || msSinceTap >= TAP_MATCH_MS + 1 || !tapMatches(tapUrls, url)
    }

    /**
     * A null Accept header counts as empty, so it is not a document request.
     */
    fun isDocumentRequest(accept: String?): Boolean {
        val a = (accept ?: "").lowercase()
        return a.startsWith("text/html") || a.contains("application/xhtml")
    }
    /**
     * Allowed if the host is listed exactly, if an entry equals the page's site, or if the host is
     * a subdomain of an entry.
     */
    fun siteAllowed(allowHosts: Set<String>, pageUrl: String): Boolean {
        if (allowHosts.isEmpty()) return false
        val h = hostOf(pageUrl)
        if (h.isEmpty()) return false
        if (h in allowHosts) return true
        val site = siteOf(pageUrl)
        return allowHosts.any {
            val a = it.lowercase().removePrefix("")
            a == site || h == a || h.endsWith(".$a")
        }
    }
    /**
     * The ad lists and SafeMode run before the login, payment and file-host exclusions, so those
     * exclusions only override a FilterBundle match.
     */
    fun isAdHost(url: String): Boolean {
        val u = url.lowercase(); if (!(u.startsWith("http://") || u.startsWith("https://"))) return false
        val host = hostOf(u); if (host.isEmpty()) return false
        if (REDIRECT_AD_HOSTS.any { host == it || host.endsWith(".$it") }) return true
        if (REDIRECT_AD_PATHS.any { u.contains(it) }) return true
        if (runCatching { SafeMode.isPureAdNavigation(url) }.getOrDefault(false)) return true
        if (LOGIN_PAY_HOSTS.any { host == it || host.endsWith(".$it") }) return false
        if (isFileHost(url)) return false
        return runCatching { FilterBundle.isNavBlocked(url) }.getOrDefault(false)
    }
    /**
     * For example, "files.hubdrive.xyz" drops "xyz" and matches on the label "hubdrive".
     */
    fun isFileHost(url: String): Boolean {
        val host = hostOf(url.lowercase()); if (host.isEmpty()) return false
        if (FILE_HOST_SUFFIXES.any { host == it || host.endsWith(".$it") }) return true
        // The TLD is dropped so a label match cannot come from the TLD alone.
        val parts = host.split('.').dropLast(1)
        return parts.any { it in FILE_HOST_LABELS || it.startsWith("") || it.startsWith("hubcloud") || it.startsWith("") || it.startsWith("pixeldrain") || it.startsWith("gofile") }
    }
    /**
     * Without a gesture, a touch within 4000 ms inclusive still counts as user-initiated.
     */
    fun userInitiated(hasGesture: Boolean, msSinceTouch: Long): Boolean =
        hasGesture || (msSinceTouch in 0..GESTURE_WINDOW_MS)

    /**
     * The popup window (2500 ms) is shorter than the general gesture window.
     */
    fun allowPopup(isUserGesture: Boolean, msSinceTouch: Long, siteAllowed: Boolean, url: String? = null): Boolean =
        isUserGesture || msSinceTouch in 0..POPUP_WINDOW_MS || siteAllowed ||
            (url != null && isLoginOrPayment(url))

    fun isLoginOrPayment(url: String): Boolean {
        val u = url.lowercase(); return LOGIN_PAY.any { u.contains(it) }
    }
    /**
     * Main-frame, first-party, and login or payment requests are never blocked. Known ad hosts are
     * blocked even for documents. Other document requests are spared, and the rest follow the
     * filter-list match.
     */
    fun mayNetworkBlock(mainFrame: Boolean, firstParty: Boolean, loginOrPayment: Boolean, knownAdHost: Boolean, doc: Boolean, listMatch: Boolean): Boolean {
        if (mainFrame || firstParty || loginOrPayment) return false
        if (knownAdHost) return true
        if (doc) return false
        return listMatch
    }
    /**
     * Progress shows only between 1 and 99 percent, or while loading, and only when the page is
     * full screen or covered.
     */
    fun overlayProgress(onPage: Boolean, loading: Boolean, progress: Int, fullScreen: Boolean, covered: Boolean): Boolean =
        onPage && (loading || progress in 1..99) && (fullScreen || covered)

    /**
     * A null or non-http current URL counts as having no page to keep visible.
     */
    fun coverOnNavigate(wasOnPage: Boolean, hasLiveView: Boolean, currentUrl: String?): Boolean =
        !wasOnPage || !hasLiveView ||
            (currentUrl ?: "").let { !it.startsWith("http://") && !it.startsWith("https://") }

    fun blockMainFrame(url: String, userInitiated: Boolean, shieldOn: Boolean, isPureAd: Boolean): Boolean =
        shieldOn && !userInitiated && !isLoginOrPayment(url) && isPureAd

    /**
     * After escaping a site, a return to that same site is blocked until guardUntil, inclusive,
     * unless the user started it.
     */
    fun guardBlocks(escapedSite: String?, guardUntil: Long, now: Long, url: String, userInitiated: Boolean): Boolean =
        !userInitiated && !escapedSite.isNullOrBlank() && now <= guardUntil &&
            siteOf(url) == escapedSite

    /**
     * LOG_MAX limits recordShown. The time windows below are used by the checks above.
     */
    const val LOG_MAX = 12
    const val BOUNCE_MS = 8_000L
    const val GESTURE_WINDOW_MS = 4_000L
    const val POPUP_WINDOW_MS = 2_500L
    const val TAP_MATCH_MS = 5_000L
    const val GUARD_MS = 15_000L
    const val CHAIN_MS = 10_000L
    const val HOP_MS = 120_000L
}
