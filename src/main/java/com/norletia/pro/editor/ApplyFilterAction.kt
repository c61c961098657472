/*
 * Forwards the captured bitmap, activity and adjustment state to applyAdj whenever it is invoked
 * with no arguments.
 */
package com.norletia.pro.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ApplyFilterAction(private val bb: Bitmap, private val activity: ImageEditorActivity, private val adj: MutableState<Ops.Adj>): () -> Unit{
    override fun invoke(){
        applyAdj(bb,activity,adj)
    }
}
