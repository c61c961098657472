package com.norletia.pro.filedrop

import android.content.Context

/** Reads the item, capped at what's left of the 50 MiB budget after `total` bytes. */
fun deliverAllBytes(ctx: Context, item: FileDrop.Item, total: Long): ByteArray? =
    FileDrop.read(ctx, item, 52428800L - total)
