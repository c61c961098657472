package com.norletia.pro.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.FileViewerActivity
import com.norletia.pro.downloads.VideoOpen
import com.norletia.pro.media.MediaDownloadHelper
import com.norletia.pro.media.MediaPlayerActivity
import com.norletia.pro.music.MusicActivity
import com.norletia.pro.nextgen.DownloadCategory
import com.norletia.pro.torrent.TorrentCore
import com.norletia.pro.torrent.Torrents
import com.norletia.pro.ui.Notices

fun readRowFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeRowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondRowFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeSecondRowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRowName(state: MutableState<String>): String = state.value

fun runDownloadRowAction(
    isTorrent: Boolean,
    torrentId: String,
    context: Context,
    onToast: (String) -> Unit,
    item: DlItem,
    downloads: NorletiaDownloads,
    nameState: MutableState<String>,
    action: NorletiaDownloads.Action,
) {
    // Torrent-specific actions are handled here; any other action falls through to the regular handling.
    if (isTorrent) {
        when (action) {
            NorletiaDownloads.Action.PAUSE -> { Torrents.pause(torrentId); return }
            // Torrents have no separate retry, so RETRY resumes just like RESUME.
            NorletiaDownloads.Action.RESUME, NorletiaDownloads.Action.RETRY -> { Torrents.resume(context, torrentId); return }
            // Cancelling a torrent also deletes its files, unlike the regular cancel below.
            NorletiaDownloads.Action.CANCEL -> { Torrents.remove(torrentId, deleteFiles = true); return }
            NorletiaDownloads.Action.RENAME, NorletiaDownloads.Action.SAVE_PUBLIC -> {
                onToast("Not available for torrents")
                return
            }
            else -> Unit
        }
    }
    // Torrent rows only get here for actions the block above did not return on, e.g. OPEN, SHARE
    // or COPY_LINK, and these then act on item.
    when (action) {
        NorletiaDownloads.Action.PAUSE -> downloads.pause(item.id)
        NorletiaDownloads.Action.RESUME -> downloads.resume(item.id)
        NorletiaDownloads.Action.RETRY -> downloads.retry(item.id)
        NorletiaDownloads.Action.CANCEL -> downloads.cancel(item.id)
        // This only fills nameState with the current file name; the rename itself happens wherever
        // nameState is consumed.
        NorletiaDownloads.Action.RENAME -> writeRowName(nameState, item.fileName)
        NorletiaDownloads.Action.SAVE_PUBLIC ->
            downloads.savePrivateToPublic(context, item.id) { ok ->
                onToast(if (ok) "Copied to Download/NorletiaPro" else "Couldn't copy the file")
            }
        NorletiaDownloads.Action.OPEN -> openDownloaded(context, item)
        NorletiaDownloads.Action.OPEN_WITH -> openWith(context, item)
        NorletiaDownloads.Action.SHARE -> shareDownloaded(context, item)
        NorletiaDownloads.Action.DELETE -> NorletiaDownloads.deleteWithUndo(context, listOf(item.id))
        NorletiaDownloads.Action.COPY_LINK -> {
            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("url", item.url))
            onToast("Link copied")
        }
        NorletiaDownloads.Action.COPY_PATH -> {
            val path = item.contentUri?.let { Uri.parse(it).path } ?: ""
            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("path", path))
            onToast("Path copied: $path")
        }
    }
}

fun actionLabel(a: NorletiaDownloads.Action) = when (a) {
    NorletiaDownloads.Action.PAUSE -> "Pause"
    NorletiaDownloads.Action.RESUME -> "Resume"
    NorletiaDownloads.Action.RETRY -> "Retry"
    NorletiaDownloads.Action.CANCEL -> "Cancel download"
    NorletiaDownloads.Action.RENAME -> "Rename"
    NorletiaDownloads.Action.SAVE_PUBLIC -> "Copy to Downloads"
    NorletiaDownloads.Action.OPEN -> "Open"
    NorletiaDownloads.Action.OPEN_WITH -> "Open with…"
    NorletiaDownloads.Action.SHARE -> "Share"
    NorletiaDownloads.Action.DELETE -> "Delete"
    NorletiaDownloads.Action.COPY_LINK -> "Copy link"
    NorletiaDownloads.Action.COPY_PATH -> "Copy file path"
}

private fun rowIcon(mime: String, name: String): ImageVector {
    val cat = DownloadCategory.of(mime, name)
    val m = mime.lowercase()
    // MIME prefixes win over the category, so an audio MIME never gets the video icon even if the
    // name looks like a video.
    return when {
        m.startsWith("video") -> Icons.Default.PlayArrow
        m.startsWith("audio") -> Icons.Default.AudioFile
        m.startsWith("image") -> Icons.Default.Image
        m.contains("pdf") -> Icons.Default.PictureAsPdf
        // Catches videos whose MIME does not start with "video", e.g. a generic type that
        // DownloadCategory classifies by name.
        cat == DownloadCategory.VIDEO -> Icons.Default.PlayArrow
        else -> Icons.Default.InsertDriveFile
    }
}

/** Offers an app chooser for this downloaded file; videos go through VideoOpen's own chooser. */
private fun openWith(ctx: Context, d: DlItem) {
    // With no content URI there is nothing to open, and the call returns without any notice.
    val uri = d.contentUri ?: return
    if (VideoOpen.isVideo(d.mime, d.fileName)) {
        VideoOpen.openWith(ctx, uri, d.mime, d.fileName, d.fileName)
        return
    }
    try {
        val view = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
            setDataAndType(VideoOpen.shareable(ctx, uri), d.mime.ifBlank { "*/*" })
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser is a new intent, so it needs FLAG_ACTIVITY_NEW_TASK of its own when ctx is
        // not an Activity.
        ctx.startActivity(android.content.Intent.createChooser(view, "Open with")
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Throwable) {
        Notices.toast(ctx, "No app can open this file")
    }
}

private fun shareDownloaded(ctx: Context, d: DlItem) {
    NorletiaDownloads.systemShare(ctx, listOf(d))
}

private fun openDownloaded(ctx: Context, d: DlItem) {
    val uri = d.contentUri ?: return
    // Yields "" when the name has no dot, so only the MIME check can route such a file to the
    // music player.
    val ext = d.fileName.substringAfterLast('.', "").lowercase()
    // Audio → our built-in music player.
    if (d.mime.startsWith("audio/") || ext in setOf("mp3","m4a","aac","flac","ogg","opus","wav","weba")) {
        // runCatching turns a launch failure into false, so a failed audio start falls through to
        // the later checks instead of throwing.
        if (runCatching { MusicActivity.start(ctx, uri); true }.getOrDefault(false)) return
    }
    // Images + PDFs → NorleTia PRO's own viewer.
    if (FileViewerActivity.isImage(d.mime, d.fileName) || FileViewerActivity.isPdf(d.mime, d.fileName)) {
        if (runCatching { FileViewerActivity.start(ctx, uri, d.fileName, d.mime); true }.getOrDefault(false)) return
    }
    // Videos → NorleTia PRO's own media player via VideoOpen; a failure only shows a notice.
    if (VideoOpen.isVideo(d.mime, d.fileName)) {
        if (runCatching { VideoOpen.openInNorleTia(ctx, uri, d.fileName); true }.getOrDefault(false)) return
        // Returning here keeps a video that the player rejected away from the system handler
        // below.
        Notices.toast(ctx, "Player could not open this video"); return
    }
    // Everything else → system handler.
    try {
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(VideoOpen.shareable(ctx, uri), d.mime.ifBlank { "*/*" })
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(view)
    } catch (_: Throwable) {
        // A video still falls back to the player; anything else hands off to the Open-with chooser.
        if (d.mime.startsWith("video/")) runCatching { MediaPlayerActivity.start(ctx, uri, d.title, false) }
        else openWith(ctx, d)
    }
}

// ───────────────────────────────────────────────────────── DownloadsScreen state

fun setTextState(state: MutableState<String>, s: String) { state.value = s }

fun setTextStateFromMenu(state: MutableState<String>, s: String) {
    state.value = s
}

fun setLongState(state: MutableState<Long?>, l: Long?) { state.value = l }

fun setLongStateFromMenu(state: MutableState<Long?>, l: Long?) {
    state.value = l
}

fun setTextStateFromList(state: MutableState<String?>, s: String?) {
    state.value = s
}

fun setIntState(state: MutableIntState, i: Int) {
    state.intValue = i
}

fun setEntryState(state: MutableState<MediaDownloadHelper.DmEntry?>, entry: MediaDownloadHelper.DmEntry?) {
    state.value = entry
}

fun setCategoryState(state: MutableState<DownloadCategory>, category: DownloadCategory) {
    state.value = category
}

private fun readDownloadItems(state: State<List<DlItem>>): List<DlItem> = state.value

private fun readTorrentItems(state: State<List<TorrentCore.TItem>>): List<TorrentCore.TItem> = state.value

private fun readSelectedIds(state: State<Set<String>>): Set<String> = state.value

fun setStringListState(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun readShareQueue(state: State<NorletiaDownloads.ShareQueue>): NorletiaDownloads.ShareQueue = state.value

private fun setTextStateFromSave(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setUriState(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

fun readMediaEntries(state: State<List<MediaDownloadHelper.DmEntry>>): List<MediaDownloadHelper.DmEntry> = state.value

fun writeRowName(state: MutableState<String>, s: String) {
    state.value = s
}
