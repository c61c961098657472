/*
 * Reports free and total space on the active folder's volume plus its eight largest files up to
 * six levels deep.
 */
package com.norletia.pro.mirror

import android.os.StatFs
import java.io.File
import kotlin.jvm.internal.Ref

internal class FileManagerStorageTask(
    private val dirs: Array<File>,
    private val active: Ref.IntRef,
) : () -> String {
    override fun invoke(): String {
        val st = StatFs(dirs[active.element].absolutePath)
        val biggest = dirs[active.element].walk().maxDepth(6).filter(FileIsFileFilter).sortedWith(FileSizeDescending<File>()).take(8).joinToString("\n", transform = FileSizeLabel)
        // shr 30 truncates to whole GB, so anything under 1 GB shows 0.
        return "Free ${(st.availableBytes shr 30)} GB / ${(st.totalBytes shr 30)} GB\nLargest:\n$biggest"
    }
}
