/*
 * Toggles recording. Stopping ends the recorder, shows a toast and calls onLibraryChanged.
 * Starting requires mic() and records the start time for the button's clock.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState

internal class RecorderToggleClick(
    private val ctx: Context,
    private val onLibraryChanged: () -> Unit,
    private val mic: () -> Boolean,
    private val recOn: MutableState<Boolean>,
    private val started: MutableState<Long>,
    private val now: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        if (isRecording(recOn)) {
            AudioRecorderTool.stop(ctx)
            setRecording(recOn, false)
            toolToast(ctx, "Saved to Music/NorleTia Recordings")
            onLibraryChanged()
        } else if (mic()) {
            // The flag takes the result of start(), so a failed start leaves it false, but the
            // timestamps below are still written.
            setRecording(recOn, AudioRecorderTool.start(ctx))
            setRecordStart(started, System.currentTimeMillis())
            // Setting now equal to started makes the button's clock begin at zero.
            setRecordNow(now, recordStart(started))
        }
    }
}
