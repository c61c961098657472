/*
 * Runs the play callback held on DownloadPrompt, then dismisses the prompt, or shows the thrown
 * message instead.
 */
package com.norletia.pro.downloads

import androidx.compose.runtime.MutableState

/** Runs the page's own play action, then dismisses. */
internal class PagePlayAction(
    private val onDismiss: () -> Unit,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        try {
            // When pagePlay is null, nothing plays but the prompt still dismisses.
            DownloadPrompt.pagePlay?.invoke()
            onDismiss()
        } catch (t: Throwable) {
            errorState.value = "Can't play: " + (t.message ?: t.javaClass.simpleName)
        }
    }
}
