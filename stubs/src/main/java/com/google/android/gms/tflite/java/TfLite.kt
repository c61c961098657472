// Stand-in for Play services TensorFlow Lite (com.google.android.gms:play-services-tflite-java/-gpu), which no
// registry here serves: the members the app calls. The TFLite runtime is a Play services module that this
// machine lacks, so initializing it fails and the caller takes its fallback.
package com.google.android.gms.tflite.java

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.tflite.client.TfLiteClient
import com.google.android.gms.tflite.client.TfLiteInitializationOptions

object TfLite {
    @JvmStatic fun getClient(context: Context) = TfLiteClient(context)

    @JvmStatic fun initialize(context: Context): Task<Void> = getClient(context).initialize(TfLiteInitializationOptions.builder().build())

    @JvmStatic fun initialize(context: Context, options: TfLiteInitializationOptions): Task<Void> = getClient(context).initialize(options)
}
