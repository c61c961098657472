package com.norletia.pro.ai

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Gemini twin of [GrokClient] that [AiRouter] routes to. Like Grok, the assistant is
 * disabled, so [ask] always answers with the same error and callers take their extractive
 * fallback.
 */
object GeminiClient {

    suspend fun ask(
        ctx: Context,
        question: String,
        context: AskContext?,
        langCode: String,
        history: List<ChatTurn> = emptyList()
    ): GrokClient.Result = withContext(Dispatchers.IO) {
        GrokClient.Result.Err("AI features are removed from NxT PrO.")
    }
}
