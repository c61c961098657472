package com.norletia.pro.music

import android.content.Context
import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.norletia.pro.PlayPolicy
import com.norletia.pro.browser.SafeWebViewClient
import com.norletia.pro.media.AudioFocusHub

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Signed-in browser session that also plays the music it finds. An injected
 * script reports the page's play state and track info, play/pause commands are
 * forwarded to the page, and playback claims the shared audio focus.
 *
 * The WebView lives in a [MutableContextWrapper] around the visible activity or
 * the application; activities only swap the base context, so playback and
 * controls keep working while no activity is shown. YouTube URLs are never
 * loaded here (PlayPolicy).
 */
object OnlineWeb {

    /** Injected into every page: reports whether an audible media element is
     *  playing, with the mediaSession (or document) title and artist, and asks
     *  for audio focus when one starts. */
    const val JS = """(function(){if(window.__nxtOn)return;window.__nxtOn=1;var B=window.NxTOnline;if(!B)return;function st(){try{var ms=[].slice.call(document.querySelectorAll('video,audio'));var p=ms.some(function(m){return !m.paused&&!m.ended&&!m.muted&&m.volume>0});var t=(navigator.mediaSession&&navigator.mediaSession.metadata)||{};B.report(p,String(t.title||document.title||''),String(t.artist||''),location.href)}catch(e){}}document.addEventListener('play',function(){try{B.willPlay()}catch(e){};setTimeout(st,80)},true);['playing','pause','ended','emptied'].forEach(function(e){document.addEventListener(e,function(){setTimeout(st,80)},true)});setInterval(st,2500);st();})();"""

    /** Pauses every media element in the page. */
    const val PAUSE_JS = """(function(){[].slice.call(document.querySelectorAll('video,audio')).forEach(function(m){try{m.pause()}catch(e){}})})();"""

    /** Starts the first media element in the page. */
    const val PLAY_JS = """(function(){var m=document.querySelector('video,audio');if(m)try{m.play()}catch(e){}})();"""

    data class St(val alive: Boolean = false, val playing: Boolean = false,
                  val title: String = "", val artist: String = "",
                  val url: String = "", val platform: String = "")

    private val _st = MutableStateFlow(St())
    val state: StateFlow<St> = _st

    const val SOURCE = "online"
    private var app: Context? = null
    private var wrap: MutableContextWrapper? = null
    @Volatile var view: WebView? = null
        private set
    private var platform: OnlinePlatform? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * JavascriptInterface methods run on a WebView background thread, so each one posts to the
     * main handler before touching state or focus.
     */
    private class Bridge {
        /** A real <video>/<audio> is about to play — claim focus first. */
        @JavascriptInterface
        fun willPlay() { main.post { claim() } }

        /** Page state changed: is it actually sounding, and the track info. */
        @JavascriptInterface
        fun report(playing: Boolean, title: String, artist: String, url: String) {
            main.post {
                onReport(playing, title, artist, url)
            }
        }
    }

    /**
     * Does nothing until obtain has stored the application context; hub failures are swallowed.
     */
    private fun claim() { app?.let { runCatching { AudioFocusHub.willPlay(it, SOURCE, true) } } }

    private fun onReport(playing: Boolean, title: String, artist: String, url: String) {
        // Read before the update so the rising and falling edges below compare against the
        // previous report.
        val was = _st.value.playing
        // Posts queued before stop or gone reset the state land here afterwards; dropping them
        // keeps the idle state idle.
        if (!_st.value.alive) return
        // Title and artist come from the page, so they are capped at 200 and 120 characters.
        _st.value = _st.value.copy(
            playing = playing,
            title = title.take(200),
            artist = artist.take(120),
            url = url,
        )
        // Playback started but another source owns audio focus: claim it.
        // Only on the rising edge.
        if (playing && !was && AudioFocusHub.owner.value != SOURCE) claim()
        // Playback stopped: release ownership so another source can claim it.
        if (!playing && was) runCatching { AudioFocusHub.stopped(SOURCE) }
    }

    /** Returns the session's WebView, creating it if needed; a different
     *  platform replaces the old session. */
    fun obtain(ctx: Context, p: OnlinePlatform): WebView {
        // Kept so claim and detach still have a context once the activity is gone.
        app = ctx.applicationContext
        view?.let {
            // The same platform reuses the view and only rebinds its context; a different one
            // tears the old session down first.
            if (platform == p) { attach(ctx); return it }; stop()
        }
        // The wrapper is what attach and detach later repoint.
        val mw = MutableContextWrapper(ctx).also { wrap = it }
        val wv = WebView(mw).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Let page <video>/<audio> start without a tap so our forwarded
                // play works.
                mediaPlaybackRequiresUserGesture = false
                // Drop the "; wv" WebView token from the user agent.
                userAgentString = userAgentString.replace("; wv", "")
            }
            // Cookies, including third-party ones, for sign-in across domains.
            runCatching {
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            }
            // The bridge the injected script reports to.
            addJavascriptInterface(Bridge(), "NxTOnline")
            // The callback is gone(), which clears state and unregisters from the hub but leaves
            // the WebView itself undestroyed.
            webViewClient = object : SafeWebViewClient({ gone() }) {
                override fun onPageFinished(v: WebView?, url: String?) {
                    super.onPageFinished(v, url)
                    // Every page: detect playing audio + mediaSession, and claim
                    // focus the moment a <video>/<audio> plays.
                    v?.runCatching { evaluateJavascript(JS, null) }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Only protected media (EME); camera, mic and anything else
                    // are denied.
                    val ok = request.resources
                        .filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
                        .toTypedArray()
                    // Only the protected-media subset is granted; a request without it is denied
                    // outright.
                    if (ok.isNotEmpty()) request.grant(ok) else request.deny()
                }

                /** Inject the bridge once the page is mostly loaded, so players
                 *  that appear before the page finishes are seen too. */
                override fun onProgressChanged(v: WebView?, newProgress: Int) {
                    // This fires repeatedly and again from onPageFinished; the script's
                    // window.__nxtOn guard makes later runs on the same page no-ops.
                    if (newProgress >= 60) v?.runCatching { evaluateJavascript(JS, null) }
                }
            }
            // A YouTube platform URL still creates a live session, but its page is never loaded.
            if (!PlayPolicy.isYouTube(p.url)) loadUrl(p.url)   // loadUrl is @MainThread
        }
        view = wv
        platform = p
        // alive = true is what lets onReport accept page reports.
        _st.value = St(alive = true, url = p.url, platform = p.name)

        // Play/pause commands from the audio-focus hub are forwarded to the page.
        AudioFocusHub.register(SOURCE) { act ->
            main.post {
                // Any other action is ignored.
                when (act) {
                    "pause" -> pause()
                    "play" -> play()
                    else -> {}
                }
            }
        }
        return wv
    }

    /** Points the WebView's context at [ctx]. No-op if no session exists. */
    fun attach(ctx: Context) {
        runCatching { wrap?.baseContext = ctx }
    }

    /** Points the WebView's context back to the application when the activity
     *  leaves. No-op if no session exists. */
    fun detach() {
        // Without a stored application context there is nothing to fall back to.
        val a = app ?: return
        runCatching { wrap?.baseContext = a }
    }

    private fun gone() {
        view = null; platform = null; wrap = null
        _st.value = St()
        AudioFocusHub.unregister(SOURCE)
    }

    fun currentPlatform(): OnlinePlatform? = platform

    fun js(code: String) {
        runCatching { view?.evaluateJavascript(code, null) }
    }

    /** Pauses the page's media and marks the state paused right away, since
     *  the page's own events can lag a beat. */
    fun pause() {
        // Because playing is cleared here, the page's later pause report shows no falling edge, so
        // AudioFocusHub.stopped is not called for it.
        js("(function(){[].slice.call(document.querySelectorAll('video,audio')).forEach(function(m){try{m.pause()}catch(e){}})})();")
        _st.value = _st.value.copy(playing = false)
    }

    /** Claims audio focus first, then starts the page's media. */
    fun play() {
        // Focus is claimed before media starts; the page's willPlay claims it again when the
        // element plays.
        claim()
        js("(function(){var m=document.querySelector('video,audio');if(m)try{m.play()}catch(e){}})();")
    }

    /** Toggles play/pause; a pause is reported to the hub as a user pause. */
    fun toggle() {
        if (_st.value.playing) {
            pause(); runCatching { AudioFocusHub.userPause(SOURCE) }
        } else play()
    }

    /** Opens an https URL inside the signed-in WebView; YouTube URLs are
     *  refused. Returns whether it was loaded. */
    fun openUrl(url: String): Boolean {
        val v = view ?: return false
        // Only https is accepted, so http, about: and file URLs are refused.
        if (!url.startsWith("https://") || PlayPolicy.isYouTube(url)) return false
        // Claimed before loading because pages may autoplay without a gesture.
        claim()
        return runCatching { v.loadUrl(url); true }.getOrDefault(false)
    }

    /** Deliberately does nothing: video ids are never opened here. */
    fun openVideo(id: String) {
        // Never play YouTube: even a deep-link must not open YouTube's surface.
    }

    /** Ends the session: resets state, releases audio focus, then pauses the
     *  page's media, detaches the WebView from its parent and destroys it. */
    fun stop() {
        val v = view
        // Fields and state are reset before teardown, so state is idle even when no view exists.
        view = null; platform = null; wrap = null
        _st.value = St()
        runCatching { AudioFocusHub.stopped(SOURCE, true) }
        AudioFocusHub.unregister(SOURCE)
        // Flushed so the sign-in cookies persist past the session.
        runCatching { CookieManager.getInstance().flush() }
        v ?: return
        // Any failure inside skips the remaining steps, including destroy.
        v.runCatching {
            evaluateJavascript("(function(){[].slice.call(document.querySelectorAll('video,audio')).forEach(function(m){try{m.pause()}catch(e){}})})();", null)
            (parent as? ViewGroup)?.removeView(this)
            stopLoading()
            loadUrl("about:blank")
            destroy()
        }
    }
}
