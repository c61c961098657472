package com.norletia.pro.editor

import kotlin.jvm.internal.Lambda

/**
 * Ends the editor by calling finish on the captured activity.
 */
private class FinishLambda31(private val activity: ImageEditorActivity):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        activity.finish()
    }
}
