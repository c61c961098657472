/*
 * Shared helpers for the music tools: a private preferences file, long toasts and a minute clock.
 */
package com.norletia.pro.music

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import java.util.Locale

/** 음악 도구 공통 유틸/상수. */

const val MUSIC_BRAND = "NorleTia Music Pro"

fun toolPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("norleTia_music_tools", Context.MODE_PRIVATE)
fun toolToast(ctx: Context, s: String) = Toast.makeText(ctx, s, Toast.LENGTH_LONG).show()
/**
 * Negative input shows "0:00", 125000 shows "2:05", and minutes never roll into hours, so 3725000
 * shows "62:05".
 */
fun fmtClock(ms: Long): String { val s = (ms/1000).coerceAtLeast(0); return "%d:%02d".format(Locale.US, s/60, s%60) }
