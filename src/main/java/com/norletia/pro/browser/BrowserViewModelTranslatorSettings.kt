package com.norletia.pro.browser

import kotlinx.coroutines.flow.update

// Translator settings members over BrowserUiState.autoTranslate and explanationAudio.

/** How the translator's explanations are read aloud; the settings row shows the name. */
enum class ExplainAudio { Off, Manual, Auto }

fun BrowserViewModel.explainOption(index: Int): ExplainAudio =
    ExplainAudio.entries[index.coerceIn(0, ExplainAudio.entries.size - 1)]

fun BrowserViewModel.cycleExplanationAudio() =
    _state.update { it.copy(explanationAudio = (it.explanationAudio + 1) % ExplainAudio.entries.size) }

/** Whether pages in another language offer to translate themselves. */
fun BrowserViewModel.toggleAutoTranslate() = _state.update { it.copy(autoTranslate = !it.autoTranslate) }
