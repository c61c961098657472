package com.norletia.pro

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintManager
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.ExternalLinkMode
import com.norletia.pro.browser.openUrlInBackgroundTab
import com.norletia.pro.browser.webViews
import com.norletia.pro.media.FullscreenZoom
import com.norletia.pro.browser.WebHostActivityBridge
import com.norletia.pro.intro.Intro
import com.norletia.pro.keepalive.AutoSleep
import com.norletia.pro.media.PipDiag
import com.norletia.pro.media.PipHandoff
import com.norletia.pro.media.PipMath
import com.norletia.pro.media.PipParamsGate
import com.norletia.pro.media.PipStream

/**
 * The launcher activity: creates the app's one [BrowserViewModel], shows the root content
 * ([OnCreateSurfaceContent]), hosts the tabs' fullscreen views, permission prompts and file
 * chooser for the web pages, and runs the picture-in-picture watchers and the WebView → Media3
 * hand-off that the Pip* files of this package define.
 */
class MainActivity : ComponentActivity(), WebHostActivityBridge {

    val browserVm: BrowserViewModel by ViewModelLazy(
        BrowserViewModel::class,
        ViewModelStoreGetter(this),
        ViewModelFactoryGetter(this),
        ViewModelExtrasGetter(null, this),
    )

    /** Each PiP entry or exit starts a new generation; checks of an older one stop. */
    var pipCheckGen = 0
    /** Consecutive stalled checks while playback is wanted. */
    var pipStalls = 0
    /** Media3 take-overs during this floating session. */
    var pipTakeovers = 0
    /** The hand-off step waiting for the Media3 overlay to become ready. */
    var pendingMedia3: PipHandoff.Step? = null
    /** Where floating playback is now. */
    var handoff = PipHandoff.State()

    private var lastPipSig: PipParamsGate.Sig? = null
    private var screenOff: ScreenOffReceiver? = null
    private var customView: View? = null
    private var customHidden: (() -> Unit)? = null
    private var permCallback: ((Boolean) -> Unit)? = null
    private var fileCallback: ((Array<Uri>?) -> Unit)? = null

    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
            permCallback?.invoke(r.isNotEmpty() && r.values.all { it }); permCallback = null
        }
    private val fileLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            fileCallback?.invoke(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
            fileCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        browserVm.webViews.attachActivity(this)
        browserVm.webViews.activityBridge = this
        val showIntro = Intro.shouldShow(this, intent, savedInstanceState != null)
        val root = OnCreateSurfaceContent(this, showIntro)
        setContent { com.norletia.pro.ui.theme.NorletiaProTheme { root() } }
        openFromIntent(intent)
        lifecycleScope.launch { PipEnterWatcher(this@MainActivity).run() }
        lifecycleScope.launch { PipExitWatcher(this@MainActivity).run() }
        lifecycleScope.launch { PipFlagWatcher(this@MainActivity).run() }
        lifecycleScope.launch {
            val mapper = PipSnapshotMapper()
            val prefetcher = PipPrefetcher(this@MainActivity)
            browserVm.state
                .map { mapper.snapshot(browserVm.tabUrl(it.activeTabId), it) }
                .distinctUntilChanged()
                .collect { prefetcher.onSnapshot(it) }
        }
        // The brightness sheet's value applies to this window; a negative one follows the system.
        lifecycleScope.launch {
            browserVm.state.map { it.windowBrightness }.distinctUntilChanged().collect { b ->
                window.attributes = window.attributes.also { it.screenBrightness = if (b < 0f) -1f else b }
            }
        }
        // ACTION_SCREEN_OFF reaches only receivers registered at run time.
        screenOff = ScreenOffReceiver().also {
            runCatching { registerReceiver(it, IntentFilter(Intent.ACTION_SCREEN_OFF)) }
        }
        // Sleep pauses what AutoSleep.plan names; the user's next input wakes it (onUserInteraction).
        val sleep = SleepWork(browserVm)
        AutoSleep.onSleep = sleep
        AutoSleep.onWake = sleep::wake
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        AutoSleep.touch()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openFromIntent(intent)
    }

    /**
     * A VIEW intent (a link, a MiniApps shortcut, a download or media notification) opens its URL
     * where Settings › "Open links from other apps in …" says ([ExternalLinkMode]).
     */
    private fun openFromIntent(i: Intent?) {
        val url = i?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString ?: return
        if (!url.startsWith("http")) return
        when (ExternalLinkMode.get(this)) {
            ExternalLinkMode.CURRENT -> browserVm.navigateTo(url)
            ExternalLinkMode.BACKGROUND -> browserVm.openUrlInBackgroundTab(url)
            else -> browserVm.openUrlInNewTab(url)
        }
    }

    override fun onStart() {
        super.onStart()
        browserVm.webViews.setBackground(false)
        // Coming back wakes sleeping pages as input does.
        AutoSleep.touch()
    }

    override fun onStop() {
        browserVm.webViews.setBackground(true)
        AutoSleep.enter(AutoSleep.why(System.currentTimeMillis() - AutoSleep.lastInput, minimized = true, screenOn = true))
        super.onStop()
    }

    override fun onDestroy() {
        screenOff?.let { runCatching { unregisterReceiver(it) } }
        browserVm.webViews.detachActivity(this)
        if (browserVm.webViews.activityBridge === this) browserVm.webViews.activityBridge = null
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        browserVm.webViews.trimForMemory(level)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app while the page's video plays floats it, as the video FAB does.
        if (pageVideoPlaying()) runCatching { pipParams()?.let { enterPictureInPictureMode(it) } }
    }

    // ── picture-in-picture ──────────────────────────────────────────────

    /** Whether the active tab's main video is playing. */
    fun pageVideoPlaying(): Boolean = browserVm.state.value.mainVideo?.playing == true

    /** Params for floating the active tab's video: its aspect ratio, clamped to what PiP allows. */
    fun pipParams(): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val m = browserVm.state.value.mainVideo
        val (w, h) = PipMath.aspect(m?.videoWidth ?: 0, m?.videoHeight ?: 0)
        val b = PictureInPictureParams.Builder().setAspectRatio(Rational(w, h))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(pageVideoPlaying())
        return b.build()
    }

    /** Pushes new PiP params only when their signature changed. */
    fun updatePipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val m = browserVm.state.value.mainVideo
        val (w, h) = PipMath.aspect(m?.videoWidth ?: 0, m?.videoHeight ?: 0)
        val sig = PipParamsGate.Sig(w, h, pageVideoPlaying(), pageVideoPlaying(), null)
        if (!PipParamsGate.shouldSet(lastPipSig, sig)) return
        lastPipSig = sig
        runCatching { pipParams()?.let { setPictureInPictureParams(it) } }
    }

    /** Starts a quality check of the floating WebView for generation [gen]. */
    fun startPipStream(gen: Int) {
        if (gen != pipCheckGen) return
        val tab = browserVm.state.value.activeTabId
        browserVm.webViews.pipQuality(tab, PipCheckScheduler(gen, this, tab))
    }

    /** Logs the page's keep-playing statistics for [tab], prefixed by [why]. */
    fun pipLogStats(tab: String, why: String) {
        browserVm.webViews.pipKeepStats(tab, PipLogStatsCallback(why))
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        val tab = browserVm.state.value.activeTabId
        pipCheckGen++
        pipStalls = 0
        if (inPip) {
            pipTakeovers = 0
            pendingMedia3 = null
            handoff = PipHandoff.enterFloat(handoff, tab, pageVideoPlaying()).state
            browserVm.webViews.pipVideo(tab, true)
            PipDiag.log("float tab=$tab playing=${handoff.wantPlay}")
            startPipStream(pipCheckGen)
        } else {
            // Back in the browser: a Media3 session hands its position back to the page.
            PipStream.end()?.let { (pos, playing) ->
                if (pos >= 0) browserVm.webViews.pipResumePage(handoff.tabId.ifBlank { tab }, pos, playing)
            }
            browserVm.webViews.pipVideo(tab, false)
            pendingMedia3 = null
            handoff = PipHandoff.State()
            PipDiag.log("unfloat tab=$tab")
        }
    }

    /** The Media3 overlay took over: the page holds its video while Media3 plays. */
    fun pipMedia3Ready() {
        val step = pendingMedia3 ?: return
        pendingMedia3 = null
        handoff = step.state
        browserVm.webViews.pipPausePage(step.state.tabId)
    }

    /** The Media3 overlay failed or ended at [positionMs]: playback goes back to the page. */
    fun pipMedia3Done(positionMs: Long) {
        val tab = handoff.tabId.ifBlank { browserVm.state.value.activeTabId }
        pendingMedia3 = null
        browserVm.webViews.pipResumePage(tab, positionMs, handoff.wantPlay)
        handoff = handoff.copy(where = PipHandoff.Where.FLOAT_WEB, posMs = positionMs)
        startPipStream(pipCheckGen)
    }

    /** The Media3 session was dropped before it was shown: the page keeps playing. */
    fun pipMedia3Abandoned() {
        pendingMedia3 = null
    }

    // ── WebHostActivityBridge ───────────────────────────────────────────

    override fun showCustomView(view: View, zoom: FullscreenZoom.Sink?, onHidden: () -> Unit) {
        hideCustomView()
        customView = view
        customHidden = onHidden
        (window.decorView as ViewGroup).addView(
            view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    override fun hideCustomView() {
        val v = customView ?: return
        customView = null
        runCatching { (v.parent as? ViewGroup)?.removeView(v) }
        customHidden?.also { customHidden = null }?.invoke()
    }

    override fun isCustomViewShowing(): Boolean = customView != null

    override fun requestRuntimePermissions(perms: Array<String>, callback: (Boolean) -> Unit) {
        // No permission counts as granted in advance: each request goes to the system prompt.
        if (perms.isNotEmpty() && perms.all(RuntimePermissionFilter)) { callback(true); return }
        permCallback?.invoke(false)
        permCallback = callback
        runCatching { permLauncher.launch(perms) }.onFailure { permCallback = null; callback(false) }
    }

    override fun launchFileChooser(intent: Intent, callback: (Array<Uri>?) -> Unit): Boolean {
        fileCallback?.invoke(null)
        fileCallback = callback
        return runCatching { fileLauncher.launch(intent) }.isSuccess.also { if (!it) fileCallback = null }
    }

    override fun printWebView(webView: WebView, jobName: String): Boolean = runCatching {
        val pm = getSystemService(PRINT_SERVICE) as PrintManager
        pm.print(jobName, webView.createPrintDocumentAdapter(jobName), null)
        true
    }.getOrDefault(false)
}
