package com.norletia.pro.premium

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Example: 15 in the field schedules 15 × 60,000 = 900,000 ms; the toast repeats the minutes
 * scheduled.
 */
internal class DlPanelSchedule(private val ctx: Context, private val mins: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Falls back to 30 minutes when the field holds no number
        DlQueue.schedule(ctx, (mins.value.toLongOrNull() ?: 30L) * 60_000L)
        Toast.makeText(ctx, "Queue starts in ${mins.value.toLongOrNull() ?: 30L} min (needs internet)", Toast.LENGTH_SHORT).show()
    }
}
