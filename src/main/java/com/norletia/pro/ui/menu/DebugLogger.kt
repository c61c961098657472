package com.norletia.pro.ui.menu

import android.util.Log

/** Debug log lines of the menu; [fp] names the feature path, when there is one. */
internal object DebugLogger {
    fun i(tag: String, msg: String, fp: String? = null) {
        Log.i(tag, if (fp == null) msg else "$msg [$fp]")
    }
}
