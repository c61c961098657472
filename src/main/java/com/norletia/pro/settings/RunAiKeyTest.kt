/*
 * Runs a supplied key test with the context and writes its outcome into a status string.
 */
package com.norletia.pro.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norletia.pro.ai.GrokClient

private suspend fun runAiKeyTest(
    test: suspend (Context) -> GrokClient.Result,
    ctx: Context,
    status: MutableState<String>,
) {
    // Ok yields a message naming r.model, while Err passes its message through unchanged.
    status.value = when (val r = test(ctx)) {
        is GrokClient.Result.Ok -> "Key works (${r.model})."
        is GrokClient.Result.Err -> r.message
    }
}
