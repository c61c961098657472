package com.norletia.pro.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class CoverFetchLabel(private val busy: MutableState<Boolean>) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, i: Int) {
        // Skips the whole body when the changed flags report no change and the composer allows
        // skipping.
        if ((i and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace markers are written only while a trace is recording, and each start must be
            // paired with the end below.
            if (isTraceInProgress()) {
                traceEventStart(
                    -579880568,
                    i,
                    -1,
                    "com.norletia.pro.music.CleanupSection.<anonymous>.<anonymous>.<anonymous> (ToolsSections.kt:57)"
                )
            }
            // Reading busy here makes this label recompose whenever the fetch starts or finishes.
            val label: String = if (busy.value) "Fetching…" else "Fetch covers"
            Text__4IGK_g(
                label,
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
