package com.norletia.pro.downloads

import android.content.Context
import android.content.Intent
import com.norletia.pro.diagnostics.SafeEntry
import com.norletia.pro.ui.Notices
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Recognises PDFs, Word / PowerPoint / Excel and other documents, and opens
 * saved ones in an installed app.
 *
 * VIEW by Uri with no type does not resolve on a content:// Uri, so, like
 * VideoOpen, the intent names its type.
 */
object DocOpen {

    /** Document extensions and the mime types they are opened with. */
    private val DOC_MIME = mapOf(
        "pdf" to "application/pdf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "ppt" to "application/vnd.ms-powerpoint",
        "pps" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "ppsx" to "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "csv" to "text/csv",
        "odt" to "application/vnd.oasis.opendocument.text",
        "ods" to "application/vnd.oasis.opendocument.spreadsheet",
        "odp" to "application/vnd.oasis.opendocument.presentation",
        "rtf" to "application/rtf",
        "txt" to "text/plain",
        "epub" to "application/epub+zip",
    )

    val DOC_EXT = setOf(
        "pdf", "doc", "docx", "ppt", "pptx", "pps", "ppsx", "xls", "xlsx", "csv",
        "odt", "ods", "odp", "rtf", "txt", "epub",
    )

    /** Endpoint or generic-download extensions that a document mime may replace. */
    private val JUNK_EXT = setOf(
        "", "bin", "htm", "html", "php", "asp", "aspx", "jsp", "cgi", "do",
        "action", "download", "dl", "file",
    )

    /** The document extension for a server mime, or null when it means something else. */
    fun extForMime(mime: String?): String? {
        // Parameters are dropped, so "application/pdf; charset=binary" matches as
        // "application/pdf".
        val m = mime.orEmpty().substringBefore(';').trim().lowercase(Locale.US)
        if (m.isEmpty()) return null
        // mapOf keeps insertion order, so application/vnd.ms-powerpoint maps to "ppt", never
        // "pps".
        DOC_MIME.entries.firstOrNull { it.value == m }?.let { return it.key }
        return when {
            m == "application/x-pdf" -> "pdf"
            // Prefixes catch vendor variants, e.g.
            // "application/vnd.ms-excel.sheet.macroEnabled.12" gives "xls".
            m.startsWith("application/vnd.ms-word") -> "doc"
            m.startsWith("application/vnd.ms-powerpoint") -> "ppt"
            m.startsWith("application/vnd.ms-excel") -> "xls"
            else -> null
        }
    }

    /**
     * The file name with its extension corrected from the mime.
     *
     * Conservative on purpose: only a junk extension is rewritten, and only when
     * the mime names a document type.
     */
    fun fixName(name: String, mime: String?): String {
        val want = extForMime(mime) ?: return name
        val have = DlNames.extOf(name).lowercase(Locale.US)
        // A real document extension is kept when the server only says text/plain, so "data.csv"
        // sent as text/plain stays "data.csv".
        if (have == want || (have in DOC_EXT && want == "txt")) return name
        if (have !in JUNK_EXT) return name
        // With no dot the whole name is the base; a blank base, as in ".php", becomes "document",
        // so ".php" with application/pdf gives "document.pdf".
        val base = name.substringBeforeLast('.', name).ifBlank { "document" }
        return "$base.$want"
    }

    /**
     * Is this link a document? Judged by the option's extension, then its mime,
     * then the extension in its URL. Streams are never documents.
     */
    fun isDocument(o: DownloadPrompt.Option?): Boolean {
        if (o == null || o.kind in setOf("hls", "dash", "av", "yt")) return false
        if (o.ext.lowercase(Locale.US) in DOC_EXT || extForMime(o.mime) != null) return true
        val ext = DlNames.extFromUrl(o.url, "").lowercase(Locale.US)
        return ext in DOC_EXT
    }

    /** The mime to open a saved file with, from its name, else the recorded mime. */
    fun mimeFor(fileName: String, stored: String?): String {
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.US)
        return DOC_MIME[ext] ?: stored?.takeIf { it.isNotBlank() } ?: "*/*"
    }

    /**
     * Wait up to ten minutes for the download this click produces to finish,
     * and open it if it completed.
     */
    fun openWhenDone(ctx: Context, url: String, before: Set<String>) {
        // Only the application context is kept by a wait that can last ten minutes.
        val app = ctx.applicationContext
        scope.launch {
            // On timeout the result is null and nothing is opened.
            val item = withTimeoutOrNull(10 * 60_000L) {
                NorletiaDownloads.items
                    .first { list ->
                        pick(list, url, before)?.status in
                            setOf(DlStatus.COMPLETED, DlStatus.FAILED, DlStatus.CANCELED)
                    }
                    .let { pick(it, url, before)!! }
            } ?: return@launch
            if (item.status == DlStatus.COMPLETED && item.contentUri != null)
                open(app, item.contentUri, item.fileName, item.mime)
        }
    }

    /** The row this click produced: a new one for the url, else any new one. */
    fun pick(items: List<DlItem>, url: String, before: Set<String>): DlItem? =
        items.firstOrNull { it.id !in before && it.url == url }
            ?: items.firstOrNull { it.id !in before }

    /**
     * Open the saved document in an installed app through a chooser, or tell
     * the user when none can.
     */
    /** "Open" on a document: downloads the chosen option and opens it once it is saved; the error message, or null. */
    suspend fun open(ctx: Context, req: DownloadPrompt.Request, opt: DownloadPrompt.Option, index: Int, name: String): String? {
        val before = NorletiaDownloads.items.value.map { it.id }.toSet()
        return when (val out = DownloadPrompt.startReal(ctx, req, index, name)) {
            is DownloadPrompt.Outcome.Started -> { openWhenDone(ctx, opt.url, before); null }
            is DownloadPrompt.Outcome.Failed -> out.message
        }
    }

    fun open(ctx: Context, uri: String, fileName: String, mime: String?) {
        try {
            val viewer = Intent(Intent.ACTION_VIEW)
                .setDataAndType(VideoOpen.shareable(ctx, uri), mimeFor(fileName, mime))
                .addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                )
            ctx.startActivity(
                Intent.createChooser(viewer, "Open $fileName")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) {
            Notices.toast(
                ctx,
                "Saved to Downloads — no app here can open .${fileName.substringAfterLast('.', "file")} files",
            )
        }
    }

    /**
     * SupervisorJob keeps one failed wait from cancelling the others; Main runs startActivity and
     * the toast.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + SafeEntry.handler("DocOpen"))
}
