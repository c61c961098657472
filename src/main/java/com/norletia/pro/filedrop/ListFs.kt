package com.norletia.pro.filedrop

import android.content.Context
import java.io.File

/** List a real filesystem directory, at most 5000 entries; empty on any error. */
fun listFs(dir: File?, ctx: Context) = runCatching {
    // listFiles returns null on error or for a non-directory.
    FileDrop.fsEntries(dir?.listFiles())
        .take(5000)
        .map { FileDrop.fsItem(ctx, it) }
}.getOrDefault(emptyList())
