/*
 * Text-change callback that writes each new input string into the shared mutable name state.
 */
package com.norletia.pro.media

import androidx.compose.runtime.MutableState

private class DownloadFileNameChanged(
    private val nameDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        nameDelegate.value = it
    }
}
