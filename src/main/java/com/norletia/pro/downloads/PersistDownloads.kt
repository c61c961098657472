/*
 * Writes the queue JSON under the same key that runDownloadsInit reads back at startup; any
 * exception from the write is swallowed.
 */
package com.norletia.pro.downloads

import android.content.Context
import com.norletia.pro.data.prefs.AppPreferences

/** Best-effort write of the downloads queue. */
internal suspend fun persistDownloads(ctx: Context, json: String) {
    runCatching { AppPreferences(ctx).putString("downloads_v3", json) }
}
