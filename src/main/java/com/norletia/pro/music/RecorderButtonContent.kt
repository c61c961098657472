/*
 * Draws the record button's row content. While recording it shows a Stop icon and the elapsed
 * time; otherwise it shows a Mic icon and "Record". The clock is now minus started, both seeded by
 * RecorderToggleClick, so it only advances when the now state is updated.
 */
package com.norletia.pro.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norletia.pro.ui.glass.Icon

internal class RecorderButtonContent(
    private val recOn: MutableState<Boolean>,
    private val now: MutableState<Long>,
    private val started: MutableState<Long>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Icon(
            if (isRecording(recOn)) Icons.Default.Stop
            else Icons.Default.Mic, null
        )
        Spacer(Modifier.width(6.dp))
        Text(
            if (isRecording(recOn))
                "Stop · " + fmtClock(recordNow(now) - recordStart(started))
            else "Record"
        )
    }
}
