package com.norletia.pro.mirror

import java.io.File
import kotlin.jvm.internal.Ref

internal class FileManagerMoveTask(
    private val source: File,
    private val target: File,
    private val sel: Array<File?>,
    private val active: Ref.IntRef,
) : () -> String {
    override fun invoke(): String {
        // Rename fails across volumes, so fall back to copy and delete
        if (!source.renameTo(target)) {
            source.copyRecursively(target)
            // Deletion follows the copy, so a copy that throws leaves the source intact.
            source.deleteRecursively()
        }
        // Selection is cleared because the old path no longer exists.
        sel[active.element] = null
        return "✅ Moved"
    }
}
