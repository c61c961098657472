/*
 * Starts a download on a coroutine from the prompt's selected option and entered name, using a
 * shared busy flag against repeat clicks. On success it shows a toast, passes the name and
 * conversion choice to the converter, reports the name and option URL, then dismisses. On failure
 * it skips dismissal and sets the error message.
 */
package com.norletia.pro.downloads

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.norletia.pro.convert.ConvOpt
import com.norletia.pro.convert.Converter
import com.norletia.pro.ui.Notices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler for the "Download" button. */
private class StartDownloadClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val ctx: Context,
    private val req: DownloadPrompt.Request,
    private val onStarted: (String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val sel: MutableIntState,
    private val name: MutableState<String>,
    private val conv: MutableState<ConvOpt>,
) : () -> Unit {
    override fun invoke() {
        // Taps while a download runs return early.
        if (busy.value) return
        busy.value = true
        // Clearing the error first hides a previous failure during the new attempt.
        error.value = null
        scope.launch {
            val outcome = try {
                // Any throwable becomes a Failed outcome, so busy is reset even when startReal
                // throws.
                DownloadPrompt.startReal(ctx.applicationContext, req, sel.intValue, name.value)
            } catch (t: Throwable) {
                DownloadPrompt.Outcome.Failed(
                    "Download failed: ${t.message ?: t.javaClass.simpleName}",
                )
            }
            busy.value = false
            when (outcome) {
                is DownloadPrompt.Outcome.Started -> {
                    Notices.toast(ctx.applicationContext, outcome.message)
                    Converter.afterDownload(ctx, name.value, conv.value)
                    // An optionIndex outside the options list yields an empty URL.
                    onStarted(name.value, req.options.getOrNull(outcome.optionIndex)?.url ?: "")
                    onDismiss()
                }
                is DownloadPrompt.Outcome.Failed -> {
                    error.value = outcome.message
                    Notices.toast(ctx.applicationContext, outcome.message)
                }
                else -> Unit
            }
        }
    }
}
