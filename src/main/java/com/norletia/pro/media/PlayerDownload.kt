package com.norletia.pro.media

import com.norletia.pro.downloads.DlNames
import com.norletia.pro.downloads.DownloadPrompt
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Build the download picker for a hooked video player.
 *
 * Pure (no Android context).
 */
object PlayerDownload {

    /** Alpha of the faint (not downloadable) state. */
    const val FAINT_ALPHA = 0.22f

    /** The moment of the last tap on the player's download control. */
    @Volatile
    var lastTapAt: Long = 0L

    /** Marks the prompt request faint when the source can't be downloaded. */
    fun forFaint(req: DownloadPrompt.Request, canDownload: Boolean): DownloadPrompt.Request =
        if (canDownload) req else req.copy(restricted = true)

    private fun http(u: String) = u.startsWith("http://", true) || u.startsWith("https://", true)

    /**
     * Ordered, de-duped downloadable candidates for [playingUrl]/[originalUrl]. [sources] (sorted best→worst
     * by [PlayerQuality]) come first so a specific quality is preselected + saved; then the page's current and
     * original sources as one-tap fallbacks. Non-HTTP entries are skipped here —
     * an empty result means nothing is downloadable.
     */
    fun options(
        playingUrl: String,
        originalUrl: String,
        sources: List<PlayerQuality.Source>,
    ): List<DownloadPrompt.Option> {
        val out = mutableListOf<DownloadPrompt.Option>()
        fun add(label: String, url: String, kind: String, height: Int, audio: String) {
            if (!http(url)) return
            // The first occurrence of a URL wins, so a sorted quality source keeps its label and
            // height over the fallback entries added later.
            if (out.any { it.url == url }) return
            // Only the kinds hls, dash and av are taken from the caller. Any other kind is derived
            // from the URL.
            val k = if (kind in setOf("hls", "dash", "av")) kind else DownloadPrompt.kindFor(url, null)
            val direct = k == "direct"
            // Streams are saved as MP4, which is why the default label reads "HLS → MP4".
            val ext = if (direct) DlNames.extFromUrl(url, "") else "mp4"
            out += DownloadPrompt.Option(
                label = label.ifBlank {
                    if (k == "direct") "This video" + (if (ext.isBlank()) "" else " · ${ext.uppercase()}") else "${k.uppercase()} → MP4"
                },
                url = url,
                kind = k,
                "",
                ext,
                heightPx = height,
                audioUrl = audio,
            )
        }
        for (s in PlayerQuality.sorted(sources)) add(s.label, s.url, s.kind, s.heightPx, s.audioUrl)
        // A blank label gets a generated one. A URL already listed among the sources is not added
        // again.
        add("", playingUrl, "", 0, "")
        add("", originalUrl, "", 0, "")
        return out
    }

    /** What a download tap does: show a prompt (if there's something downloadable) or a toast. */
    sealed class Action {
        data class Prompt(val request: DownloadPrompt.Request) : Action()
        data class Toast(val message: String) : Action()
    }

    /**
     * Decide what a Download tap does. [playingUrl]/[originalUrl] are the player's current/original source URLs,
     * [title] the page title (sanitized here), [sources] the quality options; [referer] (if HTTP, else the first
     * option's URL) and [userAgent] pass through to the prompt. No downloadable source yields an honest, specific toast.
     */
    fun action(
        playingUrl: String?,
        originalUrl: String?,
        title: String,
        referer: String?,
        userAgent: String?,
        sources: List<PlayerQuality.Source>,
    ): Action {
        val playing = playingUrl.orEmpty().trim()
        val original = originalUrl.orEmpty().trim()
        val opts = options(playing, original, sources)
        if (opts.isEmpty()) {
            // The toast describes the playing URL, or the original URL when the playing one is
            // blank.
            val hint = playing.ifBlank { original }
            val msg = when {
                hint.isBlank() -> "Can't download: this player has no source URL."
                hint.startsWith("content://") || hint.startsWith("file://") || hint.startsWith("/") ->
                    "This video is already saved on your device."
                hint.startsWith("blob:") || hint.startsWith("data:") ->
                    "This video streams through the page's own player (blob) — no downloadable file URL was exposed."
                else -> "Can't download this source (${hint.substringBefore(':')})."
            }
            return Action.Toast(msg)
        }
        // A non-HTTP or missing referer falls back to the first option's URL. opts is non-empty
        // here, so first() cannot throw.
        val ref = referer?.takeIf(::http) ?: opts.first().url
        val req = DownloadPrompt.Request(
            host = "player",
            title = MainVideoParser.sanitizeTitle(title.ifBlank { "norletia_video" }, "video"),
            pageUrl = ref,
            referer = ref,
            userAgent = userAgent,
            options = opts,
        )
        return Action.Prompt(req)
    }
}

/**
 * Player tap: a click target that claims the whole gesture on the Initial pass, so a
 * nested clickable parent cannot swallow the tap.
 */
internal fun Modifier.claimedTap(label: String, onTap: () -> Unit): Modifier =
    this.semantics { role = Role.Button; contentDescription = label; onClick { onTap(); true } }
        .pointerInput(Unit) {
            // Initial runs parent-to-child, so this modifier sees each pointer event before any
            // nested clickable does.
            val pass = PointerEventPass.Initial
            awaitEachGesture {
                // requireUnconsumed = false still starts the gesture when another handler has
                // already consumed the down.
                val down = awaitFirstDown(requireUnconsumed = false, pass = pass)
                down.consume()
                var inside = true
                while (true) {
                    val event = awaitPointerEvent(pass)
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    // Every change is consumed so that no other handler on the later passes acts
                    // on this gesture.
                    event.changes.forEach { it.consume() }
                    // For a 100×50 box and 24px of slop, release points from (-24, -24) to (124,
                    // 74) count as inside.
                    inside = tapReleaseInside(
                        change.position.x, change.position.y,
                        size.width.toFloat(), size.height.toFloat(), 24.dp.toPx()
                    )
                    // Only the position at release decides the tap; leaving and coming back into
                    // bounds still fires.
                    if (!change.pressed) break
                }
                // Fire on release (not on touch-down), if the last position is still within
                // the bounds widened by a 24dp tolerance.
                if (inside) onTap()
            }
        }

/** True when (x, y) lies inside a w×h box grown by [slopPx] on every side. */
fun tapReleaseInside(x: Float, y: Float, w: Float, h: Float, slopPx: Float): Boolean =
    x >= -slopPx && y >= -slopPx && x <= w + slopPx && y <= h + slopPx
