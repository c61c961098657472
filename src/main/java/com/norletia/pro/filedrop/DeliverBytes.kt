package com.norletia.pro.filedrop

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Read the file's bytes via its URI; null if unreadable, empty if over 50 MiB. */
fun deliverBytes(ctx: Context, item: FileDrop.Item): ByteArray? {
    val u = item.uri ?: return null
    return try {
        // If openInputStream returns null, the result is null.
        ctx.contentResolver.openInputStream(u)?.use { ins ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            var n = 0L
            while (true) {
                val r = ins.read(buf)
                if (r < 0) break
                n += r
                // Past 52428800 bytes it returns an empty array rather than null, so callers can
                // tell too-big from unreadable.
                if (n > 52428800L) return ByteArray(0)   // sentinel: too big
                out.write(buf, 0, r)
            }
            out.toByteArray()
        }
    } catch (_: Throwable) { null }
}
