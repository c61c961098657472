package com.norletia.pro.downloads

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Publish a private file to public storage. Reports success on the main thread. */
internal suspend fun savePrivateToPublic(
    ctx: Context, path: String, item: DlItem, done: (Boolean) -> Unit
) {
    // Any exception from publish counts as failure, and so does a null result.
    val ok = runCatching {
        NorletiaDownloads.publish(ctx, File(path), item.fileName, item.mime) != null
    }.getOrDefault(false)
    // The callback always runs on the main thread, whatever dispatcher the caller used.
    withContext(Dispatchers.Main) { done(ok) }
}
