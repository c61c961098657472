/*
 * Handles the outcome of re-sending a form POST whose response was written to file. A missing
 * fetch result or a file that is not a regular file is deleted and reported in a toast. Otherwise
 * the fetched metadata, falling back to the caller's hints, names the file, and it is offered
 * through DownloadPrompt as one local option. On success the file stays on disk, because that
 * option points at its absolute path.
 */
package com.norletia.pro.browser

import com.norletia.pro.downloads.PageDownloads

/**
 * Shows the download prompt for a re-requested form download, or deletes the file and reports the failure.
 */
internal class PostDownloadToast(
    private val fetched: PageDownloads.Fetched?,
    private val file: java.io.File,
    private val model: BrowserViewModel,
    private val cd: String?,
    private val post: PageDownloads.FormPost,
    private val referer: String,
    private val userAgent: String,
    private val mimeHint: String?,
) {
    operator fun invoke(): Unit {
        // Deleting first means no leftover file remains when the fetch returned nothing.
        if (fetched == null || !file.isFile) {
            file.delete()
            model.toast(
                "Couldn't download this form's file " +
                    "(the site refused the repeated request)",
            )
            return
        }
        // A blank fetched MIME falls back to mimeHint, and to an empty string when that is null.
        val mime = fetched.mime.ifBlank { mimeHint.orEmpty() }
        val disp = fetched.disposition ?: cd
        val name =
            com.norletia.pro.downloads.DownloadPrompt.suggestName(
                post.action,
                disp,
                mime,
            )
        // The extension comes from the suggested name first. Only if the name has none is the MIME
        // mapping tried, then a sniff of the file's head, ending at an empty string.
        val ext =
            com.norletia.pro.downloads.DlNames
                .extOf(name)
                .ifBlank {
                    com.norletia.pro.downloads.DlNames.extForMime(mime)
                        ?: com.norletia.pro.downloads.DlNames.sniff(
                            com.norletia.pro.downloads.DlNames.head(file),
                        )
                        ?: ""
                }
        com.norletia.pro.downloads.DownloadPrompt.show(
            com.norletia.pro.downloads.DownloadPrompt.Request(
                title = name.substringBeforeLast('.').ifBlank { "download" },
                referer = referer,
                pageUrl = referer,
                userAgent = userAgent,
                options =
                    listOf(
                        com.norletia.pro.downloads.DownloadPrompt.Option(
                            label = ext.uppercase().ifBlank { "File" },
                            url = "file://${file.absolutePath}",
                            kind = "local",
                            mime = mime,
                            ext = ext,
                            sizeBytes = file.length(),
                            localPath = file.absolutePath,
                        ),
                    ),
                contentDisposition = disp,
            ),
        )
    }
}
