/*
 * Takes the text typed into the find prompt and runs a FileManagerFindTask through
 * DexActivity.fileManagerBg, passing the query untrimmed.
 */
package com.norletia.pro.mirror

import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

internal class FileManagerFindQuery(
    private val dirs: Array<File>,
    private val active: Ref.IntRef,
    private val activity: DexActivity,
    private val lists: Array<LinearLayout>,
    private val sel: Array<File?>,
    private val refresh: Ref.ObjectRef<(Int) -> Unit>,
    private val status: TextView,
) : (String) -> Unit {
    override fun invoke(q: String) {
        // Empty or whitespace-only input starts no search and leaves the status untouched.
        if (q.isNotBlank()) DexActivity.fileManagerBg(status, activity, refresh,
            FileManagerFindTask(dirs, active, activity, q, lists, sel, refresh))
    }
}
