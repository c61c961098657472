/*
 * A keyboard-action callback that forwards to the package-level send function with the same
 * captured conversation, page and session state as SendOnClick, so the keyboard action and the
 * send button go through one path.
 */
package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.ai.AnswerMsg
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope

private class KeyboardSendAction(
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
) : Function1<KeyboardActionScope, Unit> {
    /**
     * The KeyboardActionScope is ignored; the question is read from input.value when the key is
     * pressed, so the latest typed text is sent rather than text captured at construction.
     */
    override fun invoke(keyboardScope: KeyboardActionScope) {
        send(onPage, msgs, vm, busy, input, digest, scope, title, url, isVideo, ctx, state, key, incognito, input.value)
    }
}
