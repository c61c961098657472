package com.norletia.pro.editor

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * No-argument callback that forwards its captured bitmap, activity and state to applyAdj.
 */
private class ApplyAdjLambda1442(private val bb: Bitmap, private val activity: ImageEditorActivity, private val adj: MutableState<Ops.Adj>):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        applyAdj(bb,activity,adj)
    }
}
