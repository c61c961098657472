/*
 * Connects a browser tab's media to the local MusicEngine and keeps the two in step. start injects
 * a page-side controller, then after a short delay polls the page once and choose picks one of
 * three paths: a resolved YouTube audio stream (STREAM), an in-page Web Audio effects chain
 * (WEBAUDIO), or the phone's global output (GLOBAL), which is also the fallback when the other
 * paths fail. A ticker on the main Handler then polls the page every TICK_MS, and step feeds each
 * sample to WebSync.decide to seek, speed up or pause the engine against the muted page video. All
 * state lives in this singleton's fields. The gen counter goes up on every start and stop, and
 * every async callback checks it, so replies from an earlier link are dropped.
 */
package com.norletia.pro.music

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.norletia.pro.PlayPolicy
import com.norletia.pro.media.AudioFocusHub
import com.norletia.pro.media.BackgroundMedia
import java.net.URI
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Pro Mode: links a web page's video to the local engine. YouTube pages get their audio
 * resolved into a direct stream that plays locally while the muted page video acts as the
 * clock; other pages use a direct media stream, an in-page Web Audio chain, or the phone's
 * global output.
 *
 * Pro is a SESSION: while it is on, any tab that starts playing a video links automatically
 * (see onPagePlaying), and sites ticked "Always" link even without a session.
 */
object WebMusicPro {

    // page-side controller injected into the tab; polled and commanded via window.__avMpro
    const val JS = "(function(){if(window.__avMpro)return;var on=0,glob=0,prevMuted=null,el=null,hold=0;\nfunction vids(){return Array.prototype.slice.call(document.querySelectorAll('video'));}\nfunction main(){var b=null,bs=-1;vids().forEach(function(v){var r=v.getBoundingClientRect();var s=(r.width*r.height)+(v.paused?0:1e7)+(v.readyState>0?1e6:0);if(s>bs){bs=s;b=v;}});return b;}\nfunction vid(){var m=/[?&]v=([A-Za-z0-9_-]{11})/.exec(location.href)||/\\/(?:shorts|live|embed)\\/([A-Za-z0-9_-]{11})/.exec(location.pathname);return m?m[1]:'';}\nfunction qt(sel){try{var e=document.querySelector(sel);return e?String(e.textContent||'').trim():'';}catch(x){return '';}}\nfunction meta(){var ms=navigator.mediaSession&&navigator.mediaSession.metadata;var art='';try{if(ms&&ms.artwork&&ms.artwork.length)art=ms.artwork[ms.artwork.length-1].src;}catch(e){}\nvar id=vid();\nif(id){if(!art||art.indexOf(id)<0)art='https://i.ytimg.com/vi/'+id+'/hqdefault.jpg';}\nelse if(!art){var o=document.querySelector('meta[property=\"og:image\"]');if(o)art=o.getAttribute('content')||'';}\nvar title=(ms&&ms.title)||'',artist=(ms&&ms.artist)||'';\nif(id){if(!title)title=qt('.slim-video-information-title')||qt('ytm-slim-video-metadata-section-renderer h2')||qt('h1.ytd-watch-metadata')||qt('#title h1')||String(document.title||'').replace(/ - YouTube( Music)?$/,'');\n if(!artist)artist=qt('ytm-slim-owner-renderer .slim-owner-channel-name')||qt('.slim-owner-channel-name')||qt('ytd-video-owner-renderer #channel-name a')||qt('#owner #channel-name a')||qt('[itemprop=\"author\"] [itemprop=\"name\"]');}\nreturn {title:String(title||document.title||'').slice(0,200),artist:String(artist||'').slice(0,120),art:String(art||'')};}\nfunction mute(v){if(on&&!glob&&v&&v.tagName==='VIDEO'&&!v.muted){try{v.muted=true;}catch(e){}}}\n['volumechange','play','playing','loadeddata','loadstart'].forEach(function(t){document.addEventListener(t,function(e){mute(e.target);},true);});\nfunction pl(){return document.getElementById('movie_player')||document.querySelector('.html5-video-player');}\nvar nxC=null,nxAt=0;\nfunction cands(){var t=Date.now();if(nxC&&t-nxAt<2000)return nxC;var out=[],seen={},cur=vid();\n['ytm-playlist-panel-video-renderer[selected]~ytm-playlist-panel-video-renderer a','ytd-playlist-panel-video-renderer[selected]~ytd-playlist-panel-video-renderer a#wc-endpoint','ytm-compact-autoplay-renderer a','.ytp-autonav-endscreen-link-container a','ytm-video-with-context-renderer a','ytm-compact-video-renderer a','ytd-compact-video-renderer a','a[href*=\"/watch?v=\"]'].forEach(function(s){try{var as=document.querySelectorAll(s);for(var i=0;i<as.length&&out.length<8;i++){var m=/[?&]v=([A-Za-z0-9_-]{11})/.exec(as[i].getAttribute('href')||'');if(m&&m[1]!==cur&&!seen[m[1]]){seen[m[1]]=1;out.push(m[1]);}}}catch(e){}});nxC=out;nxAt=t;return out;}\nfunction nav(d){try{var p=pl();if(d>0){var c=cands()[0];if(c){location.assign('/watch?v='+c);return 'ok:'+c;}if(p&&p.nextVideo){p.nextVideo();return 'ok';}var b=document.querySelector('.ytp-next-button,.player-controls-next-button,button[aria-label*=\"Next\"]');if(b){b.click();return 'ok';}\nvar n=document.querySelector('ytm-playlist-panel-video-renderer[selected]+ytm-playlist-panel-video-renderer a,ytd-playlist-panel-video-renderer[selected]+ytd-playlist-panel-video-renderer a#wc-endpoint,ytm-compact-autoplay-renderer a,ytm-video-with-context-renderer a');if(n){n.click();return 'ok';}return 'none';}\nif(p&&p.previousVideo){p.previousVideo();return 'ok';}var q=document.querySelector('.ytp-prev-button,.player-controls-prev-button,button[aria-label*=\"Previous\"]');if(q){q.click();return 'ok';}history.back();return 'ok';}catch(e){return 'err:'+e;}}\n/*3.8.7(#3): a finished song moves on even when the page's own autoplay is off (muted page video = master clock)*/\ndocument.addEventListener('ended',function(e){if(on&&e.target&&e.target.tagName==='VIDEO'){setTimeout(function(){var v=main();if(v&&v.ended)nav(1);},1500);}},true);\nwindow.__avMpro=function(c,a){try{\nif(c==='poll'){var v=main();if(!v)return JSON.stringify({none:1,id:vid()});el=v;mute(v);var m=meta();\nreturn JSON.stringify({t:Math.round((v.currentTime||0)*1000),p:!v.paused&&!v.ended,r:v.playbackRate||1,w:v.readyState<3&&!v.paused,d:isFinite(v.duration)?Math.round(v.duration*1000):0,id:vid(),src:String(v.currentSrc||v.src||''),title:m.title,artist:m.artist,art:m.art,held:hold,nx:cands()});}\nvar v=el||main();if(!v)return '';\nif(c==='on'){if(!on)prevMuted=window.__avMproAuto?false:v.muted;on=1;glob=a==='global'?1:0;window.__avMproOn=1;if(glob){if(v.muted&&prevMuted===false)v.muted=false;}else v.muted=true;return 'ok';}\nif(c==='off'){on=0;glob=0;window.__avMproOn=0;window.__avMproAuto=0;window.__avMproHold=0;var was=hold;hold=0;try{v.muted=prevMuted===true;}catch(e){}if(was&&v.paused){var r=v.play();if(r&&r.catch)r.catch(function(){});}return 'ok';}\nif(c==='play'){hold=0;window.__avMproHold=0;var p=v.play();if(p&&p.catch)p.catch(function(){});return 'ok';}\nif(c==='pause'){hold=0;window.__avMproHold=0;v.pause();return 'ok';}\nif(c==='hold'){if(!v.paused){hold=1;window.__avMproHold=1;v.pause();}return 'ok';}\nif(c==='release'){if(hold){hold=0;var q=v.play();if(q&&q.catch)q.catch(function(){});setTimeout(function(){window.__avMproHold=0;},400);}return 'ok';}\nif(c==='seek'){v.currentTime=Math.max(0,(+a)/1000);return 'ok';}\nif(c==='rate'){v.playbackRate=+a;return 'ok';}\nif(c==='next'){return nav(1);}\nif(c==='prev'){if(v.currentTime>3){v.currentTime=0;return 'ok';}return nav(-1);}\n}catch(e){return 'err:'+e;}return '';};})();"

    // turns the controller off, or unmutes media an auto-mute left behind
    const val UNMUTE_OFF_JS = "window.__avMpro?window.__avMpro('off'):(window.__avMproAuto&&(function(){window.__avMproAuto=0;document.querySelectorAll('video,audio').forEach(function(m){try{m.muted=false;}catch(e){}});})())"

    /**
     * SharedPreferences file that holds the per-site Always set under KEY_SITES.
     */
    const val PREFS = "norletia_music_web"
    // sites (keyed by host) where Pro starts itself when a tab plays
    private const val KEY_SITES = "always_sites"
    /**
     * Poll period of the ticker while it samples the page itself; each tick reschedules itself
     * with this delay.
     */
    const val TICK_MS = 200L
    /**
     * Slower tick used when overlayClock supplies the clock, because no page round trip is needed
     * then.
     */
    const val OVERLAY_TICK_MS = 500L

    /**
     * STREAM: the engine plays a resolved stream while the page video stays muted as the clock.
     * WEBAUDIO: the page keeps playing through its own injected effects chain. GLOBAL: the page
     * plays audibly and the engine only links metadata and controls, with effects on the global
     * output.
     */
    enum class Mode { STREAM, GLOBAL, WEBAUDIO }

    /**
     * Snapshot published through ui. start and stop replace it whole; every other change uses
     * copy, so fields not named keep their value. Ui() with all defaults means no link is active.
     */
    data class Ui(
        val active: Boolean = false,
        val tabId: String = "",
        val host: String = "",
        val mode: Mode? = null,
        // true while the YouTube stream is resolving
        val resolving: Boolean = false,
        // why playback runs on the slower path, shown to the user
        val note: String = "",
        // Always flag for the current site
        val always: Boolean = false,
        // signed residual (audio vs page video) in ms while linked
        val driftMs: Long = 0L,
        // title of the song actually linked for playback
        val title: String = "",
    )

    /**
     * Internal so same-module code and tests can set it; everything else reads the read-only ui.
     */
    internal val _ui = MutableStateFlow(Ui())
    /**
     * Read-only view that the UI collects; active and tabId together decide isOn, isMaster and
     * whether a start is a no-op.
     */
    val ui: StateFlow<Ui> = _ui

    /**
     * Host-provided evaluator: (tab id, script, reply callback) and it returns whether the script
     * was dispatched. While it is null, js() replies null at once, and poll treats the missing
     * evaluator as no reply.
     */
    @Volatile var evalJs: ((String, String, (String?) -> Unit) -> Boolean)? = null
    /**
     * Host-provided lookup of the foreground tab. Only the first two parts are read here: the tab
     * id and its page URL.
     */
    @Volatile var activeTab: (() -> Triple<String, String, String>?)? = null
    /**
     * Optional clock source. While it returns a sample in STREAM mode, the ticker uses it instead
     * of polling the page.
     */
    @Volatile var overlayClock: (() -> WebSync.Web?)? = null

    /**
     * Handler on the main looper. The ticker, the delayed first poll and the results of background
     * resolves are all posted here, so they run one after another.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Application context stored by start; choose, linkStream, step and the resolve callback
     * return early while it is null.
     */
    private var app: Context? = null

    /**
     * Written only inside the main.post in setBackground, so the change is ordered with the ticker
     * and resolve callbacks.
     */
    @Volatile private var isBackground = false
    /**
     * Read-only view of the background flag, for callers outside this object.
     */
    val background: Boolean get() = isBackground

    /**
     * Id of the linked tab that every js() call targets. stop leaves it set, but linkedTab reports
     * "" once ui is inactive.
     */
    @Volatile internal var tab = ""
    /**
     * Null from start until a path is chosen, and again after stop. The mode-specific branches of
     * step, skip and ensureScript switch on it.
     */
    @Volatile internal var mode: Mode? = null
    /**
     * Link generation. It goes up on start, stop and testReset. Callbacks capture it first and do
     * nothing if it has changed, so a late reply cannot act on a newer link.
     */
    internal var gen = 0
    /**
     * Latest page clock sample: position, playing flag, rate, waiting flag, duration and id. jump
     * sets it to null so that linkStream does not seek the new song to the old video's position.
     */
    internal var web: WebSync.Web? = null
    /**
     * Uptime the web sample is taken to represent. step passes now - webAt to WebSync.webNow so
     * the position is carried forward to the current moment.
     */
    internal var webAt = 0L
    /**
     * Uptime of the last page reply (or overlay sample, or return to the foreground). step stops
     * the link once no reply has come for more than 6000 ms.
     */
    internal var lastReplyAt = 0L
    /**
     * Uptime of the most recent controller injection; reset to 0 by start.
     */
    internal var injectedAt = 0L
    /**
     * Debounce stamp for rearm: a second request within 500 ms of the last accepted one is
     * dropped.
     */
    @Volatile private var rearmAt = 0L
    /**
     * Video id whose audio is linked. resolveYt sets it before the stream resolves, and step
     * compares it with each polled id to notice that the page moved on.
     */
    internal var lastId = ""
    /**
     * Stream URL last handed to the engine; start clears it.
     */
    private var lastSrc = ""
    /**
     * Non-empty while a resolve for that id is in flight. It stops probe and step from starting a
     * second resolve of the same id, and it makes step skip syncing until the resolve is done. The
     * resolve callback only accepts a result whose id still matches it.
     */
    internal var resolvingId = ""

    // page metadata (title, channel, art) and the song Pro resolved for playback, which can
    // override the page's title/author when its id matches
    internal var meta = Triple("", "", "")
    /**
     * Id whose YouTube title and author are in pickTitle and pickAuthor. It is set only when a
     * resolve succeeds, and it is cleared when a different id starts resolving and by stop.
     */
    private var pickId = ""
    /**
     * Resolved title for pickId. shownMeta prefers it over the page title only when the shown id
     * equals pickId.
     */
    private var pickTitle = ""
    /**
     * Resolved author for pickId, used the same way as pickTitle.
     */
    private var pickAuthor = ""
    // the video the page is actually on, updated every poll
    internal var pageId = ""

    /**
     * Whether the page was last told to hold (paused by Pro and not by the user). hold() skips
     * sending a command when the state is unchanged, and reinjectAfterLoad sends the hold again to
     * a fresh script.
     */
    private var holding = false
    /**
     * Uptime when holding began, 0 when not holding. step gives up and goes GLOBAL once a hold
     * lasts more than 10000 ms.
     */
    private var holdSince = 0L

    // a Next tap forces playing, even if the clock reads paused
    private var skipPlay = false

    // what the shown metadata was last published for
    private var lastShown = Triple("", "", "")
    /**
     * Page id that the metadata was last published for. When it changes outside STREAM, step shows
     * a placeholder for the new video.
     */
    private var lastShownId = ""

    // last FX params sent to the page, so unchanged ones are not resent
    internal var fxSent = ""
    /**
     * Throttles the __avFx poll in WEBAUDIO mode to at most one every 500 ms, although step runs
     * every tick.
     */
    private var fxPolledAt = 0L
    /**
     * Spectrum levels from the last effects poll; the page script sends 32 analyser bins. It
     * becomes empty when the reply has no viz array.
     */
    @Volatile var fxViz: List<Int> = emptyList(); internal set
    /**
     * True when the last effects poll reported that the page's lookahead limiter worklet loaded
     * (wl == 1).
     */
    @Volatile var fxWorklet = false; internal set
    // title the auto EQ was last chosen for
    private var autoFor = ""

    fun siteKey(url: String?): String = try {
        (URI(url ?: "").host ?: "")
            .lowercase().removePrefix("www.").removePrefix("m.")
    } catch (_: Throwable) { "" }

    /**
     * The stored Always hosts, or an empty set when none is stored. setAlways edits a copy of this
     * set and never the returned instance.
     */
    fun alwaysSites(ctx: Context): Set<String> =
        ctx.applicationContext.getSharedPreferences(PREFS, 0)
            .getStringSet(KEY_SITES, emptySet()) ?: emptySet()

    fun isAlways(ctx: Context, url: String?): Boolean {
        val key = siteKey(url)
        // A blank key never counts as Always, even if a blank entry were ever stored.
        return key.isNotBlank() && key in alwaysSites(ctx)
    }

    /** Persist "Always link this site" so future visits auto-link without the tap. */
    fun setAlways(ctx: Context, url: String?, on: Boolean) {
        // Keyed by host, so the flag applies to every page of the site.
        val key = siteKey(url)
        // A URL with no usable host stores nothing.
        if (key.isBlank()) return
        // A mutable copy: adding a host that is already there or removing one that is absent
        // leaves the set unchanged.
        val cur = alwaysSites(ctx).toMutableSet()
        if (on) cur.add(key) else cur.remove(key)
        // apply() writes asynchronously; a later alwaysSites call in the same process already sees
        // the new set.
        ctx.applicationContext.getSharedPreferences(PREFS, 0)
            .edit().putStringSet(KEY_SITES, cur).apply()
        // Reflects the flag in the UI only while a link is active; when nothing is linked, only
        // the stored set changes.
        if (_ui.value.active) _ui.value = _ui.value.copy(always = on)
    }

    // a session — true from startSession()/enterPro() until sessionOff(); while on, a tab
    // that starts playback later still links to Pro.
    private val _session = MutableStateFlow(false)
    /**
     * Read-only view of the session flag. onPagePlaying reads the backing value to decide whether
     * any playing tab should link.
     */
    val session: StateFlow<Boolean> = _session

    /** Open Pro for the active tab and make it a session. Returns false when the active page
     *  may not play in the background or there is no active tab. */
    fun startSession(ctx: Context): Boolean {
        // The page policy is checked before the session flag is set, so a refused page leaves the
        // session as it was.
        if (PlayPolicy.noBackgroundMedia(activeTab?.invoke()?.second)) return false
        // The flag is set before linking, so it stays on even when startForActiveTab then finds no
        // tab; a tab that plays later then links through onPagePlaying.
        _session.value = true
        // Returns false when there is no active tab or its page may not play in the background.
        return startForActiveTab(ctx)
    }

    /** Enter Pro from the UI: start (or re-enter) the session and open the Pro viewer.
     *  Returns true when Pro is engaged. */
    fun enterPro(ctx: Context): Boolean {
        // Looked up once and used both for the policy check and for the already-linked test.
        val tab = activeTab?.invoke()
        // Same background-media policy as startSession, checked again so that entering never opens
        // the viewer for a refused page.
        if (PlayPolicy.noBackgroundMedia(tab?.second)) return false
        // Re-entering a tab that is already linked only sets the session. Calling start again
        // would be a no-op at best, and for a settled GLOBAL link it would restart the link.
        val entered = if (tab != null && _ui.value.active && _ui.value.tabId == tab.first) {
            _session.value = true; true   // already linked to this tab — just (re)enter the session
        } else startSession(ctx)
        // The viewer opens only when Pro actually engaged.
        if (entered) {
            // A failure to open the viewer reports false. The session and any link made just
            // before stay as they are.
            try { MusicActivity.start(ctx, pro = true) } catch (_: Throwable) { return false }
        }
        // True when the tab was already linked or startSession succeeded.
        return entered
    }

    /** Chip tap: "off" when the user tapped Pro off, else "open". */
    fun chipAction(tappedOff: Boolean): String =
        if (tappedOff) "off" else "open"

    /** Cancel the session so future tabs no longer link. */
    fun sessionOff() { _session.value = false }

    /**
     * With a session, it links any playing tab other than the one already linked: for example,
     * active on tab "a" and tab "b" plays gives true. Without a session, it links only Always
     * sites and only when nothing is linked. The session branch ignores always entirely.
     */
    fun shouldAutoStart(session: Boolean, always: Boolean, active: Boolean, activeTab: String, tabId: String): Boolean =
        if (session) !active || activeTab != tabId else always && !active

    /** A tab started playing: link it when a session is on, or when its site is ticked "Always". */
    fun onPagePlaying(ctx: Context, tabId: String, pageUrl: String?, isVideo: Boolean) {
        // Only video playback with a known page URL can link; audio-only or blank pages are
        // ignored.
        if (!isVideo || pageUrl.isNullOrBlank()) return
        // A session takes precedence, and the Always check below is not consulted.
        if (_session.value) {
            // always is passed as false because the session branch of shouldAutoStart does not
            // read it.
            if (shouldAutoStart(true, false, _ui.value.active, _ui.value.tabId, tabId)) {
                // Posted to the main thread, so the link is made in order with the ticker and
                // other posted work.
                main.post {
                    // Checked again inside the post, because the session may have ended or this
                    // tab may have been linked between the event and the post running.
                    if (_session.value && (!_ui.value.active || _ui.value.tabId != tabId)) start(ctx, tabId, pageUrl)
                }
            }
            // With a session on, nothing below runs, even if the tab is already linked.
            return
        }
        // Without a session, an existing link is never replaced by another tab's playback.
        if (_ui.value.active) return
        // Only sites ticked Always start a link on their own.
        if (isAlways(ctx, pageUrl)) {
            // Rechecked after posting, so two quick play events link only once.
            main.post { if (!_ui.value.active) start(ctx, tabId, pageUrl) }
        }
    }

    /**
     * True only for the tab that is linked right now, in any mode.
     */
    fun isOn(tabId: String) = _ui.value.active && _ui.value.tabId == tabId

    /** Should this page play muted because Pro streams its audio right now? */
    fun mutesPage(tabId: String): Boolean =
        tabId.isNotEmpty() && _ui.value.active && mode == Mode.STREAM && tab == tabId

    /** Make sure the controller script is still on a muted page; debounced. */
    fun rearm(tabId: String) {
        // Posted, so the mode and tab checks read state on the main thread.
        main.post {
            // Only pages that Pro keeps muted (STREAM on this tab) need the controller restored.
            if (!mutesPage(tabId)) return@post
            // Uses uptime, so the 500 ms debounce is not affected by wall-clock changes.
            val now = SystemClock.uptimeMillis()
            // Example: requests at 1000 and 1300 ms give a single check, and one at 1600 ms gives
            // another.
            if (now - rearmAt < 500) return@post
            // The stamp is taken before the async check, so requests that arrive while it is
            // running are debounced too.
            rearmAt = now
            // ensureScript returns at once outside STREAM, which mutesPage has already ensured
            // here.
            ensureScript()
        }
    }

    /**
     * Re-injects the controller when the page lost it, for example after a reload or navigation,
     * while STREAM is linked.
     */
    internal fun ensureScript() {
        // In other modes, a missing controller is left alone.
        if (mode != Mode.STREAM) return
        // The generation is captured so that a reply from a link that has since been stopped is
        // ignored.
        val g = gen
        // The probe answers 1 or 0. A failed evaluation answers null, which also triggers a
        // reinject.
        js(tab, "window.__avMpro?1:0") { r ->
            if (g != gen) return@js
            // The reply may arrive JSON-quoted, so surrounding quotes are trimmed before the
            // comparison.
            val alive = r?.trim()?.trim('"') == "1"
            // Anything other than "1", including null, is taken to mean the controller is gone.
            if (!alive) reinjectAfterLoad()
        }
    }

    /**
     * A fresh controller starts with on=0 and hold=0, so the current mode's commands must be sent
     * again after injecting.
     */
    internal fun reinjectAfterLoad() {
        // The page script returns early when window.__avMpro already exists, so injecting twice
        // does not add a second set of listeners.
        inject()
        // WEBAUDIO and null modes only need the script present, without a command.
        when (mode) {
            // STREAM: mute the page video again and restore the hold Pro had placed.
            Mode.STREAM -> {
                // 'on' without 'global' mutes the page video, so that only the engine is heard.
                js(tab, "window.__avMpro&&window.__avMpro('on')")
                // Without this, a page reloaded during a resolve would start playing before the
                // stream is ready.
                if (holding) js(tab, "window.__avMpro&&window.__avMpro('hold')")
            }
            // GLOBAL: 'on','global' keeps the page audible and only marks the controller as
            // active.
            Mode.GLOBAL -> js(tab, "window.__avMpro&&window.__avMpro('on','global')")
            else -> {}
        }
    }

    /**
     * Test hook: sets STREAM state for a tab without injecting anything or touching the engine.
     */
    internal fun testActivate(tabId: String) {
        // No generation bump, so callbacks already pending still count as current.
        tab = tabId; mode = Mode.STREAM
        // active=true is what makes isMaster and mutesPage answer for this tab.
        _ui.value = Ui(true, tabId, mode = Mode.STREAM)
    }

    /**
     * Test hook. Bumping gen first makes pending callbacks from an earlier link ignore their
     * replies.
     */
    internal fun testReset() { gen++; tab = ""; mode = null; web = null; _ui.value = Ui() }

    /** Does Pro stream the audio of this tab (or of any tab when null) right now? */
    fun isMaster(tabId: String? = null): Boolean =
        _ui.value.active && mode == Mode.STREAM && (tabId == null || tabId == tab)

    /**
     * An engine that throws or has no state counts as not playing.
     */
    fun audioPlaying(): Boolean = runCatching { MusicEngine.audioState()?.playing == true }.getOrDefault(false)

    /** Background changes arrive on any thread; returning to the foreground moves the page video
     *  to where the local audio is. */
    fun setBackground(on: Boolean) {
        // Posted, so callers on any thread are serialised with the ticker and resolve callbacks.
        main.post {
            // A repeated value is ignored, so a second foreground event does not seek the page
            // again.
            if (isBackground == on) return@post
            // While this is true and STREAM is linked, the ticker only checks that the script is
            // alive and step does nothing.
            isBackground = on
            // Only a return to the foreground with a linked stream realigns the page; the audio
            // ran on alone meanwhile.
            if (_ui.value.active && mode == Mode.STREAM && !on) {
                // Refreshes the reply stamp, so the first step after the return does not see a
                // stale gap above 6000 ms and stop the link.
                lastReplyAt = SystemClock.uptimeMillis()
                // Without engine state there is no position to move to, and nothing is changed.
                val audio = try { MusicEngine.audioState() } catch (_: Throwable) { null } ?: return@post
                // Seeks the page to the audio's position, with negative positions clamped to 0.
                // The controller takes milliseconds and divides by 1000.
                js(tab, "window.__avMpro&&window.__avMpro('seek',${audio.posMs.coerceAtLeast(0L)})")
                // The page follows the audio's play state, so a pause made from the background
                // controls carries over.
                js(tab, if (audio.playing) "window.__avMpro&&window.__avMpro('play')"
                        else "window.__avMpro&&window.__avMpro('pause')")
                // The cached sample is replaced by the audio's state, so the next step
                // extrapolates from a matching position rather than from the pre-background one.
                web = web?.copy(posMs = audio.posMs, playing = audio.playing)
                // The sample is stamped now, so webNow extrapolates from this moment.
                webAt = SystemClock.uptimeMillis()
            }
        }
    }

    /**
     * Returns false when there is no active tab.
     */
    fun startForActiveTab(ctx: Context): Boolean {
        // The third part of the activeTab result is not needed here.
        val (tabId, url) = activeTab?.invoke() ?: return false
        // Pages the policy refuses are never linked.
        if (PlayPolicy.noBackgroundMedia(url)) return false
        // start itself decides whether this is a no-op, a restart or a new link.
        start(ctx, tabId, url)
        // True means start was called, not that a stream resolved; resolution happens later.
        return true
    }

    /** Runs the link again on the active tab, so a GLOBAL fallback retries the stream path. */
    fun retry(ctx: Context) { startForActiveTab(ctx) }

    /**
     * No-op for the tab already linked in STREAM or WEBAUDIO, or in GLOBAL while still resolving.
     * A settled GLOBAL link on the same tab falls through and restarts, which is how retry tries
     * the stream path again.
     */
    fun start(ctx: Context, tabId: String, pageUrl: String) {
        if (_ui.value.active && _ui.value.tabId == tabId && (_ui.value.mode != Mode.GLOBAL || _ui.value.resolving)) return
        // A link to another tab, or a settled GLOBAL link on this tab, is torn down first, so only
        // one tab is linked at a time.
        if (_ui.value.active) stop(ctx)
        // The application context is kept, not the caller's context, because it is reused long
        // after this call.
        app = ctx.applicationContext
        // Engine loading happens before any path is chosen.
        MusicEngine.loadPro(ctx)
        MusicEngine.loadDj(ctx)
        // New generation: callbacks from the previous link, including its delayed first poll,
        // become no-ops.
        gen++
        tab = tabId
        // Per-link state is reset below. skipHist, upNext, meta and the pick fields are not
        // cleared here.
        mode = null
        lastId = ""
        lastSrc = ""
        web = null
        holding = false
        resolvingId = ""
        injectedAt = 0L
        // Counts as a reply, so the first missed poll does not trip the 6000 ms stop.
        lastReplyAt = SystemClock.uptimeMillis()
        // resolving stays true until a path is chosen; host and the Always flag come from the page
        // URL.
        _ui.value = Ui(true, tabId, siteKey(pageUrl), resolving = true, always = isAlways(ctx, pageUrl))
        // The controller must be in the page before the first poll, because the poll returns null
        // without it.
        inject()
        val g = gen
        // The 120 ms delay leaves time for the injected script to run. The gen check is made both
        // before polling and on the reply.
        main.postDelayed({
            // choose needs the reply's id, src and metadata; a missing reply still reaches choose
            // with nulls.
            if (g == gen) poll { w, o -> if (g == gen) choose(w, o, pageUrl) }
        }, 120)
        // Removing any pending ticker first keeps a single ticker chain even when start follows
        // start.
        main.removeCallbacks(ticker)
        // The first tick comes after the first poll has been sent, at 400 ms.
        main.postDelayed(ticker, 400)
    }

    /**
     * Unlinks the current tab and returns the page and engine to normal.
     */
    fun stop(ctx: Context) {
        // Nothing to undo when no link is active.
        if (!_ui.value.active) return
        // Invalidates every pending callback of this link, including a resolve still running on
        // its thread.
        gen++
        main.removeCallbacks(ticker)
        // Captured so the page commands target the tab being unlinked.
        val t = tab
        // Turns the controller off, which restores the muted state it found. Without a controller,
        // it unmutes media left muted by an auto-mute.
        js(t, UNMUTE_OFF_JS)
        // Removes the effects chain if this page has one; harmless when it is absent.
        js(t, "window.__avFx&&window.__avFx('off')")
        // An engine failure here must not leave the UI showing an active link.
        try { MusicEngine.unlink(ctx) } catch (_: Throwable) {}
        mode = null
        holding = false
        web = null
        pickId = ""
        pickTitle = ""
        pickAuthor = ""
        pageId = ""
        lastShownId = ""
        // Cleared so that the next link publishes its metadata even if it matches the old one.
        lastShown = Triple("", "", "")
        // Ui() sets active to false, which makes isOn, isMaster, currentVideoId, upNextIds and
        // linkedTab report nothing.
        _ui.value = Ui()
    }

    private fun inject() {
        // Stamped on every injection, whether first or repeated.
        injectedAt = SystemClock.uptimeMillis()
        // Re-running the script is harmless because it returns early when __avMpro exists.
        js(tab, JS)
        // Set on every injection, including reinjections.
        js(tab, "window.__avAutoNext=1")
    }

    /**
     * Every page command goes through here. The evaluator's Boolean result is ignored, and the
     * callback defaults to a no-op.
     */
    internal fun js(t: String, code: String, cb: (String?) -> Unit = {}) {
        try {
            // Read once, so a concurrent change of evalJs cannot take effect between the null
            // check and the call.
            val eval = evalJs
            // Without an evaluator, the callback gets null at once, as for a page with no reply.
            if (eval != null) eval(t, code, cb) else cb(null)
        } catch (_: Throwable) {
            // A throwing evaluator is also reported as a null reply, so callers take their
            // no-reply path.
            cb(null)
        }
    }

    // the engine's transport for the linked page
    internal val link = WebMusicLink()

    // ── NEXT/PREV ──
    //   NEXT (+1): the page's own upcoming videos, skipping songs heard recently; else the page skips.
    //   PREV (−1): restart when past 3 s, else step back through the session history; else the page.

    /** The page id to navigate to for a skip result (`ok:<id>`), else "". */
    fun skipTargetId(raw: String?): String =
        Regex("^ok:([A-Za-z0-9_-]{11})$").find(raw?.trim()?.trim('"') ?: "")?.groupValues?.get(1) ?: ""

    /** NEXT candidate: the page's ordered upcoming ids, skipping the current one and
     *  recently-played session songs; falls back to any id other than the current one. */
    fun pickNext(up: List<String>, cur: String, recent: Collection<String>): String =
        up.firstOrNull { it != cur && it !in recent } ?: up.firstOrNull { it != cur } ?: ""

    // the page's next-candidate ids (nearest first) from the last poll
    @Volatile internal var upNext: List<String> = emptyList()

    /**
     * Oldest first; pushHist appends and caps it at 50, and PREV pops from the end.
     */
    private val skipHist = ArrayDeque<String>()   // session history of linked songs (for PREV)
    /**
     * One of next:upnext, next:page, prev:restart, prev:history, prev:page or pick.
     */
    @Volatile var lastSkip = ""; internal set      // what the last skip resolved to
    /**
     * Counts every skip call, whatever it resolved to.
     */
    @Volatile var skipCount = 0; private set
    /**
     * Empty once the link is inactive, though lastId itself keeps its value.
     */
    fun currentVideoId(): String = if (_ui.value.active) lastId else ""
    /**
     * Same active gate as currentVideoId.
     */
    fun upNextIds(): List<String> = if (_ui.value.active) upNext else emptyList()
    /**
     * Same active gate: stop leaves tab set, but callers see "".
     */
    fun linkedTab(): String = if (_ui.value.active) tab else ""

    /**
     * Called with the target id on every jump. Exceptions from it are swallowed so that the skip
     * still resolves.
     */
    @Volatile internal var onJump: ((String) -> Unit)? = null

    /**
     * d > 0 means NEXT and anything else means PREV.
     */
    internal fun skip(d: Int) {
        // Incremented before any path is chosen, so failed skips count too.
        skipCount++
        if (mode != Mode.STREAM) {
            // Outside STREAM there is no local queue, so the page skips by itself. The script uses
            // __avMedia when the controller is missing.
            lastSkip = (if (d > 0) "next" else "prev") + ":page"
            js(tab, if (d > 0) "window.__avMpro?window.__avMpro('next'):(window.__avMedia&&window.__avMedia('next'))"
                    else "window.__avMpro?window.__avMpro('prev'):(window.__avMedia&&window.__avMedia('prev'))")
            return
        }
        // PREV in STREAM mode tries a restart, then the session history, then the page.
        if (d < 0) {
            // Uses the local audio position, not the page clock. No audio state counts as 0, which
            // skips the restart.
            if ((MusicEngine.audioState()?.posMs ?: 0L) > 3000L) {
                // Example: at 5000 ms PREV restarts the song, and at 2000 ms it steps back.
                lastSkip = "prev:restart"
                // The engine and the page are both sent to 0, so the next step sees no drift.
                MusicEngine.syncSeek(0L)
                // The page video is moved as well, since it is the clock step reads.
                js(tab, "window.__avMpro&&window.__avMpro('seek',0)")
                return
            }
            // The history is popped, so repeated PREV taps walk further back.
            val back = skipHist.removeLastOrNull()
            // An empty history falls through to the page's own previous.
            if (back != null) {
                lastSkip = "prev:history"
                // The page navigates and the audio resolves in parallel, and step later sees that
                // the ids match.
                navTo(back)
                // push=false: pushing the current song would put it straight back on top, and the
                // next PREV would return to it.
                jump(back, false)
                return
            }
        } else {
            // Only the last 10 history entries are excluded. Example: upNext [A,B,C], lastId A,
            // recent [B] gives C; with upNext [A,B], B is still chosen as the fallback.
            val next = pickNext(upNext, lastId, skipHist.takeLast(10))
            // No candidate other than the current id falls through to the page.
            if (next.isNotBlank()) {
                lastSkip = "next:upnext"
                // Navigates with a relative path, so the page stays on its own host.
                navTo(next)
                // push=true records the song being left for PREV.
                jump(next, true)
                return
            }
        }
        // Also reached by PREV with an empty history.
        lastSkip = (if (d > 0) "next" else "prev") + ":page"
        // Captured because the reply may arrive after a new link started.
        val g = gen
        // 'none' comes back when the controller is missing.
        js(tab, "window.__avMpro?window.__avMpro('${if (d > 0) "next" else "prev"}'):'none'") { r ->
            if (g != gen) return@js
            // Only an "ok:<11-char id>" reply names a target; "ok", "none" and errors give "".
            val id = skipTargetId(r)
            // With no target id, probe asks the page where it went. The history is pushed only for
            // NEXT.
            if (id.isNotBlank()) jump(id, true) else probe(d > 0)
        }
    }

    /**
     * Used by NEXT from upNext, PREV from history and suggestions; the id comes from page
     * candidates, history or the 11-character check.
     */
    private fun navTo(id: String) {
        // A navigation error in the page is swallowed.
        js(tab, "try{location.assign('/watch?v=$id')}catch(e){}")
    }

    /**
     * Appends a linked id to the session history used by PREV.
     */
    private fun pushHist(id: String) {
        // Blank ids are skipped, and so is an id equal to the last entry, so following the same
        // song twice records it once.
        if (id.isBlank() || (skipHist.lastOrNull() == id)) return
        // Newest at the end, where PREV pops and takeLast reads.
        skipHist.addLast(id)
        // Example: the 51st push drops the oldest entry, keeping 50.
        while (skipHist.size > 50) skipHist.removeFirst()   // cap the session history
    }

    /**
     * Switches the linked audio to id right away, without waiting for the page to report it.
     */
    internal fun jump(id: String, push: Boolean) {
        // The song being left is recorded before lastId changes in resolveYt.
        if (push) pushHist(lastId)
        // Null so linkStream does not seek the new stream to the old video's position, and step
        // waits for a fresh sample.
        web = null
        // Makes linkStream start playback even if the page clock reads paused during navigation.
        skipPlay = true
        // Prevents the next NEXT from picking the song that is now playing.
        upNext = upNext.filter { it != id }        // it's now current — drop it from the upcoming
        try {
            onJump?.invoke(id)
        } catch (_: Throwable) {}
        // The old audio stops while the new id resolves.
        MusicEngine.syncPlay(false)
        // Resolving also pauses the page video until the stream is ready.
        resolveYt(id)
    }

    /** Ask the page which video it is on and follow it if it changed. */
    internal fun probe(push: Boolean) {
        // Captured so that a reply arriving after stop or restart is dropped.
        val g = gen
        // A missing controller replies null, which parsePoll turns into no id.
        js(tab, "window.__avMpro?window.__avMpro('poll'):null") { raw ->
            if (g != gen) return@js
            // A reply with none:1 also gives no id, because parsePoll returns null for it.
            val id = parsePoll(raw)?.first?.id.orEmpty()
            // Follows only a real change, and not an id that is already resolving, so a probe
            // racing a jump does not resolve twice.
            if (id.isNotBlank() && WebSync.videoChanged(lastId, id) && resolvingId != id) {
                // push is true only for NEXT, so a PREV probe does not add the song being left.
                if (push) pushHist(lastId)
                // resolveYt sets lastId, so a later step will not follow the same id again.
                resolveYt(id)
            }
        }
    }

    // a YouTube link derives its art from the played id; any other link keeps the page's art
    fun artFor(videoId: String, pageArt: String): String =
        if (videoId.matches(Regex("^[A-Za-z0-9_-]{11}$")))
            "https://i.ytimg.com/vi/$videoId/hqdefault.jpg" else pageArt

    /** What to show for [videoId]: the resolved pick's title/author when it is that video,
     *  else the page's metadata. */
    fun shownMeta(
        page: Triple<String, String, String>,
        videoId: String,
        pickId: String,
        pickTitle: String,
        pickAuthor: String,
    ): Triple<String, String, String> {
        // A blank videoId never matches, even when pickId is blank too.
        val picked = videoId.isNotBlank() && videoId == pickId
        // Example: page title "Page", pick "Song" for the same id gives "Song"; a blank pick title
        // falls back to "Page".
        val title = if (picked && pickTitle.isNotBlank()) pickTitle else page.first
        // The author is chosen separately, so a pick with a title but no author still shows the
        // page's channel.
        val author = if (picked && pickAuthor.isNotBlank()) pickAuthor else page.second
        // Example: page ("Page", "Chan", a page art URL), videoId equal to pickId, pick ("Song",
        // "") gives ("Song", "Chan", the id's thumbnail).
        return Triple(title, author, artFor(videoId, page.third))
    }

    /**
     * In STREAM the linked audio's id is what is shown; in other modes it is whatever the page is
     * on.
     */
    private fun curId(): String = if (mode == Mode.STREAM) lastId else pageId

    /**
     * Returns false when no link is active or the id is not 11 characters from the YouTube id
     * alphabet.
     */
    fun playSuggestion(id: String): Boolean {
        // The format check also keeps the id safe to place inside the injected script strings
        // below.
        if (!_ui.value.active || !id.matches(Regex("^[A-Za-z0-9_-]{11}$"))) return false
        // Failures of the focus hub are ignored, so the suggestion still plays.
        try { AudioFocusHub.userIntent("tab:$tab") } catch (_: Throwable) {}
        // In STREAM the page and the local audio switch together, as for NEXT.
        if (mode == Mode.STREAM) {
            lastSkip = "pick"
            // A relative path keeps the current host.
            navTo(id)
            // push=true, so PREV can return to the song that was playing.
            jump(id, true)
        } else {
            // Outside STREAM the page is only navigated. A page not on a YouTube host goes to the
            // mobile YouTube watch page instead of a relative path.
            js(tab, "try{location.assign((location.host.indexOf('youtube')>=0?'':'https://m.youtube.com')+'/watch?v=$id')}catch(e){}")
        }
        // True means the request was sent, not that the new video played.
        return true
    }

    /**
     * Test hook that sets STREAM state, the current id, upNext and the history without any page.
     */
    internal fun testLinkState(id: String, up: List<String>, hist: List<String> = emptyList()) {
        // The history is cleared first, so tests start from exactly the given list.
        mode = Mode.STREAM; lastId = id; upNext = up; skipHist.clear()
        // Added oldest first, as pushHist would.
        for (h in hist) skipHist.addLast(h)
    }

    /**
     * Test hook exposing lastId without the active gate of currentVideoId.
     */
    internal fun testCurrentId(): String = lastId

    /** Parse a poll reply (possibly JSON-quoted) into the page clock and the raw object. */
    fun parsePoll(raw: String?): Pair<WebSync.Web, JSONObject>? {
        // The literal "null" is what a script that returned null yields.
        if (raw.isNullOrBlank() || raw == "null") return null
        val obj = try {
            var s: String = raw
            // A JSON-quoted reply is decoded once into the inner string; a quoted value that is
            // not a string gives null.
            if (s.startsWith("\"")) s = JSONTokener(s).nextValue() as? String ?: return null
            // Malformed JSON throws and is caught below.
            JSONObject(s)
        } catch (_: Throwable) {
            return null
        }
        // none:1 means the page has no video element. The id it carries is dropped here.
        if (obj.optInt("none") == 1) return null
        // Missing fields default: t and d to 0, r to 1.0, p and w to false and id to "". The raw
        // object is returned too, for src, title, artist, art and nx.
        return WebSync.Web(
            obj.optLong("t"), obj.optBoolean("p"), obj.optDouble("r", 1.0).toFloat(),
            obj.optBoolean("w"), obj.optLong("d"), obj.optString("id"),
        ) to obj
    }

    /**
     * Example: a YouTube page with id "abcdefghijk" gives "youtube". A YouTube page with no id
     * gives "global", even for an https src.
     */
    fun choosePath(pageUrl: String, videoId: String, src: String): String = when {
        // The YouTube path needs both an id and a YouTube page.
        videoId.isNotBlank() && YtAudio.isYouTube(pageUrl) -> "youtube"
        (!src.startsWith("https://") && !src.startsWith("http://")) || YtAudio.isYouTube(pageUrl) ||
            src.contains("googlevideo.com") -> "global"
        else -> "direct"
    }

    /**
     * Samples the page once. cb gets the parsed clock and object, or nulls when nothing usable
     * came back.
     */
    private fun poll(cb: (WebSync.Web?, JSONObject?) -> Unit) {
        // Taken before the evaluation, so the round trip can be split at its midpoint.
        val sentAt = SystemClock.uptimeMillis()
        val ran = try {
            evalJs?.invoke(tab, "window.__avMpro?window.__avMpro('poll'):null") { raw ->
                val parsed = parsePoll(raw)
                if (parsed != null) {
                    val now = SystemClock.uptimeMillis()
                    // Replaced only by a usable reply; a failed poll keeps the previous sample.
                    web = parsed.first
                    // the sample is taken somewhere within the round trip; assume its middle
                    webAt = sentAt + (now - sentAt) / 2
                    // Only a usable reply refreshes the stamp, so repeated null replies count
                    // towards the 6000 ms stop in step.
                    lastReplyAt = now
                    val nx = parsed.second.optJSONArray("nx")
                    // Present only in controller replies; blank entries are dropped and the order
                    // is kept, nearest first.
                    if (nx != null) upNext = List(nx.length()) { nx.optString(it) }.filter { it.isNotBlank() }
                }
                // Called for every reply, including unusable ones as nulls, so the tick still runs
                // step and can notice silence.
                cb(parsed?.first, parsed?.second)
            }
        } catch (_: Throwable) {
            // A throwing evaluator counts the same as one that did not run.
            false
        }
        // A missing evaluator or a false result reports no reply straight away.
        if (ran != true) cb(null, null)
    }

    /**
     * Runs once per start, on the first poll, to pick the link path.
     */
    internal fun choose(w: WebSync.Web?, o: JSONObject?, pageUrl: String) {
        // Without the context from start nothing can be linked.
        val ctx = app ?: return
        // The page's own id wins. A blank id or no reply falls back to the id parsed from the URL.
        val id = w?.id?.ifBlank { YtAudio.videoId(pageUrl) } ?: YtAudio.videoId(pageUrl)
        // The element's current source, used to tell a direct http(s) stream from blob or other
        // sources.
        val src = o?.optString("src") ?: ""
        // Without a reply the previous meta is kept.
        if (o != null) meta = Triple(o.optString("title"), o.optString("artist"), o.optString("art"))
        when (choosePath(pageUrl, id, src)) {
            "youtube" -> resolveYt(id)
            "direct" -> linkStream(src, pageUrl)
            else -> tryWebAudio(ctx)
        }
    }

    /**
     * Runs YouTube resolution off the main thread and links the stream when it returns.
     */
    private fun resolveYt(id: String) {
        val g = gen
        // Re-resolving the id that already has a pick keeps its title and author on screen.
        val fresh = id != pickId
        // Set first, so step and probe will not start a second resolve while this one runs.
        resolvingId = id
        lastId = id
        pageId = id
        // Only a new id clears the old pick and shows a placeholder.
        if (fresh) {
            pickId = ""
            pickTitle = ""
            pickAuthor = ""
            // The placeholder carries the id's thumbnail, and a duration only when the cached
            // sample belongs to this id; otherwise 0.
            MusicEngine.linkPending(app, "", "", artFor(id, ""), web?.takeIf { it.id == id }?.durMs ?: 0L)
        }
        // The UI shows resolving until linkStream or goGlobal clears it.
        _ui.value = _ui.value.copy(resolving = true)
        // keep the page video paused until the stream is ready
        hold(true)
        // Network work for related videos and the audio stream runs here, never on the main
        // thread.
        val thread = Thread({
            // Prefetch failures do not stop the resolve.
            try { YtRelated.prefetch(id) } catch (_: Throwable) {}
            // Any exception counts as no playable stream.
            val pick = try { YtAudio.resolveCached(id) } catch (_: Throwable) { null }
            // The result is applied on the main thread, in order with the ticker.
            main.post {
                // Dropped when the link changed or another id started resolving since, so a slow
                // resolve cannot replace a newer one.
                if (g != gen || resolvingId != id) return@post
                resolvingId = ""
                // A resolved stream links with the YouTube referer, its headers and its duration.
                if (pick != null) {
                    pickId = id
                    pickTitle = pick.title
                    pickAuthor = pick.author
                    linkStream(pick.url, "https://www.youtube.com/", pick.title, pick.author, pick.headers, pick.durationMs)
                } else {
                    // The hold is released first, so the audible page video plays in GLOBAL mode.
                    hold(false)
                    val ctx = app ?: return@post
                    // The note includes up to 160 characters of the resolver's log, for the user.
                    goGlobal(ctx, "YouTube didn't give a playable audio stream for this video (" +
                        YtAudio.lastLog.joinToString("; ").take(160) + ")")
                }
            }
        }, "mpro-yt")
        // A daemon thread does not keep the process alive while a resolve is still running.
        thread.isDaemon = true
        thread.start()
    }

    /**
     * Hands a stream URL to the engine and makes STREAM the active mode.
     */
    private fun linkStream(
        url: String,
        referer: String,
        title: String = "",
        author: String = "",
        headers: Map<String, String> = emptyMap(),
        durationMs: Long = 0L,
    ) {
        // Needs the context stored by start.
        val ctx = app ?: return
        // Set before the engine call, so isMaster and mutesPage report STREAM from here on.
        mode = Mode.STREAM
        lastSrc = url
        val (pageTitle, pageArtist, pageArt) = meta
        // Only YouTube-referred streams use the id's thumbnail; direct streams keep the page's
        // art.
        val art = if (referer.contains("youtube")) artFor(lastId, pageArt) else pageArt
        // Fallbacks: an empty title uses the page title, and an empty author uses the page artist,
        // then the site host.
        MusicEngine.linkStream(
            ctx, link, url, title.ifBlank { pageTitle }, author.ifBlank { pageArtist.ifBlank { _ui.value.host } },
            referer, art, headers, durationMs,
        )
        // Starts the audio at the page video's position when a sample exists; after a jump there
        // is none and the audio starts from the engine's default.
        web?.let { MusicEngine.syncSeek(it.posMs) }
        // Mutes the page video, so that only the engine is heard.
        js(tab, "window.__avMpro&&window.__avMpro('on')")
        MusicEngine.setTempoPitchLinked()
        // In the background, or after a skip, step does not start playback, so it is started here.
        if (isBackground || skipPlay) {
            // A skip always plays. Otherwise it plays unless the page reported paused, and no
            // sample counts as playing.
            MusicEngine.syncPlay(skipPlay || web?.playing != false)
            BackgroundMedia.markPlaying(true)
        }
        // Cleared so that only the first link after a skip forces playback.
        skipPlay = false
        // The stream is live, so resolving and any earlier fallback note are cleared.
        _ui.value = _ui.value.copy(mode = Mode.STREAM, resolving = false, note = "", title = title.ifBlank { pageTitle })
    }

    /**
     * Tries the in-page effects chain and falls back to GLOBAL when it cannot start.
     */
    private fun tryWebAudio(ctx: Context) {
        // Hosts known to use DRM skip the attempt, since their audio cannot be routed.
        if (WebAudioFx.isDrmHost(_ui.value.host)) {
            goGlobal(ctx, "This site's audio is DRM-protected")
            return
        }
        // Captured for the start reply below.
        val g = gen
        // The script returns early when __avFx already exists, so a retry keeps the chain already
        // built.
        js(tab, "(function(){if(window.__avFx)return;var C=null,src=null,el=null,N={},on=0,drm=0,silent=0,quiet=0,P={},wl=0,xfT=0;\nvar HZ=[31,62,125,250,500,1000,2000,4000,8000,16000];\nfunction pick(){var m=Array.prototype.slice.call(document.querySelectorAll('video,audio'));m.sort(function(a,b){return (b.paused?0:2)+(b.duration>0?1:0)-((a.paused?0:2)+(a.duration>0?1:0))});return m[0]||null}\nfunction ir(sec,decay){var r=C.sampleRate,n=Math.max(1,Math.floor(r*sec)),b=C.createBuffer(2,n,r);for(var c=0;c<2;c++){var d=b.getChannelData(c);for(var i=0;i<n;i++)d[i]=(Math.random()*2-1)*Math.pow(1-i/n,decay)}return b}\nfunction curve(){var n=1024,c=new Float32Array(n);for(var i=0;i<n;i++){var x=i*2/n-1;c[i]=Math.abs(x)*0.9-0.3*x*x}return c}\nvar LIM=\"class L extends AudioWorkletProcessor{constructor(){super();this.la=Math.max(1,Math.round(sampleRate*0.005));this.b=[];this.g=1;this.c=Math.pow(10,-1/20);this.port.onmessage=e=>{this.c=Math.pow(10,e.data/20)}}process(i,o){var I=i[0],O=o[0];if(!I||!I.length)return true;var n=I[0].length,ch=I.length,la=this.la,c=this.c;for(var k=0;k<ch;k++)if(!this.b[k])this.b[k]=new Float32Array(la+n*2);for(var s=0;s<n;s++){var pk=0;for(var k=0;k<ch;k++){var a=Math.abs(I[k][s]);if(a>pk)pk=a}this.q=this.q||[];this.q.push(pk);for(var k=0;k<ch;k++){this.b[k].copyWithin(0,1);this.b[k][la]=I[k][s]}if(this.q.length>la+1)this.q.shift();var m=0;for(var j=0;j<this.q.length;j++)if(this.q[j]>m)m=this.q[j];var t=m>c?c/m:1;this.g=t<this.g?t:(0.9995*this.g+0.0005*t);for(var k=0;k<O.length;k++){var v=this.b[k%ch][0]*this.g;O[k][s]=v>c?c:(v<-c?-c:v)}}return true}}registerProcessor('nxt-lim',L)\";\nfunction build(){C=new (window.AudioContext||window.webkitAudioContext)();src=el.__avSrc=C.createMediaElementSource(el);\nN.eq=HZ.map(function(f,i){var b=C.createBiquadFilter();b.type=i==0?'lowshelf':(i==9?'highshelf':'peaking');b.frequency.value=f;b.Q.value=1.1;return b});\nN.bass=C.createBiquadFilter();N.bass.type='lowshelf';N.bass.frequency.value=110;N.treb=C.createBiquadFilter();N.treb.type='highshelf';N.treb.frequency.value=6000;\nN.voc=C.createBiquadFilter();N.voc.type='peaking';N.voc.frequency.value=2500;N.voc.Q.value=0.9;\nvar last=src;N.eq.concat([N.bass,N.treb,N.voc]).forEach(function(n){last.connect(n);last=n});\n/* sub-harmonic: low band \u2192 full-wave shaper \u2192 lowpass \u2192 mixed in */\nN.subLp=C.createBiquadFilter();N.subLp.type='lowpass';N.subLp.frequency.value=120;N.subSh=C.createWaveShaper();N.subSh.curve=curve();N.subLp2=C.createBiquadFilter();N.subLp2.type='lowpass';N.subLp2.frequency.value=70;N.subG=C.createGain();N.subG.gain.value=0;\nlast.connect(N.subLp);N.subLp.connect(N.subSh);N.subSh.connect(N.subLp2);N.subLp2.connect(N.subG);\n/* karaoke: L-R (vocals in the centre cancel) */\nN.sp=C.createChannelSplitter(2);N.mg=C.createChannelMerger(2);N.inv=C.createGain();N.inv.gain.value=-1;N.kar=C.createGain();N.kar.gain.value=0;N.dry=C.createGain();\nlast.connect(N.sp);N.sp.connect(N.mg,0,0);N.sp.connect(N.mg,0,1);N.sp.connect(N.inv,1);N.inv.connect(N.mg,0,0);N.inv.connect(N.mg,0,1);\nN.mg.connect(N.kar);last.connect(N.dry);N.mix=C.createGain();N.dry.connect(N.mix);N.kar.connect(N.mix);N.subG.connect(N.mix);\n/* 8D: auto-pan LFO + balance */\nN.pan=C.createStereoPanner();N.lfo=C.createOscillator();N.lfo.frequency.value=0.12;N.lfoG=C.createGain();N.lfoG.gain.value=0;N.lfo.connect(N.lfoG);N.lfoG.connect(N.pan.pan);N.lfo.start();N.mix.connect(N.pan);\n/* reverb send */\nN.conv=C.createConvolver();N.conv.buffer=ir(2.2,3);N.wet=C.createGain();N.wet.gain.value=0;N.post=C.createGain();N.pan.connect(N.post);N.pan.connect(N.conv);N.conv.connect(N.wet);N.wet.connect(N.post);\n/* night mode compressor, gain staging, soft-knee compressor, limiter */\nN.night=C.createDynamicsCompressor();N.night.threshold.value=0;N.night.ratio.value=1;N.night.knee.value=20;\nN.gain=C.createGain();N.comp=C.createDynamicsCompressor();N.comp.threshold.value=-12;N.comp.knee.value=12;N.comp.ratio.value=3;N.comp.attack.value=0.003;N.comp.release.value=0.12;\nN.post.connect(N.night);N.night.connect(N.gain);N.gain.connect(N.comp);\nN.an=C.createAnalyser();N.an.fftSize=2048;src.connect(N.an);\nN.fb=C.createDynamicsCompressor();N.fb.threshold.value=-1.5;N.fb.knee.value=0;N.fb.ratio.value=20;N.fb.attack.value=0.001;N.fb.release.value=0.05;\nN.comp.connect(N.fb);N.fb.connect(C.destination);N.lim=N.fb;N.oa=C.createAnalyser();N.oa.fftSize=2048;N.fb.connect(N.oa);\n/* lookahead brickwall worklet (CSP may forbid blob: \u2192 the compressor limiter above stays) */\ntry{var u=URL.createObjectURL(new Blob([LIM],{type:'application/javascript'}));C.audioWorklet.addModule(u).then(function(){var w=new AudioWorkletNode(C,'nxt-lim',{outputChannelCount:[2]});N.comp.disconnect();N.comp.connect(N.fb);N.fb.disconnect(C.destination);N.fb.connect(w);w.connect(C.destination);N.fb.disconnect(N.oa);w.connect(N.oa);N.w=w;wl=1;apply()}).catch(function(){})}catch(e){}\ndocument.addEventListener('timeupdate',function(e){if(e.target===el&&P.lb>P.la&&P.la>=0&&el.currentTime>=P.lb)el.currentTime=P.la},true);\ndocument.addEventListener('ended',function(e){if(e.target===el&&P.xf>0){N.gain.gain.setValueAtTime(0.0001,C.currentTime);N.gain.gain.exponentialRampToValueAtTime(db(P.boost||0),C.currentTime+P.xf)}},true);\n}\nfunction db(v){return Math.pow(10,v/20)}\nfunction apply(){if(!C)return;var t=C.currentTime,p=P;(p.eq||[]).forEach(function(g,i){N.eq[i].gain.setTargetAtTime(g,t,0.03)});\nN.bass.gain.setTargetAtTime(p.bass||0,t,0.03);N.treb.gain.setTargetAtTime(p.treble||0,t,0.03);N.voc.gain.setTargetAtTime(p.karaoke?0:(p.vocal||0),t,0.03);\nN.subG.gain.setTargetAtTime((p.sub||0)*0.8,t,0.05);N.kar.gain.setTargetAtTime(p.karaoke?1:0,t,0.05);N.dry.gain.setTargetAtTime(p.karaoke?0:1,t,0.05);\nN.lfoG.gain.setTargetAtTime(p.d8?0.95:0,t,0.1);if(!p.d8)N.pan.pan.setTargetAtTime(p.bal||0,t,0.05);N.wet.gain.setTargetAtTime(p.reverb?Math.min(0.6,0.12*p.reverb):0,t,0.05);\nN.night.threshold.setTargetAtTime(p.night?-30:0,t,0.05);N.night.ratio.setTargetAtTime(p.night?6:1,t,0.05);\n/* gain staging: EQ/bass headroom subtracted so the boost hits the compressor, not the DAC */\nvar hr=Math.max(0,Math.max.apply(null,(p.eq||[0]).concat([p.bass||0,(p.sub||0)*6])))*0.5;N.gain.gain.setTargetAtTime(db((p.boost||0)-hr),t,0.05);\nif(N.w)N.w.port.postMessage(p.ceil||-1);\nif(p.rate&&Math.abs(el.playbackRate-p.rate)>0.001){el.preservesPitch=p.pp!==false;el.webkitPreservesPitch=p.pp!==false;el.playbackRate=p.rate}}\nfunction off(){on=0;try{if(src){src.disconnect();src.connect(C.destination)}}catch(e){}try{N.lfo&&N.lfo.stop()}catch(e){}}\nvar buf=new Float32Array(2048);\nfunction check(){if(!on||!el||!N.an)return;if(el.mediaKeys){drm=1;off();return}if(el.paused||el.muted||el.volume==0){quiet=0;return}N.an.getFloatTimeDomainData(buf);var m=0;for(var i=0;i<buf.length;i+=4){var a=Math.abs(buf[i]);if(a>m)m=a}if(m<1e-5){quiet++;if(quiet>=6){silent=1;off()}}else quiet=0}\nsetInterval(check,250);\n/*3.8.7(#3): YouTube swaps / re-creates the <video> on SPA navigation and suspends the context \u2014 follow the element*/\nfunction reattach(){try{if(!on||!C)return;var e2=pick();if(!e2||e2===el||e2.mediaKeys)return;var s2=e2.__avSrc||(e2.__avSrc=C.createMediaElementSource(e2));try{src.disconnect()}catch(x){}try{src.connect(C.destination)}catch(x){}el=e2;src=s2;try{src.disconnect()}catch(x){}src.connect(N.eq[0]);src.connect(N.an);quiet=0;silent=0;apply()}catch(e){}}\nfunction wake(){try{if(C&&C.state!='running')C.resume()}catch(e){}}\n['pointerdown','touchend','keydown'].forEach(function(t){document.addEventListener(t,wake,true)});\ndocument.addEventListener('play',function(){wake();setTimeout(reattach,50)},true);\n['yt-navigate-finish','yt-page-data-updated','popstate'].forEach(function(t){window.addEventListener(t,function(){setTimeout(reattach,300);setTimeout(reattach,1500)},true)});\nsetInterval(reattach,1000);\nwindow.__avFx=function(c,p){try{\nif(c=='start'){if(on)return 'on';el=pick();if(!el)return 'nomedia';if(el.mediaKeys){drm=1;return 'drm'}var u=el.currentSrc||el.src||'';if(!C&&u&&u.indexOf('blob:')!=0&&u.indexOf('data:')!=0&&new URL(u,location.href).origin!==location.origin&&!el.crossOrigin)return 'cors';if(!C){try{el.crossOrigin=el.crossOrigin||null;build()}catch(e){return 'err:'+e.message}}else{src=el.__avSrc||(el.__avSrc=C.createMediaElementSource(el));src.disconnect();src.connect(N.eq[0]);src.connect(N.an);N.lfo=C.createOscillator();N.lfo.frequency.value=0.12;N.lfo.connect(N.lfoG);N.lfo.start()}on=1;drm=0;silent=0;quiet=0;if(C.state!='running')C.resume();apply();return 'on'}\nif(c=='set'){P=p||{};apply();return 'ok'}\nif(c=='poll'){var lv=[];if(N.an&&on){var f=new Uint8Array(N.an.frequencyBinCount);N.an.getByteFrequencyData(f);for(var i=0;i<32;i++)lv.push(f[Math.floor(Math.pow(i/32,2)*f.length*0.7)])}var pk=0;if(N.oa&&on){N.oa.getFloatTimeDomainData(buf);for(var i=0;i<buf.length;i++){var a=Math.abs(buf[i]);if(a>pk)pk=a}}return JSON.stringify({pk:pk,on:on,drm:drm,silent:silent,wl:wl,viz:lv,t:el?el.currentTime:0,d:el&&isFinite(el.duration)?el.duration:0,p:el?!el.paused:false})}\nif(c=='off'){off();return 'off'}}catch(e){return 'err:'+e.message}};})();")
        // 'none' comes back when the script did not install.
        js(tab, "window.__avFx?window.__avFx('start'):'none'") { r ->
            if (g != gen) return@js
            // The reply may arrive JSON-quoted.
            val res = r?.trim()?.trim('"').orEmpty()
            // Only "on" means the chain is running; nomedia, cors, drm, err and none all fall
            // back.
            if (res == "on") {
                mode = Mode.WEBAUDIO
                // Cleared so pushFx sends the full parameters even if they match what an earlier
                // link sent.
                fxSent = ""
                pushFx()
                // The page title is shown, since no resolved pick exists in this mode.
                _ui.value = _ui.value.copy(mode = Mode.WEBAUDIO, resolving = false, note = "", title = meta.first)
            } else {
                // Only a DRM reply explains itself; other failures fall back without a reason.
                goGlobal(ctx, if (res == "drm") "This site's audio is DRM-protected" else "")
            }
        }
    }

    /**
     * Sends the current effect parameters to the page chain, skipping unchanged ones.
     */
    internal fun pushFx() {
        // Built from engine state and the effect extras, so step resends whenever either changes.
        val params = WebAudioFx.params(MusicEngine.state.value, WebAudioFx.extras.value).toString()
        // Compared as serialized JSON: identical parameters on every tick send nothing.
        if (params == fxSent) return
        fxSent = params
        // The JSON object is placed directly as a script literal.
        js(tab, "window.__avFx&&window.__avFx('set',$params)")
    }

    /**
     * Applies an automatic EQ preset once per new title.
     */
    private fun autoEq(ctx: Context, title: String) {
        // A blank title, the same title again or the extra being turned off all do nothing.
        if (!WebAudioFx.extras.value.autoEq || title.isBlank() || title == autoFor) return
        // Recorded before the lookup, so a title with no preset is not looked up again each tick.
        autoFor = title
        // Matches on the title plus the page artist; no match leaves the EQ as it is.
        val preset = WebAudioFx.autoPreset(title + " " + meta.second) ?: return
        MusicEngine.setEq10(ctx, true, preset.gainsDb, preset.name)
    }

    /**
     * Falls back to the global output, keeping metadata and controls linked.
     */
    internal fun goGlobal(ctx: Context, why: String) {
        // The page's effects chain is turned off first, so the page is not processed twice.
        if (mode == Mode.WEBAUDIO) js(tab, "window.__avFx&&window.__avFx('off')")
        mode = Mode.GLOBAL
        // Empty pick fields make this the page's own metadata, with art derived from pageId when
        // that is a YouTube id.
        val (title, artist, art) = shownMeta(meta, pageId, "", "", "")
        // In global mode the controller stops muting, and it unmutes a video that it had muted
        // itself.
        js(tab, "window.__avMpro&&window.__avMpro('on','global')")
        // Effects count as available only when both the link and global control succeed;
        // globalControl is not called if the link fails.
        val effects = MusicEngine.linkGlobal(ctx, link, title, artist.ifBlank { _ui.value.host }, art) &&
            MusicEngine.globalControl()
        // A non-blank reason comes first, ending with a full stop, and is followed by the sentence
        // about effects.
        val note = (if (why.isNotBlank()) "$why. " else "") + (if (effects)
            "Effects run on the phone's global output (session 0) \u2014 pitch-shift and reverb need a direct stream."
        else
            "This phone doesn't allow effects on the global output, so the page's sound can't be processed (controls still work).")
        _ui.value = _ui.value.copy(mode = Mode.GLOBAL, resolving = false, note = note, title = title)
    }

    /**
     * Only a change of state sends a page command.
     */
    private fun hold(on: Boolean) {
        if (on == holding) return
        holding = on
        // 0 when released, so the 10 s timeout in step only measures real holds.
        holdSince = if (on) SystemClock.uptimeMillis() else 0L
        // Release plays the video again only if the controller itself paused it.
        js(tab, if (on) "window.__avMpro&&window.__avMpro('hold')" else "window.__avMpro&&window.__avMpro('release')")
    }

    /**
     * One sync step per tick. It publishes metadata, then works per mode: GLOBAL only links state,
     * WEBAUDIO also pushes effects, and STREAM follows video changes and corrects drift.
     */
    internal fun step(w: WebSync.Web?, o: JSONObject?) {
        // Without the context from start there is nothing to sync.
        val ctx = app ?: return
        val now = SystemClock.uptimeMillis()
        // In the background the engine runs on its own clock, and the page is realigned by
        // setBackground when it returns.
        if (isBackground && mode == Mode.STREAM) return
        if (w == null) {
            // the page stopped answering
            if (now - lastReplyAt > 6000L) stop(ctx)
            return
        }
        // A blank id keeps the last known page id.
        if (w.id.isNotBlank()) pageId = w.id
        // Outside STREAM, a page that changed video gets a placeholder until new metadata arrives.
        if (mode != Mode.STREAM && WebSync.videoChanged(lastShownId, pageId)) {
            MusicEngine.linkPending(ctx, "", "", artFor(pageId, ""), w.durMs)
        }
        // An overlay tick passes no object and keeps the current meta.
        val page = if (o != null) Triple(o.optString("title"), o.optString("artist"), o.optString("art")) else meta
        val shown = shownMeta(page, curId(), pickId, pickTitle, pickAuthor)
        // Publishes only on a change, so the engine is not updated every tick with the same
        // values.
        if (page != meta || shown != lastShown || pageId != lastShownId) {
            meta = page
            lastShown = shown
            lastShownId = pageId
            // A null playing flag means this call updates only the metadata.
            MusicEngine.linkInfo(shown.first, shown.second, shown.third, null)
        }
        // Runs in every mode, once per shown title.
        autoEq(ctx, shown.first)
        if (mode == Mode.GLOBAL) {
            // Also mirrors the page's play state, since the page itself makes the sound.
            MusicEngine.linkInfo(shown.first, shown.second, shown.third, w.playing)
            return
        }
        if (mode == Mode.WEBAUDIO) {
            MusicEngine.linkInfo(shown.first, shown.second, shown.third, w.playing)
            // Sends only when the effect parameters changed.
            pushFx()
            // The effects poll runs at most every 500 ms.
            if (now - fxPolledAt > 500L) {
                fxPolledAt = now
                val g = gen
                js(tab, "window.__avFx?window.__avFx('poll'):null") { r ->
                    if (g != gen || mode != Mode.WEBAUDIO) return@js
                    val fx = try {
                        // A JSON-quoted reply is decoded once, as in parsePoll.
                        val s = if (r != null && r.startsWith("\"")) JSONTokener(r).nextValue() as? String else r
                        if (s.isNullOrBlank() || s == "null") null else JSONObject(s)
                    } catch (_: Throwable) {
                        null
                    } ?: return@js
                    // The worklet flag and viz are refreshed on every successful poll.
                    fxWorklet = fx.optInt("wl") == 1
                    val viz = fx.optJSONArray("viz")
                    fxViz = if (viz == null) emptyList() else List(viz.length()) { viz.optInt(it) }
                    // The chain turns itself off when it meets DRM or stays silent; this moves the
                    // link to GLOBAL to match.
                    if (fx.optInt("drm") == 1) goGlobal(ctx, "This site's audio is DRM-protected")
                    else if (fx.optInt("silent") == 1) goGlobal(ctx, "")
                }
            }
            return
        }
        // A null mode (choose not finished) does nothing further.
        if (mode != Mode.STREAM) return
        // the page moved to another video: follow it
        if (WebSync.videoChanged(lastId, w.id) && resolvingId != w.id) {
            pushHist(lastId)
            MusicEngine.syncPlay(false)
            resolveYt(w.id)
            return
        }
        // No syncing while a resolve runs, since the engine has nothing current to align.
        if (resolvingId.isNotEmpty()) return
        // An engine error during the hold means the stream failed to start.
        if (MusicEngine.state.value.error != null && holding) {
            // The cached pick for this id is forgotten, so a later retry resolves it fresh.
            YtAudio.forgetPick(lastId)
            hold(false)
            goGlobal(ctx, "The audio stream failed")
            return
        }
        // Example: a hold that began at 1000 gives up at any step after 11000.
        if (holding && now - holdSince > 10000L) {
            hold(false)
            goGlobal(ctx, "The audio stream is too slow")
            return
        }
        // With no audio state there is nothing to compare the clock with this tick.
        val audio = MusicEngine.audioState() ?: return
        // The page clock is carried forward from webAt to now before the comparison.
        val decision = WebSync.decide(w, WebSync.webNow(w, now - webAt), audio, holding)
        // A negative value means no seek is needed.
        if (decision.seekAudioMs >= 0L) MusicEngine.syncSeek(decision.seekAudioMs)
        // Speed takes both the correction factor and the page's own playback rate.
        MusicEngine.syncSpeed(decision.speedFactor, w.rate)
        MusicEngine.syncPlay(decision.audioPlays)
        // Null leaves the page's hold state unchanged.
        decision.holdWeb?.let { hold(it) }
        // The UI updates only on a change above 20 ms. Example: shown 10 and new 25 keeps 10, and
        // new 40 updates it.
        if (abs(decision.driftMs - _ui.value.driftMs) > 20L) {
            _ui.value = _ui.value.copy(driftMs = decision.driftMs)
        }
    }

    /**
     * Self-rescheduling loop on the main Handler, started by start and cancelled by stop.
     */
    private val ticker = object : Runnable {
        override fun run() {
            // Not rescheduled once the link is inactive, which ends the loop.
            if (!_ui.value.active) return
            // Captured so a poll reply that comes after a restart does not step the new link.
            val my = gen
            // backgrounded with a linked stream: only keep the page script alive
            if (isBackground && mode == Mode.STREAM) {
                // Only checks that the controller is present; no syncing in the background.
                ensureScript()
                // A 1 s period is enough while the page is only being kept armed.
                main.postDelayed(this, 1000L)
                return
            }
            // Overlay samples are used only in STREAM mode; a throwing overlay counts as no
            // sample.
            val overlaySample = if (mode == Mode.STREAM) runCatching { overlayClock?.invoke() }.getOrNull() else null
            if (overlaySample != null) {
                // The id is forced to lastId, so an overlay tick never looks like a video change.
                web = overlaySample.copy(id = lastId)
                webAt = SystemClock.uptimeMillis()
                // An overlay sample also counts as a reply, for the 6000 ms rule in step.
                lastReplyAt = webAt
                // The metadata step keeps meta, since no page object is passed.
                step(web, null)
                main.postDelayed(this, OVERLAY_TICK_MS)
                return
            }
            // The reply may come after the next tick is queued; step simply runs on whatever
            // arrives.
            poll { w, o -> if (my == gen) step(w, o) }
            // Rescheduled without waiting for the poll reply.
            main.postDelayed(this, TICK_MS)
        }
    }

    /** Title and artist to show: Pro's own values when meaningful, else the page's. */
    fun displayMeta(pageTitle: String, pageArtist: String, proTitle: String?, proArtist: String?): Pair<String, String> {
        // Placeholder titles from Pro, blank or "Web video" or "Web audio", fall back to the page
        // title.
        val raw = proTitle?.takeIf { it.isNotBlank() && it != "Web video" && it != "Web audio" } ?: pageTitle
        // Example: "Song - YouTube Music" gives "Song". A title that is empty after trimming gives
        // "Playing media".
        val title = Regex(" - YouTube( Music)?$").replace(raw, "").trim().ifBlank { "Playing media" }
        // The artist is not cleaned; a blank Pro artist uses the page's.
        val artist = proArtist?.takeIf { it.isNotBlank() } ?: pageArtist
        // Returned as a (title, artist) pair.
        return title to artist
    }

    /**
     * A stream is the source of truth in the background, or in the foreground when no page clock
     * exists. Example: stream in the foreground with a page sample gives false.
     */
    fun streamTruth(background: Boolean, stream: Boolean, haveWeb: Boolean): Boolean =
        stream && (background || !haveWeb)
}
