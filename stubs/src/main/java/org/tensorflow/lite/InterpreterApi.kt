// Stand-in for TensorFlow Lite's interpreter API (org.tensorflow:tensorflow-lite-api, as delivered by Play services
// TFLite), which no registry here serves: the members the app calls. No TFLite runtime exists here, so creating an
// interpreter fails and the caller takes its fallback.
package org.tensorflow.lite

import java.nio.ByteBuffer

interface DelegateFactory

interface InterpreterApi : AutoCloseable {
    fun run(input: Any?, output: Any?)
    override fun close()

    class Options {
        enum class TfLiteRuntime { FROM_APPLICATION_ONLY, FROM_SYSTEM_ONLY, PREFER_SYSTEM_OVER_APPLICATION }

        var runtime = TfLiteRuntime.FROM_APPLICATION_ONLY; private set
        var numThreads = -1; private set
        val delegateFactories = mutableListOf<DelegateFactory>()

        fun setRuntime(runtime: TfLiteRuntime) = apply { this.runtime = runtime }
        fun setNumThreads(numThreads: Int) = apply { this.numThreads = numThreads }
        fun addDelegateFactory(factory: DelegateFactory) = apply { delegateFactories += factory }
    }

    companion object {
        @JvmStatic
        fun create(byteBuffer: ByteBuffer, options: Options): InterpreterApi =
            throw IllegalStateException("Didn't load the TensorFlow Lite runtime (${options.runtime}): none is installed here")
    }
}
