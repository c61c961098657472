package com.norletia.pro.music

import android.content.Context
import android.widget.Toast

/** Short user notices from the music screens. */
object MusicUi {
    fun notice(ctx: Context, msg: String) {
        runCatching { Toast.makeText(ctx.applicationContext, msg, Toast.LENGTH_SHORT).show() }
    }
}
