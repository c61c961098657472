package com.norletia.pro.settings

import android.content.Context
import com.norletia.pro.media.MediaDownloadHelper
import com.norletia.pro.media.MediaDownloadHelper.DmEntry

// All entries from MediaDownloadHelper, or an empty list if the query fails.
internal suspend fun queryDmEntries(ctx: Context): List<DmEntry> =
    runCatching { MediaDownloadHelper.queryAll(ctx) }.getOrElse { emptyList() }
