// Stand-in for Play services TensorFlow Lite's GPU check (com.google.android.gms:play-services-tflite-gpu), which
// no registry here serves. There is no GPU delegate without the Play services runtime.
package com.google.android.gms.tflite.gpu.support

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object TfLiteGpu {
    @JvmStatic fun isGpuDelegateAvailable(context: Context): Task<Boolean> = Tasks.forResult(false)
}
