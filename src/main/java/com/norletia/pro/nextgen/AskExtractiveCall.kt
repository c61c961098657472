package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

// On-device extractive answer for the Ask panel. Any failure yields null.
internal suspend fun askExtractiveCall(
    action: String,
    fallbackText: String,
    question: MutableState<String>,
): String? {
    // Reads the question's current value once; any exception, cancellation included, becomes null.
    return runCatching { AskExtractive.run(action, fallbackText, question.value) }.getOrNull()
}
