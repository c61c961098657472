// Stand-in for Play services TensorFlow Lite's client (com.google.android.gms:play-services-tflite-java); see TfLite.
package com.google.android.gms.tflite.client

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class TfLiteClient internal constructor(private val context: Context) : OptionalModuleApi {
    override fun getOptionalFeatures(): Array<Feature> = arrayOf(Feature("tflite_dynamite", 1L))

    /**
     * Fails on every call with IllegalStateException, whatever the options, whereas the library
     * loads the runtime from Google Play services.
     */
    fun initialize(options: TfLiteInitializationOptions): Task<Void> = Tasks.forException(
        IllegalStateException("TensorFlow Lite runtime module is not available: no Google Play services on this device"))
}

class TfLiteInitializationOptions private constructor(val enableGpuDelegateSupport: Boolean) {
    class Builder internal constructor() {
        private var gpu = false
        fun setEnableGpuDelegateSupport(enable: Boolean) = apply { gpu = enable }
        fun build() = TfLiteInitializationOptions(gpu)
    }

    companion object { @JvmStatic fun builder() = Builder() }
}
