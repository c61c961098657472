package com.norletia.pro.downloads

import com.norletia.pro.browser.MediaPolicy
import com.norletia.pro.music.YtAudio

/**
 * The one download chain both engines confirm through. Pure logic with no Android types
 * beyond [DownloadPrompt.Option].
 *
 * Chain: protected-skip → YouTube-option injection → back-off retry (page source, then a refreshed
 * link, then the YouTube extraction engines) → a reason that lists every step actually tried.
 */
object DlChain {

    /** Kind of the synthetic option injected for a YouTube page. */
    const val YT_KIND = "yt"

    const val DRM_REASON = "This video is DRM-protected."
    private const val YT_SABR_REASON: String =
        "YouTube is streaming this video with its protected SABR/UMP protocol, so the phone " +
                "never sees a downloadable file URL. Download isn't possible for this video (it " +
                "still plays)."

    /** True when [reason] mentions DRM, except for the SABR streaming reason. */
    fun isDrm(reason: String?): Boolean =
        reason != null && reason.contains("DRM", ignoreCase = true) && reason != YT_SABR_REASON

    /** The synthetic best-quality option for [pageUrl], or null when it has no YouTube video id. */
    fun ytOption(pageUrl: String?): DownloadPrompt.Option? {
        if (pageUrl == null) return null
        val id = YtAudio.videoId(pageUrl)
        if (id.isEmpty()) return null
        return DownloadPrompt.Option(
            label = "YouTube · best quality → MP4",
            url = "https://www.youtube.com/watch?v=$id",
            kind = YT_KIND, mime = "video/mp4", ext = "mp4",
        )
    }

    /**
     * Injects the YouTube option into a sniffed [req] while keeping the protected-page guarantee:
     * DRM and entitlement-restricted pages get the request unchanged. Adding the option also solves
     * the "protected segments" case — the extraction engines fetch the whole file another way.
     */
    fun augment(req: DownloadPrompt.Request): DownloadPrompt.Request {
        // Protected pages are checked before any option is added, so they are returned unchanged.
        if (isDrm(req.blockedReason)) return req
        if (MediaPolicy.isDownloadRestricted(req.pageUrl, req.referer)) return req
        val yt = ytOption(req.pageUrl) ?: return req
        // Never adds a second YouTube option when one is already present.
        if (req.options.any { it.kind == YT_KIND }) return req
        return req.copy(
            options = req.options + yt,
            blockedReason = null,
            note = req.note ?: if (req.blockedReason == YT_SABR_REASON) {
                "YouTube streams this video in protected pieces — the app fetches the full file another way."
            } else null,
        )
    }

    /**
     * Re-ask the player for a fresh address for each stored option, replacing links that rotated.
     * Synthetic options (YouTube, on-device) pass through untouched. Returns the whole list with the
     * changed options, or emptyList when nothing changed — so callers can skip a pointless extra
     * download attempt.
     */
    fun refreshed(
        options: List<DownloadPrompt.Option>,
        fresher: (String) -> String?,
    ): List<DownloadPrompt.Option> {
        var changed = false
        val out = options.map { opt ->
            if (opt.kind == YT_KIND || opt.kind == "local") return@map opt
            // A throwing fresher counts the same as null, so one bad option never aborts the
            // refresh of the others.
            val newUrl = runCatching { fresher(opt.url) }.getOrNull()
            val newAudio = if (opt.audioUrl.isNotBlank()) runCatching { fresher(opt.audioUrl) }.getOrNull() else null
            if ((newUrl != null && newUrl != opt.url) || (newAudio != null && newAudio != opt.audioUrl)) {
                changed = true
                opt.copy(url = newUrl ?: opt.url, audioUrl = newAudio ?: opt.audioUrl)
            } else opt
        }
        // An empty list means no link changed, not that there were no options. A null or identical
        // answer from fresher keeps the old URL.
        return if (changed) out else emptyList()
    }

    /** The honest failure reason: retries plus the ordered steps that were actually tried. */
    fun failureReason(steps: List<String>, rounds: Int): String {
        // distinct keeps each step's first occurrence in order, and at most six steps reach the
        // message.
        val tried = steps.distinct().take(6).joinToString("; ")
        return "Download failed after $rounds attempt${if (rounds == 1) "" else "s"}. " +
                "Tried: $tried. Play the video for a few seconds and try again."
    }

    /**
     * Runs the chain. Pure control flow injected with the platform pieces:
     *
     * @param tryOptions one engine attempt against a request
     * @param fresher re-asks the player for a fresh absolute URL (null = gone)
     * @param ytResolve YouTube extraction → the best pick for a video id (null = none)
     * @param enqueueYt starts the video+audio pair download
     * @param sleep backs off between retry rounds
     * @param ytLog the extraction engines' concrete reasons, for an honest failure message
     */
    suspend fun run(
        req: DownloadPrompt.Request,
        index: Int,
        name: String,
        tryOptions: suspend (DownloadPrompt.Request, Int) -> DownloadPrompt.Outcome,
        fresher: (String) -> String?,
        ytResolve: suspend (String) -> YtAudio.AvPick?,
        enqueueYt: (YtAudio.AvPick, String) -> Unit,
        sleep: suspend (Long) -> Unit,
        ytLog: () -> List<String> = { emptyList() },
    ): DownloadPrompt.Outcome {
        // isDrm already proved blockedReason is non-null.
        if (isDrm(req.blockedReason)) return DownloadPrompt.Outcome.Failed(req.blockedReason!!)

        // withIndex keeps each option's original position so the chosen index can still be matched
        // after the YouTube option is removed.
        val fileOpts = req.options.withIndex().filter { it.value.kind != YT_KIND }
        val yt = req.options.firstOrNull { it.kind == YT_KIND }
        if (fileOpts.isEmpty() && yt == null) {
            return DownloadPrompt.Outcome.Failed(
                req.blockedReason
                    ?: "No downloadable file was found here — start playback and tap Download again.",
            )
        }

        val steps = ArrayList<String>()
        var rounds = 0
        // Three rounds, with no wait before the first. When all fail, rounds is 3.
        for (delay in BACKOFF_MS) {
            if (delay > 0) sleep(delay)
            rounds++
            if (fileOpts.isNotEmpty()) {
                val attempt = req.copy(options = fileOpts.map { it.value }, blockedReason = null)
                // Position of the chosen option among the file options, falling back to the first.
                val selected = fileOpts.indexOfFirst { it.index == index }.coerceAtLeast(0)
                when (val outcome = tryOptions(attempt, selected)) {
                    is DownloadPrompt.Outcome.Started -> return outcome
                    is DownloadPrompt.Outcome.Failed -> steps += "page source: ${outcome.message.take(90)}"
                    else -> Unit
                }
                val refreshedOpts = refreshed(attempt.options, fresher)
                if (refreshedOpts.isNotEmpty()) {
                    when (val outcome = tryOptions(attempt.copy(options = refreshedOpts), selected)) {
                        is DownloadPrompt.Outcome.Started -> return outcome
                        is DownloadPrompt.Outcome.Failed -> steps += "refreshed link: ${outcome.message.take(90)}"
                        else -> Unit
                    }
                } else if (rounds == 1) {
                    // Recorded only in the first round, so the same note isn't repeated each
                    // round.
                    steps += "refreshed link: none newer"
                }
            }
            if (yt != null) {
                val vid = YtAudio.videoId(yt.url)
                val pick = runCatching { ytResolve(vid) }.getOrNull()
                if (pick != null) {
                    runCatching {
                        // "clip.mp4 " becomes "clip". A name with no dot is kept whole. A blank
                        // result falls back to the title, then "video".
                        val base = name.substringBeforeLast('.').trim().ifBlank { req.title.ifBlank { "video" } }
                        enqueueYt(pick, base)
                        val mp4 = if (pick.audio != null) " → MP4" else ""
                        // This return leaves run itself, because runCatching is inline. So
                        // onFailure only records a step when enqueueYt or building the result
                        // throws, and the loop then moves to the next round.
                        return DownloadPrompt.Outcome.Started(
                            "Downloading ${pick.height}p$mp4 — see Downloads",
                            req.options.indexOf(yt),
                        )
                    }.onFailure { e ->
                        steps += "YouTube: couldn't start (${e.message ?: e.javaClass.simpleName})"
                    }
                } else {
                    // Capped at 140 characters so the engines' log can't swamp the failure reason.
                    steps += "YouTube extraction: ${ytLog().joinToString(", ").ifBlank { "no client gave a plain URL" }.take(140)}"
                }
            }
        }
        return DownloadPrompt.Outcome.Failed(failureReason(steps, rounds))
    }

    /** Mutable step log. */
    class Steps { val log: MutableList<String> = ArrayList() }

    /** Quick, then patient; each round also re-asks the player and re-runs the YouTube engines. */
    val BACKOFF_MS = listOf(0L, 1_500L, 4_000L)
}
