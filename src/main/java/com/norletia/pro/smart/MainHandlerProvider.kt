/*
 * Builds a new Handler bound to the main Looper on every call.
 */
package com.norletia.pro.smart

import android.os.Handler
import android.os.Looper

object MainHandlerProvider : () -> Handler { override fun invoke(): Handler = Handler(Looper.getMainLooper()) }
