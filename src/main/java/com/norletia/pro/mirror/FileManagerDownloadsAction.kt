/*
 * Switches the active pane to the public Downloads folder by replacing its slot in the shared dirs
 * array, then redraws only that pane.
 */
package com.norletia.pro.mirror

import android.os.Environment
import java.io.File
import kotlin.jvm.internal.Ref

internal class FileManagerDownloadsAction(
    private val dirs: Array<File>,
    private val active: Ref.IntRef,
    private val refresh: Ref.ObjectRef<(Int) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        dirs[active.element] = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        refresh.element(active.element)
    }
}
