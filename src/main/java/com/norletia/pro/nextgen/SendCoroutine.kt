/*
 * A suspend block that turns raw page content into a digest, stores the digest and the video flag
 * in shared state, then hands the question q to sendNow.
 */
package com.norletia.pro.nextgen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.norletia.pro.ai.AnswerMsg
import com.norletia.pro.ai.PageDigest
import com.norletia.pro.browser.BrowserUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SendCoroutine(
    private val q: String,
    private val raw: String?,
    private val title: String,
    private val url: String,
    private val digest: MutableState<String>,
    private val isVideo: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val msgs: SnapshotStateList<AnswerMsg>,
    private val ctx: Context,
    private val state: BrowserUiState,
    private val key: String,
    private val incognito: Boolean,
    private val busy: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    // Builds the page digest off the main thread, then sends the question.
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // PageDigest.format runs on Dispatchers.Default, and its result is destructured into text
        // and info; a null raw is formatted as an empty string.
        val (text, info) = withContext(Dispatchers.Default) {
            PageDigest.format(raw ?: "")
        }
        // Blank formatted text falls back to a title-and-URL digest, so the digest is never blank.
        digest.value = if (text.isBlank()) "Title: $title\nURL: $url" else text
        isVideo.value = info.isVideo
        // sendNow runs only after digest and isVideo are written, so it sees the new values.
        sendNow(scope, msgs, ctx, state, digest, key, incognito, busy, q)
    }
}
