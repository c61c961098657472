package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState
import com.norletia.pro.translate.FullPageTranslate
import kotlin.collections.firstOrNull
import kotlin.collections.listOf

/** Translates the selected text for TranslateSelectionPanel; failures are reported through the error state. */
private class TranslateLookup(
    private val text: String,
    private val lang: String,
    private val error: MutableState<String?>,
) {
    suspend fun run(): String? {
        return try {
          // Sends a one-item batch; an empty result list gives null.
          FullPageTranslate.translate(listOf(text), lang).firstOrNull()
        } catch (e: Exception) {
          // On failure the error is set and null returned, like an empty result.
          error.value = "Translation service unavailable — try again."
          null
        }
    }
}
