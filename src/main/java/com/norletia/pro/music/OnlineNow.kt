package com.norletia.pro.music

import android.content.Context
import coil.Coil
import coil.request.ImageRequest
import com.norletia.pro.media.AudioFocusHub
import com.norletia.pro.privacy.SafeGuard
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Online Now Playing: picks the current music source (a linked tab, an open online
 * platform tab or a playing page) and plays related suggestions for it.
 */
object OnlineNow {

    enum class Kind { LINKED, ONLINE, PAGE }

    /** What to surface right now; null = nothing playing (render nothing). */
    data class Src(
        val kind: Kind,
        val tabId: String,
        val title: String,
        val artist: String,
        /** Provider-specific id when known; blank otherwise. */
        val knownId: String,
        val provider: String = "youtube",
        val url: String = ""
    ) {
        /**
         * Falls back to the title when no id is known, so two unidentified songs with the same
         * title on the same tab share a key.
         */
        val key: String get() = "$kind|$tabId|$provider|${knownId.ifBlank { title }}"
        val prov: OnlineProvider? get() = OnlineProviders.byId(provider)
        /** Cached related items for a known YouTube or Dailymotion id; null otherwise. */
        fun cachedList(): List<YtRelated.Item>? =
            if (knownId.isBlank()) null
            else when (provider) {
                "youtube" -> YtRelated.cached(knownId)
                "dailymotion" -> YtRelated.cached("dm:$knownId")
                else -> null
            }
    }

    /** Pure source selection: linked tab first, then the online tab, then a playing page. */
    fun pick(
        owner: String?,
        linkedActive: Boolean,
        linkedTab: String,
        linkedId: String,
        linkedTitle: String,
        linkedArtist: String,
        online: OnlineWeb.St,
        pageSource: String?,
        pageTitle: String,
        pageArtist: String,
        pagePlaying: Boolean
    ): Src? = when {
        // A linked tab wins when no owner is set or the owner is that same tab.
        linkedActive && (owner == null || owner == "tab:$linkedTab") ->
            Src(Kind.LINKED, linkedTab, linkedTitle, linkedArtist, linkedId)
        owner == "online" && online.alive -> {
            val prov = OnlineProviders.forUrl(online.url)
            Src(Kind.ONLINE, "", online.title, online.artist,
                knownId = prov?.idFrom(online.url).orEmpty(),
                provider = prov?.id ?: "web",
                url = online.url)
        }
        // A page counts only when the owner is exactly that tab and it is playing or still has a
        // title.
        owner != null && owner.startsWith("tab:") && pageSource != null &&
            owner == "tab:$pageSource" && (pagePlaying || pageTitle.isNotBlank()) ->
            Src(Kind.PAGE, pageSource, pageTitle, pageArtist, knownId = "")
        else -> null
    }

    /** Search string from the title (platform suffix stripped) plus a usable artist. */
    fun query(title: String, artist: String): String {
        // Drops a trailing platform suffix, e.g. "Song - YouTube Music" becomes "Song".
        val t = title.replace(Regex("""\s*[-–|]\s*(YouTube( Music)?|Spotify|JioSaavn|Gaana|SoundCloud|Wynk Music)\s*$""",
            RegexOption.IGNORE_CASE), "").trim()
        // Skips artists containing a dot, "Unknown artist", or text already in the title, e.g.
        // title "Song by Foo" with artist "Foo" gives "Song by Foo".
        val a = artist.takeIf { it.isNotBlank() && !it.contains('.') &&
            !it.equals("Unknown artist", true) && !t.contains(it, true) }
        return listOf(t, a ?: "").filter { it.isNotBlank() }.joinToString(" ")
    }

    /** Video id of the page currently loaded in [tabId], read from location.href;
     *  blank when the evaluator is unavailable, fails or takes longer than 2.5s. */
    suspend fun pageVideoId(tabId: String): String = withContext(Dispatchers.Main) {
        withTimeoutOrNull(2500) {
            // The isActive checks stop a double resume when the callback arrives after the
            // fallback or after the timeout.
            suspendCancellableCoroutine { k ->
                val installed = runCatching {
                    WebMusicPro.evalJs?.invoke(tabId, "location.href", { raw ->
                        if (k.isActive) k.resume(YtAudio.videoId(raw?.trim('"')))
                    })
                }.getOrNull() == true
                // When evalJs is missing or does not return true, the callback is not counted on
                // and this resolves blank at once.
                if (!installed && k.isActive) k.resume("")
            }
        } ?: ""
    }

    /**
     * A title whose check throws is kept.
     */
    fun safe(list: List<YtRelated.Item>): List<YtRelated.Item> =
        list.filter { runCatching { !SafeGuard.titleIsAdult(it.title) }.getOrDefault(true) }

    /** Preloads suggestion artwork; audio prefetch only for linked playback. */
    fun warm(ctx: Context, src: Src, items: List<YtRelated.Item>) {
        if (items.isEmpty()) return
        runCatching {
            val loader = Coil.imageLoader(ctx)
            items.take(12).forEach {
                loader.enqueue(ImageRequest.Builder(ctx).data(it.thumb).build())
            }
        }
        if (src.kind == Kind.LINKED)
            runCatching { YtAudio.prefetch(items.take(2).map { it.id }) }
    }

    /** Plays suggestion [id] through the source it belongs to; false when nothing was started. */
    fun play(ctx: Context, src: Src, id: String,
             provider: String = "youtube"): Boolean = runCatching {
        when (src.kind) {
            Kind.LINKED -> WebMusicPro.playSuggestion(id)
            // YouTube suggestions for an online tab are not started here and return false.
            Kind.ONLINE -> if (provider != "youtube")
                OnlineProviders.byId(provider)?.playUrl(id, src.url)
                    ?.takeIf { it.isNotBlank() }?.let { OnlineWeb.openUrl(it) } ?: false
            else false
            Kind.PAGE -> {
                // Stays on the current host when already on YouTube, otherwise goes to m.youtube.com.
                AudioFocusHub.userIntent("tab:${src.tabId}")
                // The encoding turns quotes into escapes, so the id cannot end the script's string
                // literal.
                val safeId = URLEncoder.encode(id, "UTF-8")
                WebMusicPro.evalJs?.invoke(src.tabId,
                    "try{location.assign((location.host.indexOf('youtube')>=0?'':'https://m.youtube.com')+'/watch?v=$safeId')}catch(e){}"
                ) { /* result not needed */ } == true
            }
        }
    }.getOrDefault(false)
}
