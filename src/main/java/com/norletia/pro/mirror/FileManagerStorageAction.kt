/*
 * Hands a FileManagerStorageTask to DexActivity.fileManagerBg with the status view, activity and
 * refresh callback; the task reads the active pane index only when invoked.
 */
package com.norletia.pro.mirror

import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

internal class FileManagerStorageAction(
    private val dirs: Array<File>,
    private val active: Ref.IntRef,
    private val status: TextView,
    private val activity: DexActivity,
    private val refresh: Ref.ObjectRef<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() = DexActivity.fileManagerBg(status, activity, refresh,
        FileManagerStorageTask(dirs, active))
}
