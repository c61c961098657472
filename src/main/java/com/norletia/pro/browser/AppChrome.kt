package com.norletia.pro.browser

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.ott.OttHub
import com.norletia.pro.ui.theme.AdaptiveLogo
import java.net.URI

/**
 * Single owner of browser bar visibility: pure decisions plus the small amount of per-tab and
 * scroll state they read.
 *
 * Scroll auto-hide: swipe down ⇒ bars hide, swipe up ⇒ bars show. The flip cooldown
 * ([SCROLL_FLIP_MS]) counts from the last FLIP, not from the last event.
 */
object AppChrome {

    /** Scroll-direction flips within this window of the last flip are ignored. */
    const val SCROLL_FLIP_MS = 350L

    /** After a jiggle, downward scrolls can't re-hide the bars for this long. */
    const val JIGGLE_HOLD_MS = 2500L

    /** Tap-revealed bars stay up this long on reels. */
    const val REEL_BARS_MS = 3_000L

    /** Revealed bars stay up this long outside reels. */
    const val AUTO_BARS_MS = 2_000L

    /** Share of the viewport a playing portrait video must cover to count as a reel. */
    const val REEL_COVER = 0.7f

    /**
     * Injected into the top frame: reports reel state, scroll direction, bar jiggles and a site's
     * own chatbot to NorletiaBridge.
     */
    const val PAGE_JS = "(function(){try{if(window.__avAcSet||window.top!==window)return;window.__avAcSet=1;var B=window.NorletiaBridge;if(!B)return;\nvar last=-1,t=0,offT=0,href='';\nfunction pat(u){try{var l=new URL(u);var h=l.hostname.replace(/^www\\.|^m\\./,'');if(h==='tiktok.com'||/\\.tiktok\\.com$/.test(h))return true;return /\\/(shorts|reels?)(\\/|$)/i.test(l.pathname+'/');}catch(e){return false;}}\nfunction geo(){var W=innerWidth,H=innerHeight;if(!(H>W))return false;var vs=document.getElementsByTagName('video');for(var i=0;i<vs.length;i++){var v=vs[i];if(v.paused||v.ended)continue;var r=v.getBoundingClientRect();var w=Math.max(0,Math.min(r.right,W)-Math.max(r.left,0)),h=Math.max(0,Math.min(r.bottom,H)-Math.max(r.top,0));if(w*h>=0.7*W*H)return true;}return false;}\nfunction rep(on){window.__avReel=on;if(on!==last){last=on;try{B.reelState(on,String(location.href).slice(0,2000));}catch(e){}}}\nfunction chk(){t=0;try{href=location.href;var on=pat(href)?1:(geo()?2:0);if(on){if(offT){clearTimeout(offT);offT=0;}rep(on);}else if(last>0&&!offT){offT=setTimeout(function(){offT=0;var o=pat(location.href)?1:(geo()?2:0);rep(o);},1500);}else if(last<0)rep(0);}catch(e){}}\nfunction soon(){if(!t)t=setTimeout(chk,200);}\n['playing','pause','ended','loadedmetadata'].forEach(function(n){document.addEventListener(n,soon,true);});\naddEventListener('resize',soon);addEventListener('popstate',soon);addEventListener('load',soon);\nsetInterval(function(){if(location.href!==href)soon();},700);\nvar lastY=new WeakMap(),acc=0,dir=0,quiet=0;addEventListener('resize',function(){quiet=Date.now()+450;});\naddEventListener('scroll',function(e){try{if(Date.now()<quiet)return;var el=(e.target===document||e.target===window)?(document.scrollingElement||document.documentElement):e.target;if(!el||el.nodeType!==1)return;\nvar y=el.scrollTop,p=lastY.get(el);lastY.set(el,y);if(p===undefined)return;var d=y-p;if(!d)return;if((d>0)!==(acc>0))acc=0;acc+=d;\nvar nd=(y<=8&&d<0)?-1:(acc>48?1:(acc<-24?-1:0));if(nd&&nd!==dir){dir=nd;try{B.appScroll(nd);}catch(x){}}}catch(x){}},{capture:true,passive:true});\n/*3.9.17 (t336u) hold (any length) + small up/down jiggle \u2192 full bars. Reversals counted in a rolling 1.4s window from the first move,\nso a press-and-hold first is fine; 2 reversals of >=4px each within a 4..150px band; a real scroll (>170px from start) cancels. Passive.*/\nvar jg=null;addEventListener('touchstart',function(e){try{if(!e.touches||e.touches.length!==1){jg=null;return;}var y=e.touches[0].clientY;jg={y0:y,ex:y,d:0,rv:[],min:y,max:y,done:0};}catch(x){}},{capture:true,passive:true});\naddEventListener('touchmove',function(e){try{if(!jg||jg.done||!e.touches||e.touches.length!==1)return;var y=e.touches[0].clientY,now=Date.now();\nif(Math.abs(y-jg.y0)>170){jg=null;return;}var dy=y-jg.ex;if(Math.abs(dy)<4){return;}var d=dy>0?1:-1;\nif(jg.d&&d!==jg.d){jg.rv.push(now);}jg.d=d;jg.ex=y;jg.min=Math.min(jg.min,y);jg.max=Math.max(jg.max,y);\nwhile(jg.rv.length&&now-jg.rv[0]>1400)jg.rv.shift();var sp=jg.max-jg.min;\nif(jg.rv.length>=2&&sp>=4&&sp<=150){jg.done=1;try{B.barJiggle();}catch(x){}}}catch(x){}},{capture:true,passive:true});\naddEventListener('touchend',function(){jg=null;},{capture:true,passive:true});addEventListener('touchcancel',function(){jg=null;},{capture:true,passive:true});\n/*3.9.14 (t319u C) site AI / chatbot present \u2192 hide Ask NorleTia. Checked a few times as widgets load late.*/\nvar AISEL='iframe[src*=\"intercom\"],#intercom-container,.intercom-launcher,iframe[src*=\"drift\"],#drift-widget,iframe[src*=\"zendesk\"],#launcher[title*=\"chat\" i],iframe[title*=\"chat\" i],iframe[src*=\"tawk.to\"],#tidio-chat,iframe[src*=\"crisp.chat\"],.crisp-client,#hubspot-messages-iframe-container,iframe[src*=\"livechat\"],#chat-widget-container,iframe[src*=\"freshchat\"],#fc_frame,[id*=\"chatbot\" i],[class*=\"chatbot\" i],[aria-label*=\"AI assistant\" i],[aria-label*=\"Ask AI\" i],[aria-label*=\"chat with\" i],[data-testid*=\"copilot\" i],iframe[src*=\"botpress\"],iframe[src*=\"voiceflow\"],ada-embed,#ada-button-frame,df-messenger,#kommunicate-widget-iframe,#gemini-assistant';\nvar AIHOST=/(^|\\.)(chatgpt\\.com|chat\\.openai\\.com|gemini\\.google\\.com|claude\\.ai|perplexity\\.ai|copilot\\.microsoft\\.com|poe\\.com|you\\.com|character\\.ai|meta\\.ai|deepseek\\.com|grok\\.com|huggingface\\.co|genspicy\\.ai)$/i;\nvar aiSent=0;function aiChk(){try{if(aiSent)return;var on=AIHOST.test(location.hostname)||!!document.querySelector(AISEL);if(on){aiSent=1;B.siteAi(1);}}catch(x){}}\n[800,2500,6000].forEach(function(ms){setTimeout(aiChk,ms);});\nsoon();}catch(e){}})();"

    /**
     * Reads the active theme-color meta, the manifest theme_color and the top-of-page background
     * and hands them to NorletiaBridge.appTheme.
     */
    const val THEME_JS = "(function(){try{var B=window.NorletiaBridge;if(!B||!B.appTheme)return 'no';\nfunction meta(){var ms=document.querySelectorAll('meta[name=\"theme-color\"]');for(var i=0;i<ms.length;i++){var m=ms[i].getAttribute('media');try{if(!m||matchMedia(m).matches)return (ms[i].content||'').trim();}catch(e){}}return '';}\nfunction top(){try{var el=document.elementFromPoint(innerWidth/2,2);while(el&&el.nodeType===1){var c=getComputedStyle(el).backgroundColor;if(c&&c!=='transparent'&&!/rgba\\([^)]*,\\s*0(\\.0+)?\\)$/.test(c))return c;el=el.parentElement;}var b=document.body&&getComputedStyle(document.body).backgroundColor;return b||'';}catch(e){return '';}}\nvar mc=meta(),tc=top(),l=document.querySelector('link[rel~=\"manifest\"]'),href=l&&l.href;\nif(mc||!href){B.appTheme(mc,'',tc,href?1:0);return 'ok';}\nvar done=0,fin=function(c){if(done)return;done=1;B.appTheme('',c||'',tc,1);};setTimeout(function(){fin('');},2500);\ntry{fetch(href,{credentials:'same-origin'}).then(function(r){return r.json();}).then(function(j){fin(String(j.theme_color||''));}).catch(function(){fin('');});}catch(e){fin('');}\nreturn 'ok';}catch(e){return 'err';}})()"

    /** tab id → the page declared a theme-color meta or has a manifest. */
    val themedByTab = mutableStateMapOf<String, Boolean>()
    /** tab id → page tint as ARGB. */
    val tintByTab = mutableStateMapOf<String, Int>()
    /** tab id → reel state reported by the page: 1 = reel URL, 2 = playing portrait video covering the viewport. */
    val reelByTab = mutableStateMapOf<String, Int>()

    /**
     * These are counters; no decision in this object reads them.
     */
    @Volatile var reelTaps = 0
    @Volatile var jiggles = 0
    @Volatile var autoReveals = 0
    @Volatile var scrollFlips = 0
    /** Downward scrolls can't re-hide the bars before this uptime. */
    @Volatile var jiggleHoldUntil = 0L
    /** While set, scroll events don't change bar visibility. */
    @Volatile var freezeScroll: Boolean = false

    @Volatile var autoFullOn: Boolean = true

    /** tab id → the page carries its own AI assistant / chatbot. */
    val siteAiByTab = mutableStateMapOf<String, Boolean>()

    /** Falls back to true when NextGen can't be read. */
    val appLikeOn: Boolean get() = runCatching { NextGen.appLike }.getOrDefault(true)

    /** Hosts of sites that behave like apps (matched with any subdomain). */
    val APP_SITES = listOf(
        "facebook.com", "fb.com", "messenger.com", "instagram.com",
        "youtube.com", "youtu.be",
        "x.com", "twitter.com", "tiktok.com",
        "reddit.com", "web.whatsapp.com", "whatsapp.com",
        "linkedin.com", "pinterest.com", "snapchat.com",
        "threads.net", "threads.com",
        "netflix.com", "spotify.com", "amazon.com", "amazon.in", "flipkart.com",
        "telegram.org", "discord.com", "quora.com",
        "tumblr.com", "twitch.tv",
        "primevideo.com", "hotstar.com", "jiocinema.com",
        "myntra.com", "meesho.com", "swiggy.com", "zomato.com",
        "uber.com", "olx.in", "paytm.com",
        "gmail.com", "mail.google.com", "maps.google.com", "news.google.com",
        "github.com", "medium.com", "vimeo.com",
        "dailymotion.com", "soundcloud.com",
        "sharechat.com", "moj.com",
        "bilibili.com"
    )

    fun hostOf(url: String?): String = runCatching {
        val u = url.orEmpty().trim()
        URI(u).host.orEmpty().lowercase().removePrefix("www.").removePrefix("m.")
    }.getOrDefault("")

    /** True for TikTok hosts and for http(s) paths with a /shorts, /reel or /reels segment. */
    fun isReelUrl(url: String?): Boolean {
        val u = url.orEmpty()
        // Non-http(s) URLs are never reels, whatever the page reports.
        if (!u.startsWith("http://", true) && !u.startsWith("https://", true)) return false
        val host = hostOf(u)
        if (host == "tiktok.com" || host.endsWith(".tiktok.com")) return true
        val path = runCatching { URI(u).rawPath.orEmpty() }.getOrDefault("")
        // The path gets a trailing slash so that a final segment still matches. Example: "/reels"
        // becomes "/reels/". An empty path becomes "/", which never matches.
        return REEL_PATH.containsMatchIn(if (path.isEmpty()) "/" else "$path${if (path.endsWith("/")) "" else "/"}")
    }

    private val REEL_PATH = Regex(
        """/(shorts|reels?)(/|$|\?)""", RegexOption.IGNORE_CASE
    )

    /**
     * Portrait viewport with a playing video (rect = left, top, right, bottom) whose visible part
     * covers at least [REEL_COVER] of it.
     */
    fun reelByGeometry(vw: Float, vh: Float, videos: List<FloatArray>, playing: List<Boolean>): Boolean {
        // Landscape, square and zero-width viewports are never reels.
        if (vw <= 0f || vh <= vw) return false
        val area = vw * vh
        return videos.indices.any { i ->
            val r = videos[i]
            // The video rect is clipped to the viewport before its area is measured. Example:
            // viewport 400×800 (area 320000) and video 0,100,400,700 give 400×600 = 240000. That
            // is at least 0.7×320000 = 224000, so it counts.
            val w = (minOf(r[2], vw) - maxOf(r[0], 0f)).coerceAtLeast(0f)
            val h = (minOf(r[3], vh) - maxOf(r[1], 0f)).coerceAtLeast(0f)
            // A video with no matching playing entry counts as not playing.
            playing.getOrElse(i) { false } && w * h >= REEL_COVER * area
        }
    }

    /** Known app host: an OTT platform, an [APP_SITES] entry or any amazon.* store. */
    fun hasApp(url: String?): Boolean {
        val host = hostOf(url)
        if (host.isEmpty()) return false
        if (OttHub.platformForHost(host) != null) return true
        // The match is exact or on a dot-suffix, so "notx.com" does not match "x.com".
        if (APP_SITES.any { host == it || host.endsWith(".$it") }) return true
        // Example: "amazon.de" and "amazon.co.uk" match; "amazon.co.uk.evil" does not, because its
        // suffix is longer than six characters.
        return Regex("""^amazon\.[a-z.]{2,6}$""").matches(host)
    }

    /** An app-like site = known app host OR a page that declared its own theme. */
    fun isAppSite(url: String?, themed: Boolean): Boolean {
        val u = url.orEmpty()
        if (!u.startsWith("http", true)) return false
        return hasApp(u) || themed
    }

    /** Compact eTLD+1: last two labels, or last three for co.uk-style hosts. */
    fun siteOf(url: String?): String {
        val h = hostOf(url)
        val parts = h.split(".").filter { it.isNotEmpty() }
        if (parts.size <= 2) return h
        // Keeps three labels when the second-to-last label is at most three characters and the
        // last is two. Example: "news.bbc.co.uk" gives "bbc.co.uk", and "a.b.example.com" gives
        // "example.com".
        val tail = if (parts[parts.size - 2].length <= 3 && parts.last().length == 2)
            parts.takeLast(3) else parts.takeLast(2)
        return tail.joinToString(".")
    }

    /** True when [a] and [b] belong to the same parent site ([siteOf]). */
    fun sameSite(a: String?, b: String?): Boolean {
        val site = siteOf(a)
        // An empty site never matches, so two unparseable URLs are not the same site.
        return site.isNotEmpty() && site == siteOf(b)
    }

    /** Precedence: <meta media=active theme-color> → manifest theme_color → top-of-page background. */
    fun pickTint(meta: String?, manifest: String?, top: String?): Color? =
        parseCss(meta) ?: parseCss(manifest) ?: parseCss(top)

    /** Parses a CSS color; null when empty, mostly transparent or unparseable. */
    fun parseCss(css: String?): Color? {
        val s = css?.trim()?.lowercase().orEmpty()
        if (s.isEmpty()) return null
        if (s == "white") return Color.White
        if (s == "black") return Color.Black
        if (s.startsWith("rgba")) {
            // The alpha is the fourth comma-separated value and defaults to 1 when it is missing
            // or not a number. Example: "rgba(0,0,0,0.3)" gives null.
            val alpha = s.substringAfter('(').substringBefore(')').split(',')
                .getOrNull(3)?.trim()?.toFloatOrNull() ?: 1f
            if (alpha < 0.5f) return null
        }
        if (Regex("""#[0-9a-f]{8}""").matches(s)) {
            // #rrggbbaa → android wants #aarrggbb
            return runCatching {
                // Example: "#11223380" becomes "#80112233". The regex must match the whole string,
                // so only exactly eight hex digits take this path.
                Color(android.graphics.Color.parseColor("#${s.substring(7, 9)}${s.substring(1, 7)}"))
            }.getOrNull()
        }
        return AdaptiveLogo.parseCss(s)
    }

    /** Dark icons on light tints, light icons on dark ones. */
    fun darkIcons(c: Color): Boolean = c.luminance() > 0.5f

    /** Readable foreground over a tint. */
    fun ink(c: Color): Color = if (darkIcons(c)) Color(0xFF1B1F2A) else Color.White

    data class Bars(val top: Boolean, val bottom: Boolean, val overlay: Boolean, val reel: Boolean)

    /** Which bars show, and whether they float over the page. */
    fun bars(
        onPage: Boolean, fullScreen: Boolean, inPip: Boolean, imeOpen: Boolean,
        reel: Boolean, reelShown: Boolean, appLike: Boolean,
        scrolledAway: Boolean, autoHide: Boolean = false, holding: Boolean = false
    ): Bars = when {
        /**
         * Order matters. PiP hides everything, and off-page the reel and app-like flags are
         * ignored.
         */
        inPip -> Bars(false, false, false, false)
        !onPage -> Bars(!fullScreen, !imeOpen, false, false)
        /**
         * Outside reels an open keyboard hides only the bottom bar.
         */
        imeOpen && !reel -> Bars(!fullScreen, false, false, false)
        /**
         * On reels the bars float and show only while revealed or held. A fullscreen reel never
         * shows the top bar.
         */
        reel -> {
            val manual = reelShown || holding
            Bars(manual && !fullScreen, manual && !imeOpen, true, true)
        }
        /**
         * Unlike reels, a revealed or held bar here shows the top bar even in fullscreen.
         */
        autoHide && fullScreen -> {
            val manual = reelShown || holding
            Bars(manual, manual && !imeOpen, true, false)
        }
        else -> if (appLike && scrolledAway) Bars(false, false, false, false)
        else Bars(!fullScreen, !imeOpen, false, false)
    }

    /** Page insets (top, bottom); nothing in PiP. */
    fun pagePadding(
        inPip: Boolean, fullScreen: Boolean, bottomInColumn: Boolean,
        statusTop: Int, navBottom: Int
    ): Pair<Int, Int> =
        if (inPip) 0 to 0
        else (if (fullScreen) 0 else statusTop) to (if (bottomInColumn) 0 else navBottom)

    /**
     * Same timer as reelTap; only the counter differs.
     */
    fun reveal(now: Long = SystemClock.uptimeMillis()) {
        reelShownAt = now
        autoReveals++
    }

    /** Reel by URL, by the page's URL report, or by geometry when app-like is on. */
    fun reelFor(tabId: String?, url: String?): Boolean {
        // Without a tab id nothing is a reel, not even a reel URL.
        if (tabId == null) return false
        if (isReelUrl(url)) return true
        val state = reelByTab[tabId] ?: 0
        // A URL report (1) always counts. A geometry report (2) counts only while app-like mode is
        // on.
        return state == 1 || (state == 2 && appLikeOn)
    }

    fun appSiteFor(tabId: String?, url: String?): Boolean =
        appLikeOn && tabId != null && isAppSite(url, themedByTab[tabId] == true)

    fun tintFor(tabId: String?): Color? {
        if (tabId != null) {
            // A tab with no reported tint, or a null tab, gives null.
            val argb = tintByTab[tabId]
            if (argb != null) return Color(argb)
        }
        return null
    }

    fun reelTap(now: Long = SystemClock.uptimeMillis()) {
        reelShownAt = now
        reelTaps++
    }

    fun reelHide() {
        // Zero makes reelBarsVisible false immediately.
        reelShownAt = 0L
    }

    /** Shows the bars and keeps downward scrolls from hiding them for [JIGGLE_HOLD_MS]. */
    fun jiggle(now: Long = SystemClock.uptimeMillis()) {
        scrollHidden = false
        // Setting lastFlipAt here starts a flip cooldown, so a scroll within SCROLL_FLIP_MS leaves
        // the bars as they are. JIGGLE_HOLD_MS then keeps downward scrolls out for longer.
        lastFlipAt = now
        reelShownAt = now
        autoReveals++
        jiggles++
        jiggleHoldUntil = now + JIGGLE_HOLD_MS
    }

    fun siteAi(tabId: String?): Boolean = tabId != null && siteAiByTab[tabId] == true

    /** Applies a scroll direction (+1 down / -1 up) to [scrollHidden]. */
    fun onScroll(dir: Int, now: Long = SystemClock.uptimeMillis()) {
        if (freezeScroll) return
        // The jiggle hold blocks only downward scrolls; an upward scroll is still applied.
        if (dir > 0 && now < jiggleHoldUntil) return
        val next = scrollStep(scrollHidden, dir, now, lastFlipAt)
        if (next != scrollHidden) {
            // lastFlipAt moves only when the hidden state actually changes, so repeated scrolls in
            // one direction never extend the cooldown.
            scrollHidden = next
            lastFlipAt = now
            scrollFlips++
        }
    }

    /** Clears per-page reports; a different site also drops tint, theme and bar state. */
    fun onPageStarted(tabId: String, url: String) {
        val site = siteOf(url)
        val previous = siteByTab[tabId]
        siteByTab[tabId] = site
        // Reel and chatbot reports are dropped on every page start, since the new page reports
        // them again.
        reelByTab.remove(tabId)
        siteAiByTab.remove(tabId)
        // The first page in a tab has no previous site, so it also resets. scrollHidden and
        // reelShownAt are shared by all tabs, so a site change in any tab resets them.
        if (previous != site) {
            tintByTab.remove(tabId)
            themedByTab.remove(tabId)
            scrollHidden = false
            reelShownAt = 0L
            // The menu reveal survives only when the new page is on the revealed site.
            if (overlaysRevealedSite != site) overlaysRevealedSite = ""
        }
    }

    fun reportTheme(tabId: String, meta: String?, manifest: String?, top: String?, hasManifest: Boolean) {
        // A manifest marks the page as themed even when its theme_color turns out empty.
        themedByTab[tabId] = !meta.isNullOrBlank() || hasManifest
        val tint = pickTint(meta, manifest, top)
        // With no usable color, the old tint is removed rather than kept.
        if (tint != null) tintByTab[tabId] = argb(tint) else tintByTab.remove(tabId)
    }

    private fun argb(c: Color): Int {
        val a = (c.alpha * 255f).toInt()
        val r = (c.red * 255f).toInt()
        val g = (c.green * 255f).toInt()
        val b = (c.blue * 255f).toInt()
        // Channels are truncated, not rounded, and packed as AARRGGBB. With alpha 1 the result is
        // a negative Int, which Color(Int) reads back unchanged. Example: red 0.2 gives 51 (0x33).
        return b or ((a shl 24) or (r shl 16) or (g shl 8))
    }

    fun menuOpened(url: String?) {
        overlaysRevealedSite = siteOf(url)
    }

    /** Overlays show off app sites, or on the app site whose menu was opened. */
    fun overlaysAllowed(appSite: Boolean, url: String?): Boolean =
        !appSite || (overlaysRevealedSite.isNotEmpty() && overlaysRevealedSite == siteOf(url))

    fun stats(): String =
        "reelTaps=$reelTaps scrollFlips=$scrollFlips scrollHidden=$scrollHidden reelShown=${reelShownAt > 0L}"

    /**
     * Never in PiP.
     */
    fun exitFullForTyping(typing: Boolean, autoOn: Boolean, fullScreen: Boolean, inPip: Boolean): Boolean =
        typing && autoOn && fullScreen && !inPip

    fun holding(imeOpen: Boolean, menu: Boolean, tabs: Boolean, floatingSearch: Boolean, touchingBars: Boolean): Boolean =
        imeOpen || menu || tabs || floatingSearch || touchingBars

    /**
     * Zero means not revealed. Example: shownAt 10000 is visible through now 12999 and hidden at
     * 13000. A negative difference counts as hidden.
     */
    fun reelBarsVisible(shownAt: Long, now: Long): Boolean =
        shownAt > 0L && now - shownAt in 0 until REEL_BARS_MS

    fun revealMs(reel: Boolean): Long = if (reel) REEL_BARS_MS else AUTO_BARS_MS

    /**
     * Hidden state after a scroll direction (+1 down / -1 up): down hides, up reveals; unchanged
     * within [SCROLL_FLIP_MS] of the last flip.
     */
    fun scrollStep(hidden: Boolean, dir: Int, now: Long, lastFlip: Long): Boolean {
        // The cooldown is measured from the last flip. A negative difference, from a lastFlip
        // later than now, counts as outside it. Example: lastFlip 1000, now 1200 gives 200, so the
        // direction is ignored; at now 1350 the difference is 350 and the flip applies.
        val inCooldown = now - lastFlip in 0 until SCROLL_FLIP_MS
        return when {
            !inCooldown && dir > 0 -> true
            !inCooldown && dir < 0 -> false
            else -> hidden
        }
    }

    /** Goes fullscreen once a page has been open [AUTO_FULL_MS] and nothing holds the bars. */
    fun shouldAutoFull(on: Boolean, onPage: Boolean, fullScreen: Boolean,
                       openedAt: Long, now: Long, holding: Boolean, viewerOpen: Boolean,
                       inPip: Boolean): Boolean {
        // openedAt 0 means no page open time, so auto fullscreen never fires.
        return on && onPage && !fullScreen && openedAt > 0L && now - openedAt >= AUTO_FULL_MS &&
            !holding && !viewerOpen && !inPip
    }
    const val AUTO_FULL_MS = 2_000L

    /** The keyboard still counts as open for this long after it closes. */
    const val IME_CLOSE_HOLD_MS = 350L

    /**
     * Example: a keyboard closed for 200 ms still counts as open; at 350 ms it counts as closed.
     */
    fun stableIme(rawOpen: Boolean, closedForMs: Long): Boolean = rawOpen || closedForMs < IME_CLOSE_HOLD_MS

    fun tapReveals(on: Boolean, fullScreen: Boolean, viewerOwnsTap: Boolean): Boolean =
        on && fullScreen && !viewerOwnsTap

    /** Bars hidden by scrolling. */
    var scrollHidden by mutableStateOf(false)

    /**
     * With the default 0, any uptime of SCROLL_FLIP_MS or more falls outside the cooldown, so the
     * first flip applies.
     */
    private var lastFlipAt = 0L

    /** Site whose menu was opened; overlays may show on it. */
    var overlaysRevealedSite by mutableStateOf("")

    /** tab id → site of the last page started in it. */
    private val siteByTab = HashMap<String, String>()

    /** Uptime the bars were last revealed; 0 = not revealed. */
    var reelShownAt by mutableLongStateOf(0L)

}
