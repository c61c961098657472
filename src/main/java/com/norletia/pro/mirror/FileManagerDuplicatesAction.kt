/*
 * Hands a FileManagerDuplicatesScan to DexActivity.fileManagerBg along with the status view,
 * activity and refresh callback; the scan reads the active pane index only when it runs.
 */
package com.norletia.pro.mirror

import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

internal class FileManagerDuplicatesAction(
    private val dirs: Array<File>,
    private val active: Ref.IntRef,
    private val status: TextView,
    private val activity: DexActivity,
    private val refresh: Ref.ObjectRef<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() = DexActivity.fileManagerBg(status, activity, refresh,
        FileManagerDuplicatesScan(dirs, active))
}
