/*
 * Classifies URLs for an in-app browser: one check flags adult content, one marks ad and tracker
 * requests, one spots navigations to pure ad hosts, one names resources that must never be
 * blocked, and one rewrites search URLs to turn on strict safe search. Every check works from
 * fixed keyword lists matched as plain substrings, with the allow lists and the pure-ad list
 * overriding each other in a set order. The object also carries three JavaScript snippets for the
 * page. The cosmetic one adds a style element that hides ad slots and removes ad iframes every 1.5
 * seconds while the page is visible, stopping after 81 timed sweeps. The popup one wraps
 * window.open and the location.href setter so that ad-host URLs are refused without user
 * activation and reported through NorletiaBridge.popupBlocked(), while the YouTube one is an empty
 * expression.
 */
package com.norletia.pro.privacy

/**
 * Holds no mutable state. Every check except forceSafeSearch lowercases its input, and list
 * entries are matched as substrings anywhere in the URL rather than against a parsed host, so an
 * entry can also hit inside a path or query string.
 */
object SafeMode {

    /**
     * Read only by shouldBlock. A keyword anywhere in the URL is enough, whatever the host.
     */
    private val adultKeywords = listOf(
        "porn", "xxx", "nsfw", "adult-video", "hentai",
        "xvideos", "pornhub", "xnxx", "redtube",
        "onlyfans-leaks", "nude-pics"
    )

    private val adultHosts = listOf(
        "pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com",
        "redtube.com", "spankbang.com", "chaturbate.com"
    )

    /** Host / pola iklan & tracker yang harus diblokir (host-based, termasuk subdomain). */
    val adHosts = setOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "adservice.google.com", "pagead2.googlesyndication.com", "pagead2.googleadservices.com",
        "googleads.g.doubleclick.net", "static.doubleclick.net", "ad.doubleclick.net",
        "partner.googleadservices.com", "www.googleadservices.com",
        "tpc.googlesyndication.com", "ade.googlesyndication.com", "googleads4.g.doubleclick.net",
        "pagead.l.doubleclick.net", "securepubads.g.doubleclick.net",
        "fundingchoicesmessages.google.com",
        "pagead/js/adsbygoogle", "adsbygoogle.js", "/pagead/", "/adsense/", "/adsystem/",
        "youtube.com/api/stats/ads", "youtube.com/pagead", "youtube.com/ptracking",
        "s0.2mdn.net", "s1.2mdn.net", "ad.youtube.com", "ads.youtube.com", "2mdn.net",
        "googlevideo.com/videogoodput",
        "imasdk.googleapis.com", "pubads.g.doubleclick.net",
        "facebook.com/tr", "facebook.net/tr",
        "connect.facebook.net/en_US/fbevents",
        "px.ads.linkedin.com", "ads.linkedin.com",
        "analytics.tiktok.com", "ads-twitter.com",
        "static.ads-twitter.com", "analytics.twitter.com",
        "ads.reddit.com", "alb.reddit.com",
        "pixel.facebook.com",
        "adnxs.com", "adsrvr.org", "advertising.com", "adsafeprotected.com",
        "ads.yahoo.com", "adtechus.com",
        "amazon-adsystem.com", "aax.amazon-adsystem.com", "c.amazon-adsystem.com", "assoc-amazon.com",
        "z-na.amazon-adsystem.com",
        "bing.com/fd/ls/l", "bat.bing.com",
        "scorecardresearch.com", "quantserve.com", "quantcount.com",
        "taboola.com", "cdn.taboola.com", "trc.taboola.com", "api.taboola.com",
        "outbrain.com", "widgets.outbrain.com", "odb.outbrain.com",
        "criteo.com", "criteo.net", "static.criteo.net", "bidder.criteo.com",
        "moatads.com", "moatpixel.com",
        "openx.net", "pubmatic.com", "rubiconproject.com", "casalemedia.com",
        "smartadserver.com", "adform.net", "adcolony.com", "applovin.com",
        "unityads.unity3d.com", "inmobi.com", "mopub.com",
        "chartbeat.com", "hotjar.com", "fullstory.com", "mouseflow.com", "clarity.ms",
        "google-analytics.com", "ssl.google-analytics.com", "www.google-analytics.com",
        "segment.io", "segment.com", "mixpanel.com", "amplitude.com", "newrelic.com",
        "nr-data.net", "sentry.io",
        "doubleverify.com", "adsymptotic.com", "bluekai.com", "exelator.com",
        "mathtag.com", "rfihub.com", "tapad.com", "demdex.net", "omtrdc.net",
        "everesttech.net", "agkn.com", "rlcdn.com", "bidswitch.net", "sharethrough.com",
        "3lift.com", "indexww.com", "contextweb.com", "lijit.com", "sovrn.com",
        "gumgum.com", "media.net", "yieldmo.com", "teads.tv", "spotxchange.com",
        "stickyadstv.com", "fwmrm.net", "ads.pubmatic.com", "id5-sync.com",
        "cdn.adsafeprotected.com", "secure.adnxs.com", "ib.adnxs.com", "acdn.adnxs.com",
        "z.moatads.com", "px.moatads.com", "adservice.google.",
        "popads.net", "popcash.net", "propellerads.com", "propellerclick.com",
        "adsterra.com", "exoclick.com", "juicyads.com", "trafficjunky.net",
        "hilltopads.com", "clickadu.com", "adcash.com", "mgid.com", "revcontent.com",
        "zemanta.com", "content.ad", "adblade.com", "adskeeper.co.uk", "plista.com",
        "ligatus.com", "dianomi.com",
        "ads.msn.com", "ads1.msn.com", "adnexus.net", "yieldlab.net", "smartclip.net",
        "adscale.de", "adition.com", "adn.ebay.com",
        "advertising.yahoo.com", "adserver.yahoo.com", "ads.twitter.com", "ads-api.twitter.com",
        "an.facebook.com", "ad.doubleclick.net",
        "serving-sys.com", "bs.serving-sys.com", "ds.serving-sys.com", "flashtalking.com",
        "sizmek.com", "eyeota.net", "krxd.net", "liadm.com", "permutive.com", "lotame.com",
        "crwdcntrl.net", "turn.com", "adroll.com", "adtech.de", "advertising.com",
        "yieldmanager.com", "advertising.aol.com",
        "connatix.com", "vidoomy.com", "smartadserver.com",
        "onesignal.com/webPush", "pushwoosh.com",
        "adfox.ru", "betweendigital.com", "ad.mail.ru", "an.yandex.ru",
        "mc.yandex.ru", "advertising.yandex.ru", "yandexadexchange.net",
        "awaps.yandex.ru", "ads.skype.com", "ads.spotify.com",
        "adserver.adtechus.com", "advertising.com", "atdmt.com",
        "adsymptotic.com", "googletagservices.com", "www.googletagservices.com",
        "pagead46.l.doubleclick.net", "stats.g.doubleclick.net",
        "cm.g.doubleclick.net", "ad.yieldmanager.com",
        // affiliate / shopping trackers
        "clickbank.net", "shareasale.com", "cj.com", "commission-junction.com",
        "linksynergy.com", "impactradius.com", "partnerize.com",
        "awin1.com", "zanox.com", "tradedoubler.com", "admitad.com", "pepperjam.com",
        "fingerprintjs.com", "fpjs.io",
        "cdn.mouseflow.com", "crazyegg.com", "inspectlet.com", "sessioncam.com",
        "luckyorange.com", "heap-api.com", "heapanalytics.com", "kissmetrics.com",
        "optimizely.com", "visualwebsiteoptimizer.com", "vwo.com", "abtasty.com"
    )

    /** Pola path/query iklan (sinyal keras). Host tidak harus masuk daftar di atas. */
    private val adPathHints = listOf(
        "/pagead/", "/pagead2/", "/adsense/", "/adsystem/",
        "/ad_status", "/ptracking", "/api/stats/ads",
        "/get_midroll_info", "/youtubei/v1/player/ad_",
        "adsbygoogle", "doubleclick", "googlesyndication",
        "/ad_data/", "/pcs/view", "/pcs/click",
        "/pagead/adview", "/pagead/conversion",
        "imasdk", "googleads",
        "/adunit/", "/sponsored/", "/adserver/", "/adserve/",
        "/adservice/", "/advertise/", "/popunder", "/popupad",
        "/interstitial", "prebid", "/hbserver", "/openrtb",
        "/pixel.gif", "/pixel.png", "/beacon", "/ads.js", "/ad.js", "adframe"
    )

    /**
     * Exempts a URL in step 1 of isAdOrTracker and in isProtectedResource, unless a
     * pureAdHostHints entry or a video-ad marker also appears. Entries ending in a dot, such as
     * "google.co." or "passport.yandex", match any suffix, so "google.co.uk" and "google.co.id"
     * both qualify.
     */
    private val alwaysAllowHostHints = listOf(
        "gstatic.com",
        "googleapis.com",
        "google.com",
        "google.co.",
        "googleusercontent.com",
        "recaptcha.net",
        "recaptcha.google.com",
        "www.recaptcha.net",
        "hcaptcha.com",
        "newassets.hcaptcha.com",
        "js.hcaptcha.com",
        "challenges.cloudflare.com",
        "cloudflare.com",
        "cf-bypa",
        "static.cloudflareinsights.com",
        "cloudflareinsights.com",
        "turnstile",
        "challenges.cloudflare",
        "cdn-cgi",
        // Yandex & Yahoo
        "yastatic.net",
        "yandex.net",
        "yandex.ru",
        "yandex.com",
        "ya.ru",
        "yahoo.com",
        "yahooapis.com",
        "yimg.com",
        "search.yahoo.com",
        // Bing / MSN
        "bing.com",
        "bing.net",
        "virtualearth.net",
        "msn.com",
        // Privacy-focused & other engines
        "duckduckgo.com",
        "duckduckgo.net",
        "external-content.duckduckgo.com",
        "brave.com",
        "search.brave.com",
        "cdn.search.brave.com",
        "startpage.com",
        "qwant.com",
        "ecosia.org",
        "accounts.google.com",
        "apis.google.com",
        "ssl.gstatic.com",
        "www.gstatic.com",
        "clients1.google.com",
        "clients2.google.com",
        "ogs.google.com",
        "consent.google.com",
        "consent.youtube.com",
        "login.yahoo.com",
        "api.login.yahoo.com",
        "passport.yandex",
        "auth.yandex",
        // Google Translate
        "translate.google.",
        "translate.googleapis.com",
        "clients5.google.com",
        // YouTube CDN (thumbnails, player assets) — bukan iklan
        "ytimg.com",
        "ggpht.com",
        "googlevideo.com"
    )

    /**
     * Despite the name, this list mixes path pieces with host-plus-path pieces, and short words
     * such as "anchor" or "/challenge" match on any host. isPureAdNavigation, isProtectedResource
     * and isAdOrTracker all read it.
     */
    private val alwaysAllowPathHints = listOf(
        "/recaptcha/",
        "/hcaptcha/",
        "/challenge",
        "/cdn-cgi/challenge",
        "/cdn-cgi/challenge-platform",
        "/cdn-cgi/l/chk_",
        "turnstile",
        "__cf_chl",
        "anchor",
        "bframe",
        "enterprise.js",
        "api.js?onload",
        // YouTube API & video playback (host googlevideo / youtube.com)
        "youtube.com/youtubei/v1/player",
        "youtube.com/youtubei/v1/next",
        "youtube.com/youtubei/v1/browse",
        "youtube.com/youtubei/v1/search",
        "youtube.com/s/player/",
        "ytimg.com/vi/",
        "googlevideo.com/videoplayback",
        "youtube.com/embed/",
        "youtube.com/watch",
        "youtube.com/shorts",
        // Google Search result pages
        "google.com/search",
        "google.com/complete",
        "google.com/gen_204",
        "google.com/xjs",
        "google.com/js/",
        "og/_/js",
        // Google Translate UI assets
        "translate.google.",
        "translate.googleapis.com",
        "clients5.google.com"
    )
    /**
     * Refers to the same list object as alwaysAllowPathHints and is used only by step 2 of
     * isAdOrTracker, so editing one edits both.
     */
    private val allowPathHints = alwaysAllowPathHints

    /**
     * The highest-priority ad signal. It overrides both allow lists in isAdOrTracker and
     * isProtectedResource, and it alone decides isPureAdNavigation.
     */
    private val pureAdHostHints = listOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "pagead2.googlesyndication", "adservice.google.", "googleads.g.doubleclick",
        "securepubads.g.doubleclick", "tpc.googlesyndication",
        "fundingchoicesmessages.google.com",
        "amazon-adsystem.com", "adnxs.com", "taboola.com", "outbrain.com",
        "criteo.com", "criteo.net", "moatads.com", "pubmatic.com",
        "rubiconproject.com", "casalemedia.com", "openx.net", "adsrvr.org",
        "2mdn.net", "popads.net", "popcash.net", "exoclick.com", "juicyads.com",
        "propellerads.com", "adsterra.com", "mgid.com", "revcontent.com",
        "googletagservices.com", "imasdk.googleapis.com",
        "ads-twitter.com", "ads.reddit.com", "ads.linkedin.com",
        "serving-sys.com", "flashtalking.com", "adroll.com",
        "yandexadexchange.net", "advertising.yandex.ru",
        "clickbank.net", "shareasale.com", "awin1.com"
    )

    /**
     * Klik / window iklan murni di host ads — jangan intercept carian Google.
     */
    fun isPureAdNavigation(url: String): Boolean {
        val u = url.lowercase()
        if (!u.startsWith("http://") && !u.startsWith("https://")) return false
        if (alwaysAllowPathHints.any { u.contains(it) }) {
            if (pureAdHostHints.any { u.contains(it) }) return true
            return false
        }
        return pureAdHostHints.any { u.contains(it) }
    }

    /**
     * Sumber daya yang tidak boleh diblokir: bukan host iklan murni dan cocok dengan
     * host/path yang selalu diizinkan.
     */
    fun isProtectedResource(url: String): Boolean {
        val u = url.lowercase()
        if (pureAdHostHints.any { u.contains(it) }) return false
        if (alwaysAllowHostHints.any { u.contains(it) }) return true
        if (alwaysAllowPathHints.any { u.contains(it) }) return true
        return false
    }

    fun shouldBlock(url: String): Boolean {
        val u = url.lowercase()
        return adultHosts.any { u.contains(it) } || adultKeywords.any { u.contains(it) }
    }

    /**
     * Matching is case-sensitive on the raw URL, and the first matching branch wins, so each call
     * makes at most one rewrite. A URL that already carries a different value, such as
     * "safe=images" or "adlt=moderate", matches no branch and comes back unchanged.
     */
    fun forceSafeSearch(url: String): String = when {
        url.contains("google.com/search") && !url.contains("safe=") ->
            url + if (url.contains("?")) "&safe=active" else "?safe=active"
        // The replace call rewrites every occurrence of "safe=off", including one inside another
        // parameter's value.
        url.contains("google.com/search") && url.contains("safe=off") ->
            url.replace("safe=off", "safe=active")
        url.contains("bing.com/search") && !url.contains("adlt=") ->
            url + if (url.contains("?")) "&adlt=strict" else "?adlt=strict"
        url.contains("bing.com/search") && url.contains("adlt=off") ->
            url.replace("adlt=off", "adlt=strict")
        url.contains("duckduckgo.com") && !url.contains("kp=") ->
            url + if (url.contains("?")) "&kp=1" else "?kp=1"
        // Only the value -2 is rewritten to 1. Any other kp value is left as it is.
        url.contains("duckduckgo.com") && url.contains("kp=-2") ->
            url.replace("kp=-2", "kp=1")
        else -> url
    }

    /**
     * Runs ordered checks where the first decisive one wins. The allow gates come first so they
     * can exempt a URL before any blocklist is consulted, later steps only ever return true, and a
     * URL that nothing matches is allowed.
     */
    fun isAdOrTracker(url: String): Boolean {
        // adHosts is later matched with ignoreCase because a few of its entries, such as
        // "onesignal.com/webPush" and "connect.facebook.net/en_US/fbevents", contain capitals that
        // would never match this lowercased string otherwise.
        val u = url.lowercase()

        // 1) Host/path yang selalu diizinkan — lolos kecuali ada sinyal iklan yang jelas
        if (alwaysAllowHostHints.any { u.contains(it) }) {
            // Host Google tetapi iklan jelas dari pureAdHostHints (mis. doubleclick) diperiksa lebih lanjut
            if (pureAdHostHints.none { u.contains(it) } && !hasVideoAdMarker(u)) return false
        }
        if (alwaysAllowPathHints.any { u.contains(it) }) {
            // These are stricter than adPathHints, and the list is rebuilt on every call.
            val hardAdSignals = listOf(
                "/pagead/", "adsbygoogle", "googlesyndication", "doubleclick", "/api/stats/ads", "/ptracking",
                "imasdk"
            )
            if (hardAdSignals.none { u.contains(it) } && !hasVideoAdMarker(u)) return false
        }

        // 2) googlevideo / youtube/youtubei — hard block hanya untuk iklan video eksplisit
        if (allowPathHints.any { u.contains(it) } && adPathHints.none { u.contains(it) }) {
            // For googlevideo URLs, playback is exempt unless "oad=" or "ctier=a" appears. This
            // exemption is reached only when an allowed path is present and no adPathHints entry
            // matches.
            if (u.contains("googlevideo.com") && !u.contains("oad=") && !u.contains("ctier=a")) return false
        }
        // A video-ad marker blocks the URL even when it also matches an allow list.
        if (hasVideoAdMarker(u)) return true

        // 3) Host iklan / tracker (exact atau subdomain)
        if (adHosts.any { u.contains(it, ignoreCase = true) }) return true

        // 4) Pola path / query iklan
        if (adPathHints.any {
                // An entry missing from the URL never counts as a match.
                if (!u.contains(it)) false
                else if (it == "/beacon" || it == "/pixel.png" || it == "/pixel.gif") {
                    pureAdHostHints.any { h -> u.contains(h) } ||
                    u.contains(Regex("(^|//|[.])(ads?|adserver|advertising|tracker|pixel)[./-]"))
                } else true
            }
        ) return true

        // 5) Layanan iklan umum di path / subdomain
        if (u.contains(Regex("(^|//)(ads?|adservice|pagead|adserver|advertising|popunder|popads)[./]"))) {
            return true
        }

        // Nothing matched, so the request is allowed.
        return false
    }

    private fun hasVideoAdMarker(u: String): Boolean =
        u.contains("googlevideo.com") && (
                u.contains("&oad=") || u.contains("ctier=a") ||
                        (u.contains("/initplayback") && u.contains("adformat"))
                )

    /**
     * Skrip kosmetik: sembunyikan slot iklan (div/iframe) yang sering lolos blocklist.
     */
    val cosmeticShieldScript: String = """
        (function(){
          if(window.__norletiaCosmetic) return; window.__norletiaCosmetic=true;
          var css=[
            'div[id*="google_ads"],ins.adsbygoogle,div[class*="ad-container"],div[data-ad],',
            'iframe[src*="doubleclick"],iframe[src*="googlesyndication"],iframe[src*="amazon-adsystem"],',
            'iframe[src*="taboola"],iframe[src*="outbrain"],iframe[src*="criteo"],iframe[id*="google_ads"],',
            'div[id^="ad-"],div[id^="ads-"],div[class*="advertisement"],div[class*="ad-banner"],',
            'div[class*="ad-slot"],div[class*="adslot"],div[class*="ad_slot"],div[class*="sponsored-"],',
            'aside[class*="ad-"],section[class*="ad-unit"],div[data-ad-unit],div[data-google-query-id],',
            '[id*="taboola"],[id*="outbrain"],[class*="taboola"],[class*="OUTBRAIN"],',
            '.adsbygoogle,.ad-banner,.adbanner,.ad_wrapper,.adWrapper,.advert,.advertisement,',
            '#ad-banner,#adsense,#sponsor,#sponsored,.sponsored-content,',
            'div[aria-label="Ads"],div[aria-label="Advertisement"]',
            '{display:none!important;height:0!important;min-height:0!important;max-height:0!important;',
            'overflow:hidden!important;visibility:hidden!important;pointer-events:none!important;}'
          ].join('');
          var s=document.getElementById('norletia-shield-css');
          if(!s){ s=document.createElement('style'); s.id='norletia-shield-css'; s.textContent=css; (document.head||document.documentElement).appendChild(s); }
          function sweep(){
            try{
              document.querySelectorAll('iframe[src*="doubleclick"],iframe[src*="googlesyndication"],iframe[src*="amazon-adsystem"],iframe[src*="taboola"],iframe[src*="outbrain"]').forEach(function(f){
                try{ f.remove(); }catch(e){ f.style.display='none'; }
              });
            }catch(e){}
          }
          sweep();
          var sweeps=0;
          var iv=setInterval(function(){ if(document.hidden) return; sweep(); if(++sweeps>80) clearInterval(iv); }, 1500);
        })();
    """.trimIndent()

    /** Blokir window.open / navigasi popup iklan. */
    val popupShieldScript: String = """
        (function(){
          if(window.__norletiaPopupShield) return; window.__norletiaPopupShield=true;
          var BAD=/doubleclick\.net|googlesyndication|googleadservices|adservice\.google|amazon-adsystem|adnxs\.com|taboola\.com|outbrain\.com|criteo\.|popads\.net|popcash\.net|exoclick|juicyads|propellerads|adsterra|mgid\.com|revcontent|2mdn\.net|moatads|pubmatic|rubiconproject|openx\.net|adsrvr\.org|serving-sys|clickbank|shareasale|awin1\.com|imasdk\.googleapis/i;
          var _open=window.open;
          window.open=function(u,n,f){
            try{
              var s=(u||'')+'';
              var ua=false;try{ua=!!(navigator.userActivation&&navigator.userActivation.isActive);}catch(e){}
              if(s && BAD.test(s) && !ua){ try{NorletiaBridge.popupBlocked();}catch(e){} return null; }
            }catch(e){}
            try{ return _open.apply(window, arguments); }catch(e){ return null; }
          };
          try{
            Object.defineProperty(window,'open',{configurable:false,writable:false,value:window.open});
          }catch(e){}
          // Block common forced location redirects to ad hosts (best-effort)
          try{
            var loc=window.location;
            var desc=Object.getOwnPropertyDescriptor(Location.prototype,'href')||Object.getOwnPropertyDescriptor(loc,'href');
            if(desc && desc.set){
              var _set=desc.set;
              Object.defineProperty(loc,'href',{
                configurable:true,
                get:desc.get?function(){return desc.get.call(loc);}:function(){return loc.toString();},
                set:function(v){
                  try{ var ua=false;try{ua=!!(navigator.userActivation&&navigator.userActivation.isActive);}catch(e){}
                    if(BAD.test(String(v||'')) && !ua){ try{NorletiaBridge.popupBlocked();}catch(e){} return; } }catch(e){}
                  return _set.call(loc,v);
                }
              });
            }
          }catch(e){}
        })();
    """.trimIndent()

    /** YouTube SPA: tidak otomatis skip/hapus slot iklan — hanya placeholder stabil. */
    val youtubeShieldScript: String = "void 0;"
}
