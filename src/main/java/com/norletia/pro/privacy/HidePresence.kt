/*
 * Decides how much anti-tracking applies to a tab and applies it. active() and flags() pick the
 * mode from the volatile toggles and the forced incognito constant. shouldBlock() filters
 * subresource requests against host and path lists after a chain of exemptions, and policyFor()
 * and refererFor() shape the Referer. js() assembles the script injected into incognito pages.
 * Call load() first so the toggles reflect saved preferences; until then both stay true.
 */
package com.norletia.pro.privacy

import android.content.Context
import android.net.Uri
import com.norletia.pro.browser.NavPolicy
import com.norletia.pro.settings.Prefs360
import java.net.URI

/**
 * The anti-tracking mode: request-level tracker blocking, referrer trimming, and a page
 * script (js()) injected into incognito pages.
 */
object HidePresence {
    const val HINT = "Blocks trackers, pixels & fingerprint scripts. The site you open still sees the connection."
    const val LABEL = "Hide my visit (anti-track)"

    @Volatile var normalOn = true
    @Volatile var incognitoOn = true

    /**
     * active() returns this for incognito tabs instead of incognitoOn, so incognito protection
     * does not follow the saved toggle.
     */
    const val INCOGNITO_FORCED = true
    /**
     * flags, blockThirdPartyCookies, policyFor, refererFor and js all branch on this, so each
     * incognito path takes its strict variant.
     */
    private val strictOn: Boolean
        get() = true // strict mode is always on

    // Spoofing flags left out of the strict incognito flag set.
    val SPOOF_FLAGS = setOf(Flag.CANVAS_NOISE, Flag.UNIFORM_HARDWARE, Flag.NO_BATTERY)

    /**
     * Any failure is swallowed and the fields keep their current values, which are true at
     * startup. If the first read succeeds and the second throws, only normalOn changes.
     */
    fun load(ctx: Context) {
        try {
            normalOn = Prefs360.get(ctx, "hide_presence")
            incognitoOn = Prefs360.get(ctx, "hide_presence_inc")
        } catch (_: Throwable) {}
    }

    fun active(incognito: Boolean): Boolean = if (incognito) INCOGNITO_FORCED else normalOn

    /** Strict incognito: every flag except [SPOOF_FLAGS]. Other active tabs: tracker blocking,
     *  referrer stripping and GPC. Otherwise no flags. */
    fun flags(incognito: Boolean): Set<Flag> = when {
        // Every incognito tab lands here: the three spoofing flags are removed from the eleven,
        // leaving eight.
        incognito && strictOn -> Flag.values().toSet() - SPOOF_FLAGS
        // Reached only by non-incognito tabs with normalOn set, because incognito tabs already
        // matched the first branch.
        active(incognito) -> setOf(
            Flag.BLOCK_TRACKERS,
            Flag.STRIP_REFERRER,
            Flag.GPC
        )
        else -> emptySet()
    }

    /** Block cross-site cookies (3P cookies / SameSite=None leakage). */
    fun blockThirdPartyCookies(incognito: Boolean): Boolean = incognito && strictOn

    /**
     * The three flags in SPOOF_FLAGS are never returned by flags(). The strict set removes them
     * and the normal set does not include them.
     */
    enum class Flag {
        BLOCK_TRACKERS,
        STRIP_REFERRER,
        NO_3P_COOKIES,
        WEBRTC_RELAY_ONLY,
        NO_PERSISTENT_STORAGE,
        GPC,
        CANVAS_NOISE,
        UNIFORM_HARDWARE,
        NO_BATTERY,
        CLEAR_WINDOW_NAME,
        HIDE_CROSS_SITE_REFERRER
    }

    // ── Request-level blocker ────────────────────────────────────────────────────────────────────

    /** Known tracker/telemetry host suffixes (no trailing dot). Matched as host == x or host ends with ".x". */
    val TRACKER_HOSTS: Set<String> = hashSetOf(
        "google-analytics.com", "analytics.google.com", "googletagmanager.com",
        "googleadservices.com", "doubleclick.net", "stats.g.doubleclick.net", "app-measurement.com",
        "connect.facebook.net", "pixel.facebook.com", "an.facebook.com",
        "bat.bing.com", "clarity.ms",
        "hotjar.com", "hotjar.io",
        "mixpanel.com", "mxpnl.com",
        "segment.io", "segment.com", "cdn.segment.com", "api.segment.io",
        "amplitude.com", "api2.amplitude.com",
        "fullstory.com", "mouseflow.com", "crazyegg.com", "luckyorange.com", "inspectlet.com", "smartlook.com",
        "logrocket.com", "logrocket.io",
        "quantserve.com", "quantcount.com", "scorecardresearch.com", "chartbeat.com", "chartbeat.net", "newrelic.com", "nr-data.net",
        "analytics.tiktok.com", "analytics.twitter.com", "static.ads-twitter.com",
        "ads.linkedin.com", "px.ads.linkedin.com", "snap.licdn.com",
        "sc-static.net", "tr.snapchat.com", "ct.pinterest.com",
        "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "adnxs.com", "rubiconproject.com",
        "pubmatic.com", "moatads.com", "krxd.net", "bluekai.com", "demdex.net", "omtrdc.net", "everesttech.net", "adsrvr.org",
        "yandex.ru/metrika", "mc.yandex.ru",
        "matomo.cloud", "statcounter.com", "histats.com", "heapanalytics.com", "heap.io", "kissmetrics.com",
        "optimizely.com", "branch.io", "app.link", "appsflyer.com", "adjust.com", "onesignal.com", "pushwoosh.com",
        // browser fingerprinting (script + telemetry endpoints)
        "fpjs.io", "fpcdn.io", "openfpcdn.io", "fingerprintjs.com", "fingerprint.com", "api.fpjs.io", "seon.io", "iesnare.com", "ipqualityscore.com"
    )

    /** Tracker URL substrings matched against the part of the request URL after its host. */
    val TRACKER_PATHS = listOf(
        "/g/collect", "/j/collect", "/collect?v=", "/r/collect",
        "/tr?id=", "/tr/?id=", "/pixel.gif", "/pixel?", "/beacon?", "/1x1.gif", "/__utm.gif",
        "/fingerprint", "fingerprintjs", "/fp.min.js", "/fp.js", "clientjs", "evercookie",
        "/analytics.js", "/gtag/js", "/gtm.js", "/fbevents.js", "/hotjar-", "/clarity.js"
    )

    // Hosts (and their subdomains) we never block.
    val GOOGLE_SAFE = listOf(
        "google.com", "google.co.in", "gstatic.com", "googleapis.com", "googleusercontent.com",
        "youtube.com", "ytimg.com", "googlevideo.com", "recaptcha.net", "bing.com", "bing.net", "microsoft.com", "live.com",
        "spotify.com", "scdn.co"
    )

    /**
     * Tries java.net.URI first and falls back to android.net.Uri when URI yields no host or
     * throws. The result is lowercased and has trailing dots trimmed, so "Ads.Example.COM."
     * becomes "ads.example.com". It is empty when nothing parses.
     */
    private fun host(u: String): String = try { (URI(u).host ?: Uri.parse(u).host ?: "").lowercase().trimEnd('.') } catch (_: Throwable) { try { (Uri.parse(u).host ?: "").lowercase().trimEnd('.') } catch (_: Throwable) { "" } }
    /**
     * Requires a dot boundary, so "notdoubleclick.net" is not under "doubleclick.net" but
     * "x.doubleclick.net" is.
     */
    private fun under(h: String, d: String): Boolean = h == d || h.endsWith(".$d")
    /**
     * Wraps a bare host in an https URL so both sides of a same-site comparison go through
     * NavPolicy.siteOf the same way.
     */
    private fun site(h: String): String = NavPolicy.siteOf("https://$h/")

    /** True if [h] (or any of its parent domains) is a known tracker host. */
    fun isTrackerHost(h: String): Boolean {
        var d = h
        while (d !in TRACKER_HOSTS) { val i = d.indexOf('.'); if (i < 0 || i == d.length - 1) return false; d = d.substring(i + 1); if (d.indexOf('.') < 0) return false }
        return true
    }

    /** Decide whether to block a subresource request from [requestUrl] made by a page at [pageUrl]. */
    fun shouldBlock(requestUrl: String, pageUrl: String, incognito: Boolean): Boolean {
        // The prefix test admits http and https but rejects schemes such as data: or blob:, which
        // are never blocked.
        if (!active(incognito) || !requestUrl.startsWith("http")) return false
        val h = host(requestUrl); val ph = host(pageUrl)
        if (h.isEmpty()) return false
        // The exemptions run before any tracker test. A request that is allow-listed, same-site,
        // login/payment or captcha is kept even if its host or path is on a tracker list.
        if (GOOGLE_SAFE.any { under(h, it) }) return false       // never block Google/Microsoft/Spotify surfaces
        // An empty page host skips the same-site check instead of treating every request as
        // same-site.
        if (ph.isNotEmpty() && site(h) == site(ph)) return false // never block same-site
        if (NavPolicy.isLoginOrPayment(requestUrl)) return false  // never block auth/payment
        val full = requestUrl.lowercase()
        if (full.contains("recaptcha") || full.contains("hcaptcha") || full.contains("challenges.cloudflare.com")) return false
        if (isTrackerHost(h)) return true
        val path = full.substringAfter(h, "")
        return TRACKER_PATHS.any { path.contains(it) }
    }

    // ── Referrer policy (strip cross-site referrers, keep same-origin) ───────────────────────────

    fun policyFor(incognito: Boolean): String =
        if (incognito && strictOn) "strict-origin" else "strict-origin-when-cross-origin"

    /**
     * The Referer to send when a [src] page requests [dest]. HTTPS→HTTP downgrades get none.
     * Same-origin requests get the full URL (origin only in strict incognito); cross-origin requests
     * get the origin, except cross-site [subresource] requests while the mode is active, which get none.
     */
    fun refererFor(src: String, dest: String, subresource: Boolean, incognito: Boolean): String {
        // A source or destination that does not parse yields no Referer at all.
        val a = try { URI(src) } catch (_: Throwable) { return "" }
        val b = try { URI(dest) } catch (_: Throwable) { return "" }
        // The scheme check runs before any mode check, so an https page never leaks a Referer to a
        // non-https destination, whichever mode is active.
        if (a.scheme == "https" && b.scheme != "https") return ""
        val origin = "${a.scheme}://${a.host}" + (if (a.port > 0) ":${a.port}" else "") + "/"
        // Scheme and port compare exactly and the host ignores case, so an explicit ":443" and an
        // omitted port count as different origins.
        val sameOrigin = a.scheme == b.scheme && a.host.equals(b.host, true) && a.port == b.port
        if (!active(incognito)) return if (sameOrigin) src.substringBefore('#') else origin
        if (sameOrigin) return if (!incognito || !strictOn) src.substringBefore('#') else origin
        // A cross-site subresource gets no Referer; a cross-site navigation, or a same-site but
        // cross-origin request, still gets the origin.
        if (site((a.host ?: "").lowercase()) != site((b.host ?: "").lowercase()) && subresource) return ""
        return origin
    }

    /**
     * Only usable after js()'s main script, because third() is defined there. It clears
     * window.name. If the current referrer is cross-site, it also redefines document.referrer on
     * the Document prototype to return an empty string.
     */
    const val STRICT_JS = "try{window.name='';}catch(e){}\ntry{var R=document.referrer;if(R&&third(R))Object.defineProperty(Document.prototype,'referrer',{get:function(){return '';},configurable:true});}catch(e){}"

    /**
     * Picks a per-page random seed and uses it for stable pseudo-random noise. It pins navigator
     * and screen properties to fixed values, removes getBattery, and returns empty device and
     * voice lists. It flips low bits in every 97th byte of canvas pixel data; canvas exports first
     * touch a top-left region of at most 16×16. It answers two WebGL parameter ids with fixed
     * strings and noises readPixels output. It perturbs audio data, marking each channel buffer so
     * it is noised only once, and makes storage.persist resolve false.
     */
    const val TORLIKE_JS = "try{window.__nxtTorLike=1;var SEED=(Math.random()*1e9)|0;function rnd(i){var x=Math.sin(SEED+i)*10000;return x-Math.floor(x);}\nfunction def(o,k,v){try{Object.defineProperty(o,k,{get:function(){return v;},configurable:true});}catch(e){}}\nvar N=Navigator.prototype;def(N,'hardwareConcurrency',4);def(N,'deviceMemory',4);def(N,'doNotTrack','1');def(N,'plugins',[]);def(N,'mimeTypes',[]);def(N,'languages',['en-US','en']);def(N,'maxTouchPoints',5);\ntry{delete N.getBattery;N.getBattery=undefined;}catch(e){}\ntry{if(navigator.mediaDevices&&navigator.mediaDevices.enumerateDevices){navigator.mediaDevices.enumerateDevices=function(){return Promise.resolve([]);};}}catch(e){}\ntry{if(window.speechSynthesis){speechSynthesis.getVoices=function(){return [];};}}catch(e){}\ntry{def(Screen.prototype,'colorDepth',24);def(Screen.prototype,'pixelDepth',24);}catch(e){}\nfunction noise(d){try{for(var i=0;i<d.length;i+=97){d[i]=d[i]^(rnd(i)>0.5?1:0);}}catch(e){}}\ntry{var C=HTMLCanvasElement.prototype,td=C.toDataURL,tb=C.toBlob,G=CanvasRenderingContext2D.prototype,gi=G.getImageData;\nfunction touch(c){try{var x=c.getContext('2d');if(x&&c.width&&c.height){var w=Math.min(c.width,16),h=Math.min(c.height,16);var im=gi.call(x,0,0,w,h);noise(im.data);x.putImageData(im,0,0);}}catch(e){}}\nC.toDataURL=function(){touch(this);return td.apply(this,arguments);};if(tb)C.toBlob=function(){touch(this);return tb.apply(this,arguments);};\nG.getImageData=function(){var im=gi.apply(this,arguments);noise(im.data);return im;};}catch(e){}\nfunction gl(P){try{if(!P)return;var gp=P.getParameter;P.getParameter=function(p){if(p===37445)return 'Google Inc.';if(p===37446)return 'ANGLE (Google, Vulkan, Generic)';return gp.apply(this,arguments);};\nvar rp=P.readPixels;P.readPixels=function(){var r=rp.apply(this,arguments);try{noise(arguments[6]);}catch(e){}return r;};}catch(e){}}\ngl(window.WebGLRenderingContext&&WebGLRenderingContext.prototype);gl(window.WebGL2RenderingContext&&WebGL2RenderingContext.prototype);\ntry{var AB=AudioBuffer.prototype,gc=AB.getChannelData;AB.getChannelData=function(){var a=gc.apply(this,arguments);try{if(!a.__nx){a.__nx=1;for(var i=0;i<a.length;i+=113)a[i]=a[i]+(rnd(i)-0.5)*1e-7;}}catch(e){}return a;};\nvar AN=AnalyserNode.prototype,ff=AN.getFloatFrequencyData;AN.getFloatFrequencyData=function(a){var r=ff.apply(this,arguments);try{for(var i=0;i<a.length;i+=7)a[i]+=(rnd(i)-0.5)*0.1;}catch(e){}return r;};}catch(e){}\ntry{if(navigator.storage&&navigator.storage.persist)navigator.storage.persist=function(){return Promise.resolve(false);};}catch(e){}\n}catch(e){}"

    /**
     * Page script for incognito pages (empty otherwise). Skips Google/Microsoft hosts; sets the
     * referrer policy, strips referrers from cross-site fetches, images and scripts, drops cross-site
     * beacons, advertises GPC and filters host ICE candidates from WebRTC. In strict mode it also
     * forces relay-only WebRTC and adds [STRICT_JS] and [TORLIKE_JS].
     */
    fun js(incognito: Boolean): String {
        // Used only inside the template, where it adds relay-only ICE and appends STRICT_JS and
        // TORLIKE_JS.
        val hard = incognito && strictOn
        // Non-incognito tabs get no script at all, whatever normalOn says.
        if (!incognito) return ""
        // The window.__nxtHide mark makes a repeated injection a no-op. The referrer meta tag is
        // inserted at once and again on DOMContentLoaded, in case the head did not exist yet. The
        // script's site() keeps the last two hostname labels. Cross-site fetches get no-referrer
        // unless the caller already chose a policy. A cross-site sendBeacon returns true without
        // sending. The WebRTC wrapper drops "typ host" candidates that lack ".local " through both
        // addEventListener and onicecandidate, and copies the static members and prototype of the
        // original constructor.
        return """
(function(){try{if(window.__nxtHide)return;window.__nxtHide=1;if(/(^|\.)(google|gstatic|googleapis|youtube|bing|microsoft|live|recaptcha)\.[a-z.]+${'$'}/i.test(location.hostname))return;
var P='${policyFor(incognito)}';
function meta(){try{var h=document.head||document.documentElement;if(!h)return;var m=document.createElement('meta');m.name='referrer';m.content=P;h.insertBefore(m,h.firstChild);}catch(e){}}
meta();document.addEventListener('DOMContentLoaded',meta,{once:true});
function site(h){h=(h||'').toLowerCase().split('.');return h.slice(-2).join('.');}
var me=site(location.hostname);
function third(u){try{var x=new URL(u,location.href);return /^https?:/.test(x.protocol)&&site(x.hostname)!==me;}catch(e){return false;}}
try{var of=window.fetch;if(of)window.fetch=function(i,o){try{var u=typeof i==='string'?i:(i&&i.url);if(third(u)&&!(o&&o.referrerPolicy)){o=Object.assign({},o||{},{referrerPolicy:'no-referrer'});}}catch(e){}return of.call(this,i,o);};}catch(e){}
try{var sb=navigator.sendBeacon;if(sb)navigator.sendBeacon=function(u,d){if(third(u))return true;return sb.apply(navigator,arguments);};}catch(e){}
function fix(n){try{if((n.tagName==='IMG'||n.tagName==='SCRIPT')&&!n.hasAttribute('referrerpolicy')){var s=n.getAttribute('src');if(s&&third(s))n.setAttribute('referrerpolicy','no-referrer');}}catch(e){}}
try{new MutationObserver(function(ms){for(var i=0;i<ms.length;i++){var a=ms[i].addedNodes;for(var j=0;j<a.length;j++){var n=a[j];if(n.nodeType===1){fix(n);}}}}).observe(document.documentElement,{childList:true,subtree:true});}catch(e){}
try{Object.defineProperty(navigator,'globalPrivacyControl',{get:function(){return true;}});}catch(e){}
var RP=window.RTCPeerConnection||window.webkitRTCPeerConnection;
if(RP){var RAW=/ typ host|^candidate:.* ((\d{1,3}\.){3}\d{1,3}|[0-9a-f]*:[0-9a-f:]+) \d+ typ host/i;
function bad(c){try{var s=c&&(c.candidate||c);if(typeof s!=='string')return false;return / typ host/.test(s)&&!/\.local /.test(s);}catch(e){return false;}}
var W=function(cfg,x){cfg=cfg||{};${if (hard) "cfg=Object.assign({},cfg,{iceTransportPolicy:'relay'});" else ""}var pc=new RP(cfg,x);
var ae=pc.addEventListener;pc.addEventListener=function(t,f,o){if(t==='icecandidate'&&typeof f==='function'){var g=f;f=function(ev){if(ev&&ev.candidate&&bad(ev.candidate))return;return g.apply(this,arguments);};}return ae.call(this,t,f,o);};
var d=Object.getOwnPropertyDescriptor(RP.prototype,'onicecandidate');
try{Object.defineProperty(pc,'onicecandidate',{set:function(f){d.set.call(pc,typeof f==='function'?function(ev){if(ev&&ev.candidate&&bad(ev.candidate))return;return f.apply(this,arguments);}:f);},get:function(){return d.get.call(pc);}});}catch(e){}
return pc;};W.prototype=RP.prototype;try{Object.keys(RP).forEach(function(k){W[k]=RP[k];});}catch(e){}
window.RTCPeerConnection=W;if(window.webkitRTCPeerConnection)window.webkitRTCPeerConnection=W;window.__nxtRtcGuard=1;}
${if (hard) STRICT_JS + TORLIKE_JS else ""}
}catch(e){}})();""".trimIndent()
    }

    fun minimalUa(ua: String): String =
        ua.replace(Regex("\\(Linux; Android [^)]*\\)"), "(Linux; Android 10; K)")
            .replace(Regex("Chrome/(\\d+)\\.[\\d.]+"), "Chrome/$1.0.0.0")
}
