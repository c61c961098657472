/*
 * Opens a prompt titled "Find name contains" with an empty default through
 * DexActivity.fileManagerAsk. The typed text goes to FileManagerFindQuery, which carries the same
 * panes, selection, lists, refresh and status to the search.
 */
package com.norletia.pro.mirror

import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

internal class FileManagerFindDialog(
    private val dirs: Array<File>,
    private val active: Ref.IntRef,
    private val activity: DexActivity,
    private val lists: Array<LinearLayout>,
    private val sel: Array<File?>,
    private val refresh: Ref.ObjectRef<(Int) -> Unit>,
    private val status: TextView,
) : () -> Unit {
    override fun invoke() = DexActivity.fileManagerAsk(
        activity, "Find name contains", "",
        FileManagerFindQuery(dirs, active, activity, lists, sel, refresh, status),
    )
}
