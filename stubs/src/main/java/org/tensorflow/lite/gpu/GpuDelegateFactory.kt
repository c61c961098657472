// Stand-in for TensorFlow Lite's GPU delegate factory (org.tensorflow:tensorflow-lite-gpu-api), which no registry
// here serves; see InterpreterApi.
package org.tensorflow.lite.gpu

import org.tensorflow.lite.DelegateFactory

class GpuDelegateFactory : DelegateFactory
