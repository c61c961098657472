/*
 * Starts a download of the selected quality under the edited file name on the given scope, with a
 * shared busy flag guarding against repeat taps. The existing download row ids are captured first
 * and passed, with the picked URL, to DocOpen.openWhenDone. On a Started outcome, the action
 * toasts, schedules that open, reports the name and URL through onStarted, and dismisses. A Failed
 * outcome or a thrown error ends up in the error state.
 */
package com.norletia.pro.downloads

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.norletia.pro.ui.Notices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Downloads the picked quality and, on success, opens the file once it
 *  has been downloaded before dismissing. */
internal class StartDownloadAction(
    private val opt: DownloadPrompt.Option?,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val ctx: Context,
    private val req: DownloadPrompt.Request,
    private val onStarted: (String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val selState: MutableIntState,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A tap while a start is still running is ignored, because the flag clears only after
        // startReal returns or throws.
        if (busyState.value) return
        busyState.value = true
        errorState.value = null
        // The option is expected to be non-null here.
        val picked = opt!!
        // Snapshot the existing row ids before starting, for open-when-done.
        val beforeIds = NorletiaDownloads.items.value
            .map { it.id }.toSet()
        scope.launch {
            // A thrown error is turned into a Failed outcome, so it reaches the same error display
            // as a reported failure.
            val out = try {
                DownloadPrompt.startReal(
                    ctx.applicationContext, req,
                    selState.intValue, nameState.value,
                )
            } catch (t: Throwable) {
                DownloadPrompt.Outcome.Failed(
                    "Download failed: " + (t.message ?: t.javaClass.simpleName),
                )
            }
            busyState.value = false
            // Only these two outcomes act here; any other outcome just clears the busy flag and
            // leaves the prompt open.
            if (out is DownloadPrompt.Outcome.Started) {
                Notices.toast(
                    ctx.applicationContext,
                    "Opening ${nameState.value} when it's downloaded",
                )
                DocOpen.openWhenDone(
                    ctx.applicationContext, picked.url, beforeIds,
                )
                onStarted(nameState.value, picked.url)
                onDismiss()
            } else if (out is DownloadPrompt.Outcome.Failed) {
                errorState.value = out.message
            }
        }
    }
}
