/*
 * A click callback for the send button that calls the package-level send function with its
 * captured conversation, page and session state.
 */
package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.ai.AnswerMsg
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope

private class SendOnClick(
    private val input: MutableState<String>,
    private val onPage: Boolean,
    private val msgs: SnapshotStateList<AnswerMsg>,
    private val vm: BrowserViewModel,
    private val busy: MutableState<Boolean>,
    private val digest: MutableState<String?>,
    private val scope: CoroutineScope,
    private val title: String,
    private val url: String,
    private val isVideo: MutableState<Boolean>,
    private val ctx: Context,
    private val state: BrowserUiState,
    private val key: String,
    private val incognito: Boolean
) : Function0<Unit> {
    /**
     * input.value is read at click time, so the text currently in the field is passed as the
     * question, not a value captured when the callback was built.
     */
    override fun invoke() {
        send(onPage, msgs, vm, busy, input, digest, scope, title, url, isVideo, ctx, state, key, incognito, input.value)
    }
}
