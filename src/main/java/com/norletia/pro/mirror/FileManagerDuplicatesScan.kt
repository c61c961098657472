/*
 * Finds likely duplicate files up to six levels under the active pane's folder and returns a text
 * report. Non-empty files are first bucketed by byte length, and only buckets holding two or more
 * files are hashed.
 */
package com.norletia.pro.mirror

import java.io.File
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

internal class FileManagerDuplicatesScan(
    private val dirs: Array<File>,
    private val active: Ref.IntRef,
) : () -> String {
    override fun invoke(): String {
        val files = dirs[active.element].walk().maxDepth(6).filter(FileNonEmptyFilter).groupBy { it.length() }.values.filter { it.size > 1 }
        val dups = buildList {
            for (group in files) {
                // Same-size files are split by the MD5 of their first 64 KB; unreadable files fall back to their path
                for ((_, g) in group.groupBy { try { MessageDigest.getInstance("MD5").digest(it.inputStream().use { s -> val buf = ByteArray(65536); buf.copyOf(s.read(buf).coerceAtLeast(0)) }).contentToString() } catch (t: Throwable) { it.path } }) {
                    // A group counts only when its files share both size and hash; single files
                    // drop out.
                    if (g.size > 1) add(g)
                }
            }
        }
        // The header counts every group, but only the first 10 are listed.
        return if (dups.isEmpty()) "No duplicates" else "Duplicates (${dups.size} groups):\n" + dups.take(10).joinToString("\n", transform = DuplicateGroupLabel)
    }
}
