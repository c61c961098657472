package com.norletia.pro.media

import android.content.Context
import android.media.AudioManager
import com.norletia.pro.PlayPolicy
import com.norletia.pro.shop.AdminConfigRepository
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

// VideoFab için video tespiti. İki kaynak birleşir:
//  • report(): sayfadaki DOM tarayıcısının JSON sinyali.
//  • reportNative(): native oynatıcıdan gelen oynatma bildirimi ("n" önekli doc).
object VideoFab {
    data class Signal(
        val tabId: String,
        val video: Boolean,
        val playing: Boolean,
        val durationSec: Int,
        val inPageButton: Boolean,
        val pageUrl: String,
        val at: Long,
        val doc: String = "",      // belge etiketi; "n" önekli = native yol.
        val pid: Int = 0,          // birincil videonun kimliği.
        val ms: Boolean = false,
    )

    // Sinyalin geçerli sayıldığı süre.
    const val TTL_MS = 7_000L
    const val BLINK_MS = 11_000L
    const val TAP_MS = 4_500L
    // Son dokunuş zamanı.
    val tapAt = MutableStateFlow(0L)
    // Kullanıcının zaten açtığı sayfa anahtarları (süreç ömrü boyunca).
    private val opened = Collections.synchronizedSet(HashSet<String>())

    /**
     * Blank keys are never stored or reported as opened.
     */
    fun markOpened(pageKey: String) { if (pageKey.isNotBlank()) opened += pageKey }
    fun wasOpened(pageKey: String): Boolean = pageKey.isNotBlank() && opened.contains(pageKey)
    // shownAt'tan beri 500ms'lik evrelerde tam opak / soluk arasında geçiş.
    fun blinkAlpha(shownAt: Long, now: Long): Float =
        if ((((now - shownAt).coerceAtLeast(0L) / 500L) % 2L) == 0L) 1f else 0.4f

    private val blinkHost = ConcurrentHashMap<String, String>()

    // Sekme başına sayfa yükleme sayacı.
    private val loadGen = ConcurrentHashMap<String, Int>()

    val floatRequest = MutableStateFlow(0L)
    val unfloatRequest = MutableStateFlow(0L)

    fun requestFloat() {
        // The counter rises on each call, so every request emits a distinct StateFlow value.
        floatRequest.value = floatRequest.value + 1L
    }

    fun requestUnfloat() {
        unfloatRequest.value = unfloatRequest.value + 1L
    }

    // shownAt yoksa ya da BLINK_MS henüz dolmadıysa true.
    fun inBlinkWindow(shownAt: Long, now: Long): Boolean =
        shownAt <= 0L || (now - shownAt) in 0 until BLINK_MS

    fun report(tabId: String, json: String, now: Long = System.currentTimeMillis()) {
        val sig = parse(tabId, json, now) ?: return
        if (PlayPolicy.noBackgroundMedia(sig.pageUrl)) return
        // A tap is recorded only after parsing succeeds and the page passes the policy check.
        try { if (JSONObject(json).optInt("t") == 1) tapAt.value = now } catch (_: Throwable) {}
        val old = signal.value
        signal.value = merge(old, sig)
    }

    val signal = MutableStateFlow<Signal?>(null)

    fun parse(tabId: String, json: String, now: Long): Signal? = runCatching {
        val o = JSONObject(json)
        Signal(
            tabId = tabId,
            video = o.optInt("v") == 1,
            playing = o.optInt("p") == 1,
            durationSec = o.optInt("d").coerceAtLeast(0),
            inPageButton = o.optInt("b") == 1,
            pageUrl = o.optString("page"),
            at = now,
            doc = o.optString("doc").take(32),
            pid = o.optInt("pid").coerceAtLeast(0),
            ms = o.optInt("ms") == 1,
        )
    }.getOrNull()

    // Sinyal verilen sekmeye ait, video içeriyor ve TTL içinde mi.
    fun signalShows(sig: Signal?, tabId: String?, now: Long): Boolean {
        if (sig == null || tabId == null) return false
        if (sig.tabId != tabId || !sig.video) return false
        // The video must be playing, have a known duration, or carry the ms flag.
        if (!(sig.playing || sig.durationSec > 0 || sig.ms)) return false
        // A timestamp later than now, for example after a clock change, fails this check.
        return (now - sig.at) in 0..TTL_MS
    }

    fun visible(
        sig: Signal?,
        activeTabId: String?,
        now: Long,
        legacy: Boolean,
        showHome: Boolean,
        showResults: Boolean,
        inPip: Boolean = false,
    ): Boolean {
        if (showHome || showResults || inPip) return false
        if (!AdminConfigRepository.enabled("video_dl")) return false
        return legacy || signalShows(sig, activeTabId, now)
    }

    // Video içermeyen sinyal, aynı sekme ve sayfadaki eski sinyali temizler.
    fun merge(old: Signal?, new: Signal): Signal? = when {
        // A video signal always replaces the old one, even from another tab.
        new.video -> new
        old == null -> null
        // A non-video report for the same tab and page clears the signal. One for another tab or
        // page keeps the old signal.
        old.tabId == new.tabId && old.pageUrl == new.pageUrl -> null
        else -> old
    }

    fun host(u: String) = u.substringAfter("://").substringBefore('/').substringBefore(':')
        .lowercase(Locale.ROOT).removePrefix("www.").removePrefix("m.")

    // Host başına yanıp sönmeyi ilk talep eden anahtar alır.
    fun claimBlink(pageUrl: String, key: String): Boolean {
        val h = host(pageUrl)
        // A URL with no host can always blink.
        if (h.isBlank()) return true
        // The first key to claim a host keeps it. The same key can claim again, and other keys are
        // refused.
        val prev = blinkHost.putIfAbsent(h, key)
        return prev == null || prev == key
    }

    // 1 = USAGE_MEDIA, 0 = USAGE_UNKNOWN, 14 = USAGE_GAME
    fun nativeAudible(usages: List<Int>): Boolean =
        usages.any { it == 1 || it == 0 || it == 14 }

    /**
     * Any failure reading playback configurations counts as not audible.
     */
    fun nativeAudible(ctx: Context): Boolean = runCatching {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        nativeAudible(am.activePlaybackConfigurations.map { it.audioAttributes.usage })
    }.getOrElse { false }

    /** WebViewClient.onPageStarted — yeni belge geçişi: gen++. */
    fun onPageStarted(tabId: String) {
        // A tab with no entry starts at 1 on its first page load.
        loadGen[tabId] = (loadGen[tabId] ?: 0) + 1
        val s = signal.value ?: return
        // Only native signals for this tab are dropped on navigation. DOM signals are left to
        // merge and the TTL.
        if (s.tabId == tabId && s.doc.startsWith("n")) signal.value = null
    }

    fun reportNative(tabId: String, pageUrl: String, track: String, now: Long = System.currentTimeMillis()) {
        if (PlayPolicy.noBackgroundMedia(pageUrl)) return
        val old = signal.value
        // Aynı sekmede hâlâ geçerli bir DOM sinyali varsa native sinyal onu ezmez.
        if (old?.tabId == tabId && !old.doc.startsWith("n")) {
            if (signalShows(old, tabId, now)) return
        }
        val g = loadGen[tabId] ?: 0
        // Native signals are tagged "n" plus the tab's load count, so onPageStarted can clear
        // them. Track hashes are masked non-negative, e.g. a hash of -5 becomes 2147483643.
        signal.value = Signal(
            tabId = tabId,
            video = true,
            playing = true,
            durationSec = 0,
            inPageButton = false,
            pageUrl = pageUrl,
            at = now,
            doc = "n$g",
            pid = track.hashCode() and 0x7fffffff,
            ms = true,
        )
    }
}
