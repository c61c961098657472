package com.norletia.pro.downloads

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.browser.MediaPolicy
import com.norletia.pro.convert.ConvOpt
import com.norletia.pro.convert.Converter
import com.norletia.pro.media.VideoFab
import com.norletia.pro.media.MediaProbe
import com.norletia.pro.media.VideoSource
import com.norletia.pro.music.YtAudio
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Download-prompt state and the download-flow helpers behind it.
 */
object DownloadPrompt {
    /** A snapshot of one download prompt. `host` = "main" or "player". */
    data class Request(
        val id: String = UUID.randomUUID().toString(),
        val host: String = "main",                      // "main" or "player"
        val title: String,
        val pageUrl: String?,                           // page the captures came from (policy/filename source)
        val referer: String?,
        val userAgent: String?,
        val options: List<Option>,
        val blockedReason: String? = null,              // why nothing here can be downloaded
        val contentDisposition: String? = null,         // direct-URL responses: server filename hint
        val note: String? = null,                        // policy notice shown on the dialog
        val restricted: Boolean = false                  // site download policy applies
    )

    data class Option(
        val label: String,
        val url: String,
        val kind: String = "direct",
        val mime: String = "",
        val ext: String = "",
        val heightPx: Int = 0,
        val sizeBytes: Long = -1,
        val audioUrl: String = "",
        val localPath: String = "",                     // kind=local — copy-source path
        val userAgent: String = ""
    )

    data class PlayTarget(val url: String, val audioUrl: String?)

    @Volatile
    var pagePlay: (() -> Unit)? = null

    @Volatile
    var playerPause: (() -> Unit)? = null

    @Volatile
    var playerSwitch: ((String, String?) -> Unit)? = null

    /** Prompt opened via [show] on the "main" host. */
    var current by mutableStateOf<Request?>(null)

    /** Prompt opened via [show] on the "player" host. */
    var player by mutableStateOf<Request?>(null)

    /** Pending long-press link menu, as a pair of strings. */
    var linkMenu by mutableStateOf<Pair<String, String>?>(null)

    fun show(req: Request) {
        val clean = restrict(cleaned(req))
        if (clean.host == "player") player = clean else current = clean
    }

    /**
     * Site-download-policy gate: on restricted sites a media request keeps
     * only the options the policy still allows and carries a notice.
     */
    fun restrict(req: Request): Request {
        if (!MediaPolicy.isDownloadRestricted(
                req.pageUrl, req.referer, *req.options.map { it.url }.toTypedArray()
            )) return req
        // Non-media captures are left untouched.
        if (!isMediaRequest(req)) return req
        val allowed = req.options.filter { it.kind != "" }
        val site = MediaPolicy.siteName(req.pageUrl ?: req.options.firstOrNull()?.url)
        return req.copy(
            options = allowed,
            blockedReason = null,
            note = "Downloading isn't offered on $site (protected / not allowed). " +
                    "Use ♫ Music Pro for its sound.",
            restricted = true,
        )
    }

    /** True when the request is (or was captured from) actual media content. */
    fun isMediaRequest(req: Request): Boolean {
        if (req.options.isEmpty()) return true
        if (req.blockedReason == "YouTube is streaming this video with its protected SABR/UMP protocol, " +
            "so the phone never sees a downloadable file URL. Download isn't possible for this video (it still plays)."
        ) return true
        return req.options.any { o ->
            o.kind in setOf("", "", "", "") ||
                o.mime.startsWith("video/") || o.mime.startsWith("audio/") ||
                (o.ext.ifBlank { DlNames.extFromUrl(o.url, "") })
                    .lowercase(Locale.US) in MEDIA_EXT ||
                o.url.contains("googlevideo.com/videoplayback")
        }
    }

    private val MEDIA_EXT = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    )

    /** Cleans the title and every option label. */
    fun cleaned(req: Request): Request {
        val title = LabelText.clean(req.title).ifBlank { req.title }
        val opts = req.options.map { o -> o.copy(label = LabelText.clean(o.label)) }
        return req.copy(title = title, options = opts)
    }

    /**
     * Highest-resolution index, never falling back to "no selection".
     * Equal heights keep the earliest option.
     */
    fun highestIndex(options: List<Option>): Int {
        if (options.isEmpty()) return 0
        var best = 0
        for (i in options.indices) {
            if (options[i].heightPx > options[best].heightPx) best = i
        }
        // No known height anywhere: the first option.
        return if (options[best].heightPx > 0) best else 0
    }

    /** Source target for an in-app Play choice; null means browser. */
    fun playTarget(o: Option?): PlayTarget? {
        if (o == null) return null
        if (o.kind == "") return null
        val url = o.url
        if (o.kind == "local") {
            if (o.localPath.isBlank()) return null
            val localExt = o.localPath.substringAfterLast('.', "").lowercase(Locale.US)
                .ifBlank { o.ext.lowercase(Locale.US) }
            return if (o.mime.startsWith("video/") || o.mime.startsWith("audio/") ||
                localExt in MEDIA_EXT
            ) PlayTarget("file://${o.localPath}", null) else null
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null

        if (o.kind == "" || o.kind == "dash") return PlayTarget(url, null)

        if (o.kind == "") {
            val exact = o.audioUrl.takeIf { it.isNotBlank() }
            return PlayTarget(url, exact)
        }

        val ext = o.ext.lowercase(Locale.US).ifBlank { DlNames.extFromUrl(url, "").lowercase(Locale.US) }
        val media = o.mime.startsWith("video/") || o.mime.startsWith("audio/") ||
            ext in MEDIA_EXT || (o.mime.isBlank() && ext.isBlank())
        return if (media) PlayTarget(url, null) else null
    }

    fun dismiss(host: String) {
        if (host == "player") player = null else current = null
    }

    /** Pull a usable `filename=` out of a Content-Disposition header. */
    fun filenameFromDisposition(cd: String?): String? {
        if (cd.isNullOrBlank()) return null
        // filename*= wins (carries its charset).
        Regex("""filename\*\s*=\s*([^']*)'[^']*'([^;]+)""", RegexOption.IGNORE_CASE)
            .find(cd)?.let { m ->
                val charset = m.groupValues[1].ifBlank { "UTF-8" }
                val raw = m.groupValues[2].trim()
                val decoded = try {
                    URLDecoder.decode(raw.trim(*charArrayOf()).replace("+", ""), charset)
                } catch (_: Throwable) { raw }
                clean(decoded)?.let { return it }
            }
        Regex("""filename\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE).find(cd)
            ?.let { clean(it.groupValues[1])?.let { v -> return v } }
        Regex("""filename\s*=\s*([^;]+)""", RegexOption.IGNORE_CASE).find(cd)
            ?.let { clean(it.groupValues[1].trim().trim(*charArrayOf()))?.let { v -> return v } }
        return null
    }

    private fun clean(v: String): String? {
        val name = v.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex(""), "_").trim().trim(*charArrayOf())
        return name.takeIf { it.isNotBlank() }?.take(180)
    }

    /** Derive a filename from url + disposition + mime; URL ext wins for the ext. */
    fun suggestName(url: String, cd: String?, mime: String?,
                    fallbackTitle: String = "download"): String {
        val fromCd = filenameFromDisposition(cd)
        val fromUrl = if (url.startsWith("http")) runCatching {
            val u = URI(url.substringBefore('#'))
            clean(URLDecoder.decode((u.rawPath ?: "").substringAfterLast('/').replace("+", ""), "UTF-8"))
        }.getOrNull() else null
        var base = fromCd ?: fromUrl?.takeIf { DlNames.extOf(it).isNotEmpty() }
            ?: fromUrl ?: (clean(fallbackTitle) ?: "download")
        val urlExt = DlNames.extOf(base)
        val mimeExt = DlNames.extForMime(mime)
            ?: if (mime?.trim()?.lowercase(Locale.US)?.startsWith("video/") == true) "" else null
        val hasMeaningfulUrlExt = urlExt.isNotEmpty() &&
            (DlNames.mimeFor(urlExt) != null || mimeExt == null)

        if (!hasMeaningfulUrlExt || urlExt == "bin") {
            when {
                mimeExt != null -> {
                    // The mime's extension replaces the current one.
                    if (urlExt.isNotEmpty() && (hasMeaningfulUrlExt || urlExt == "bin"))
                        base = base.substringBeforeLast('.')
                    base = "$base.$mimeExt"
                }
                urlExt == "bin" ->
                    if (kindFor(url, mime) != "direct") base = base.substringBeforeLast('.') + ""
            }
        }
        return base
    }

    fun kindFor(url: String, mime: String?): String {
        val clean = url.lowercase(Locale.US).substringBefore('#')
        val file = mime?.lowercase(Locale.US).orEmpty()
        return when {
            clean.startsWith("file://") || clean.startsWith("/") -> "local"
            file.contains("mpegurl") || clean.contains(Regex("")) -> ""
            file.contains("dash+xml") || clean.contains(Regex("")) -> "dash"
            else -> "direct"
        }
    }

    /**
     * Tried order: the selected option FIRST (if it exists), then the rest
     * by HIGHEST RESOLUTION.
     */
    fun order(options: List<Option>, index: Int): List<Int> =
        listOf(index).filter { it in options.indices } +
                options.indices.filter { it != index }.sortedByDescending { options[it].heightPx }

    /** A resolved dispatch, or an honest failure string. */
    sealed class Plan {
        data class Enqueue(val kind: String, val url: String, val ext: String,
                           val mime: String, val audioUrl: String = "",
                           val localPath: String = "") : Plan()
        /** hard = the WHOLE request is blocked (its blocked reason) */
        data class Error(val message: String, val hard: Boolean = false) : Plan()
    }

    /**
     * Capture→dispatch planning from the probe result the caller already
     * holds. [fileExists] checks local captures on disk.
     */
    fun plan(
        req: Request,
        opt: Option,
        result: MediaProbe.Result?,
        fileExists: (String) -> Boolean = PlanIsFile
    ): Plan {
        req.blockedReason?.let { return Plan.Error(it, hard = true) }
        if (opt.kind == "local") {
            if (opt.localPath.isBlank() || !fileExists(opt.localPath)) return Plan.Error(
                "The file captured from the page is no longer available — tap the page's download link again."
            )
            return Plan.Enqueue("local", "file://${opt.localPath}",
                opt.ext.ifBlank { "bin" }, opt.mime.ifBlank { "application/octet-stream" },
                localPath = opt.localPath)
        }

        val url = opt.url.trim()
        if (url.startsWith("blob:")) return Plan.Error(
            "This video streams from the page's own player (blob) — no downloadable file URL was exposed."
        )
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            val scheme = url.substringBefore(':').take(12)
            return Plan.Error(
                "This link can't be downloaded (unsupported address: $scheme)."
            )
        }

        if (opt.kind in setOf("", "", "")) return Plan.Enqueue(opt.kind, url, "", "video/mp4", opt.audioUrl)

        val rawExt = opt.ext.ifBlank { DlNames.extFromUrl(url, "") }
        return when (result?.kind) {
            MediaProbe.Kind.HTML ->
                if (rawExt.isNotBlank() && rawExt !in setOf("", "", "", "", "", "")) {
                    Plan.Enqueue("direct", url, rawExt, opt.mime.ifBlank {
                        DlNames.mimeFor(rawExt) ?: "application/octet-stream"
                    })
                } else Plan.Error(
                    "This link opens a web page, not a file — play the video first, then tap Download."
                )
            MediaProbe.Kind.HLS ->
                Plan.Enqueue("", result.finalUrl.ifBlank { url }, "", "video/mp4")
            MediaProbe.Kind.DASH ->
                Plan.Enqueue("dash", result.finalUrl.ifBlank { url }, "", "video/mp4")
            MediaProbe.Kind.VIDEO,
            MediaProbe.Kind.AUDIO,
            MediaProbe.Kind.OTHER -> {
                val ext = result.ext.ifBlank { rawExt }
                val finalExt = ext.ifBlank { "" }
                val mime = result.mime.ifBlank { DlNames.mimeFor(finalExt) ?: opt.mime }
                Plan.Enqueue("direct", url, finalExt, mime)
            }
            else -> {
                // No probe result: enqueue with what we have.
                val ext = rawExt.ifBlank { DlNames.extForMime(opt.mime) ?: "" }
                Plan.Enqueue("direct", url, ext, opt.mime.ifBlank {
                    DlNames.mimeFor(ext) ?: "application/octet-stream" })
            }
        }
    }

    /**
     * Alternate-source record for a fallback enqueue: the other options'
     * dispatchable sources, one per line, with tab-separated fields
     * kind, url, audioUrl, ext. Local and non-http options are left out.
     */
    fun altsFor(req: Request, tried: Int, order: List<Int>): String {
        return order.filter { it != tried }.mapNotNull { idx ->
            val o = req.options[idx]
            if (o.kind == "local" || !o.url.startsWith("http")) return@mapNotNull null
            val kind = when {
                // A direct option whose URL/mime says manifest is sent as that kind.
                o.kind == "direct" && kindFor(o.url, o.mime) != "direct" ->
                    kindFor(o.url, o.mime)
                else -> o.kind
            }
            val ext = if (o.kind in setOf("", "", "")) ""
                else o.ext.ifBlank { DlNames.extFromUrl(o.url, "") }
            listOf(kind, o.url, o.audioUrl, ext).joinToString("\t")
        }.joinToString("\n")
    }

    /**
     * Dispatch the selected option FIRST, then the rest in resolution order
     * as fallbacks. Returns a progress message, or why nothing was sent.
     */
    suspend fun start(
        req: Request, index: Int, name: String,
        probeFn: suspend (Option) -> MediaProbe.Result?,
        enqueueFn: (Plan.Enqueue, String, String) -> Unit
    ): Outcome {
        if (req.options.isEmpty()) return Outcome.Failed(
            req.blockedReason ?: "No downloadable file was found here."
        )
        // Started reports the index of the option that actually started.
        val ordered = order(req.options, index)
        var firstError: String? = null
        for (i in ordered) {
            val opt = req.options[i]
            val result = if (opt.kind == "direct" && req.blockedReason == null &&
                opt.url.startsWith("http")
            ) {
                runCatching { probeFn(opt) }.getOrNull()
            } else null
            val plan = plan(req, opt, result)
            when (plan) {
                is Plan.Error -> {
                    // A hard error would repeat for every fallback — stop here.
                    if (firstError == null) firstError = plan.message
                    if (plan.hard) return Outcome.Failed(plan.message)
                    // soft — try the next option
                }
                is Plan.Enqueue -> {
                    // A fallback's height lands in the name, and the ext
                    // matches what is actually transferred.
                    val oldExt = DlNames.extOf(name)
                    var base = if (oldExt.isNotEmpty()) name.substringBeforeLast('.') else name
                    base = base.trim()
                    if (base.isBlank()) {
                        base = req.title.ifBlank { "download" }
                    }
                    if (i != index && opt.heightPx > 0 && !base.contains("${opt.heightPx}")) {
                        base += " ${opt.heightPx}"
                    }
                    val ext = if (plan.kind in setOf("", "", "")) "" else {
                        if (oldExt.isEmpty() || oldExt == "bin" || i != index) {
                            plan.ext.ifBlank { if (oldExt == "bin") "" else oldExt }
                        } else oldExt
                    }
                    val mime = if (ext.isBlank()) plan.mime
                        else DlNames.mimeFor(ext) ?: plan.mime
                    try {
                        val planned = plan.copy(ext = ext, mime = mime)
                        val alts = altsFor(req, i, ordered)
                        enqueueFn(planned, base, alts)
                        val res = if (opt.heightPx > 0) " ${opt.heightPx}" else ""
                        val kindNote = if (plan.kind in setOf("", "dash", "")) "" else ""
                        val fellBack = if (i != index)
                            " (the chosen source failed: ${firstError ?: "unavailable"} — using another one)"
                        else ""
                        return Outcome.Started("Downloading$res$kindNote — see Downloads$fellBack", i)
                    } catch (t: Throwable) {
                        if (firstError == null)
                            firstError = "Couldn't start: ${t.message ?: t.javaClass.simpleName}"
                    }
                }
            }
        }
        return Outcome.Failed(firstError ?: "This file can't be downloaded.")
    }

    /** [startReal], then the conversion the user picked once the download has started. */
    suspend fun start(ctx: Context, req: Request, index: Int, name: String, conv: ConvOpt): Outcome =
        startReal(ctx, req, index, name).also { if (it is Outcome.Started) Converter.afterDownload(ctx, name, conv) }

    /** "Play on page" through [PagePlayAction]: the error message, or null. */
    fun playOnPage(): String? {
        val err = mutableStateOf<String?>(null)
        PagePlayAction({}, err).invoke()
        return err.value
    }

    /** Opens the page's video in the floating player. */
    fun openFloating() = VideoFab.requestFloat()

    /** Music Pro for the current page through [EnterMusicProAction]: the error message, or null. */
    fun openMusicPro(ctx: Context): String? {
        val err = mutableStateOf<String?>(null)
        EnterMusicProAction(ctx, {}, err).invoke()
        return err.value
    }

    /** Probes [opt] on the IO dispatcher. */
    suspend fun probe(req: Request, opt: Option): MediaProbe.Result? =
        withContext(Dispatchers.IO) { MediaProbe.probe(opt.url, userAgent = req.userAgent, referer = req.referer) }

    /**
     * The real download path: [DlChain.run] over the production effects.
     */
    suspend fun startReal(ctx: Context, req: Request, index: Int, name: String): Outcome {
        // Site-level download policy: restricted requests never enqueue.
        if (req.restricted) {
            return Outcome.Failed(
                req.note ?: "Downloading isn't offered on this site."
            )
        }
        return DlChain.run(
            req, index, name,
            { r, i -> realStartOnce(ctx, r, i, name) },
            ResolveFresherUrl,
            { id -> resolveAvOnIo(id) },
            StartRealEnqueue(ctx),
            { ms -> pauseFor(ms) },
            LastAvLog,
        )
    }

    /**
     * One-shot download: the same [start] routing, each plan handed
     * straight to the download service.
     */
    suspend fun startOnce(ctx: Context, req: Request, index: Int, name: String): Outcome =
        start(req, index, name,
            { opt -> probe(req, opt) },
            StartOnceEnqueue(ctx, req))


    sealed class Outcome {
        data class Failed(val message: String) : Outcome()
        data class Started(val message: String, val optionIndex: Int) : Outcome()
    }

    /**
     * De-duplicated download options built from the page's video sources,
     * highest resolution first.
     */
    fun optionsFrom(sources: List<VideoSource>): List<Option> =
        sources.distinctBy { it.url }.map { src ->
            val adaptive = src.kind in setOf("", "", "")
            val extension = if (adaptive) ""
                else src.format.lowercase(Locale.US)
                    .takeIf { it.length in 2..4 && it.all { ch -> ch.isLetterOrDigit() } &&
                        it !in setOf("", "", "", "") }
                    ?: DlNames.extFromUrl(src.url, "")
            val quality = when {
                src.heightPx > 0 -> src.heightPx.toString()
                !src.label.isNullOrBlank() -> src.label
                else -> ""
            }
            val kind = when (src.kind) {
                "" -> "Video + audio → MP4"
                "" -> ""
                "dash" -> "DASH → MP4"
                else -> extension.uppercase(Locale.ROOT).ifBlank { "File" }
            }
            Option(
                LabelText.clean(listOf(LabelText.clean(quality), kind)
                    .filter { it.isNotBlank() }.joinToString("")),
                src.url, src.kind, src.mime, extension, src.heightPx, src.sizeBytes,
                src.audioUrl
            )
        }.sortedByDescending { it.heightPx }

    /**
     * Build download rows from the selections Play already made, one per
     * height, highest first.
     */
    fun ytOptions(all: List<YtAudio.AvPick>): List<Option> = all
        .filter { it.video.url.startsWith("https://") }
        .map { p ->
        val known = p.height > 0
        Option(
            // Unknown height is shown as "Auto", not as an invented resolution.
            if (known) "${p.height}" else "Auto",
            p.video.url,
            kind = if (p.audio != null) "" else "direct",
            mime = p.video.mime,
            heightPx = p.height,
            sizeBytes = if (p.video.contentLength > 0)
                p.video.contentLength + (p.audio?.contentLength ?: 0L) else -1L,
            audioUrl = p.audio?.url.orEmpty(),
            userAgent = p.video.userAgent
        )
    }.distinctBy { it.heightPx }.sortedByDescending { it.heightPx }

    /**
     * Quality rows for the page's video. Empty when no video id is found.
     */
    suspend fun ytPlayOptions(pageUrl: String?): List<Option> {
        val id = YtAudio.videoId(pageUrl)
        if (id.isNullOrBlank()) return emptyList()
        return withContext(Dispatchers.IO) { ytOptions(YtAudio.resolveQualities(id)) }
    }
}
