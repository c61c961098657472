package com.norletia.pro.livetv

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.shop.AdminConfigRepository

/** Transient UI flags and the category option list. */
object LiveTvUi {
    /** Whether the player pane is open. */
    var open by mutableStateOf(false)

    /** Directory categories; the adult category ("xxx") is left out in safe mode or when it is
     *  disabled, and otherwise listed last. */
    fun categoryOptions(all: List<LiveTv.Named>, safeMode: Boolean): List<LiveTv.Named> {
        // Filtering "xxx" out first keeps it from appearing twice and always places it last.
        val primary = all.filter { it.code != "xxx" }
        // Safe mode wins: the adult category stays hidden even when the admin flag is on.
        val adult = if (!safeMode && AdminConfigRepository.enabled("livetv_adult"))
            all.filter { it.code == "xxx" } else emptyList()
        return primary + adult
    }

    // ---- 18+ confirmation, remembered in SharedPreferences. ----
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("livetv", Context.MODE_PRIVATE)

    /**
     * This is false until setAgeOk runs; nothing here clears it.
     */
    fun ageOk(ctx: Context): Boolean = prefs(ctx).getBoolean("age18_ok", false)

    fun setAgeOk(ctx: Context) {
        // apply() writes to disk in the background, but later reads see true at once.
        prefs(ctx).edit().putBoolean("age18_ok", true).apply()
    }
}
