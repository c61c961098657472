package com.norletia.pro.settings

import android.util.Log

/** The settings screens' event log: raw lines go to logcat, where the shared debug log collects them. */
internal object survo {
    fun appendRaw(text: String) {
        Log.i("survo", text.trimEnd())
    }
}
