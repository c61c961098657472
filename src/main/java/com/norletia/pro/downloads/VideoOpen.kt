package com.norletia.pro.downloads

import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Parcelable
import androidx.core.content.FileProvider
import com.norletia.pro.R
import com.norletia.pro.media.MediaPlayerActivity
import com.norletia.pro.ui.Notices
import java.io.File

/**
 * Shared "open this file" helpers, with video files routed to players.
 */
object VideoOpen {

    private val VIDEO_EXT = setOf(
        "mp4", "m4v", "mkv", "webm", "mov", "3gp", "avi",
        "ts", "flv", "wmv", "mpg", "mpeg")

    /** True for local files we treat as video (playback + open-with). */
    fun isVideo(mime: String?, name: String?): Boolean {
        val m = (mime ?: "").lowercase()
        // A name without a dot yields an empty extension, which never matches.
        val ext = (name ?: "").substringAfterLast('.', "").lowercase()
        return m.startsWith("video/") || ext in VIDEO_EXT
    }

    /** Mime for the open-with chooser: concrete video mime when known,
     *  else video/* for recognized video, else the given mime, else */*. */
    fun chooserMime(mime: String?, name: String?): String = when {
        mime != null && mime.startsWith("video/") -> mime
        isVideo(mime, name) -> "video/*"
        !mime.isNullOrBlank() -> mime
        else -> "*/*"
    }

    /** file:// -> FileProvider content:// so other apps can read it;
     *  other URIs pass through unchanged. */
    fun shareable(ctx: Context, uri: String): Uri {
        val f = Uri.parse(uri)
        if (f.scheme != "file") return f
        return try {
            FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider",
                File(f.path ?: ""))
        } catch (_: Throwable) { f }
    }

    /** Explicit open in NorleTia' own player. */
    fun openInNorleTia(ctx: Context, uri: String, title: String) {
        MediaPlayerActivity.start(ctx, uri, title, false)
    }

    /** Chooser-first open with: lists all installed handlers, plus NorleTia'
     *  player for videos via EXTRA_INITIAL_INTENTS. If the chooser fails,
     *  videos fall back to NorleTia' player and other files show a toast. */
    fun openWith(ctx: Context, uri: String, mime: String?, name: String?, title: String) {
        try {
            val m = chooserMime(mime, name)
            val open = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(VideoOpen.shareable(ctx, uri), m)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(open, "Open with")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (isVideo(mime, name)) {
                val norletiaIntent = Intent(ctx, MediaPlayerActivity::class.java).apply {
                    // The player gets the raw uri, not the shareable one, because it is this app's
                    // own activity.
                    putExtra("url", uri); putExtra("title", title)
                    putExtra("can_download", false)
                }
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(
                    LabeledIntent(norletiaIntent, ctx.packageName, "NorleTia Player", R.mipmap.ic_launcher)))
            }
            ctx.startActivity(chooser)
        } catch (_: Throwable) {
            if (isVideo(mime, name)) {
                try { openInNorleTia(ctx, uri, title) } catch (_: Throwable) {}
            } else {
                Notices.toast(ctx, "No app can open this file")
            }
        }
    }
}
