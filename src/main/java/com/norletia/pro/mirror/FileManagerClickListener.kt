package com.norletia.pro.mirror

import android.view.View
import android.widget.TextView

import java.io.File

import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

/** Click handler for a file manager row; passes its captured state on to the file manager. */
class FileManagerClickListener(
    private val index: IntRef,
    private val position: Int,
    private val file: File,
    private val files: Array<File>,
    private val listedFiles: Array<File>,
    private val selected: ObjectRef<*>,
    private val label: TextView,
) : View.OnClickListener {

    /**
     * index and selected are Ref holders, so changes made through them outlast this click.
     */
    override fun onClick(view: View?) {
        DexActivity.fileManagerRowClick(index, position, file, files, listedFiles, selected, label, view)
    }
}
