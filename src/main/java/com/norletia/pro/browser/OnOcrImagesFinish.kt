/*
 * Finishes an OCR pass on the main thread. It clears the busy flag and marks the tab as translated
 * only when at least one image yielded text. It then posts a status. When no text was found and no
 * error was recorded, it asks the page to run the caption-extraction script so that caption text
 * can be used instead.
 */
package com.norletia.pro.browser

import com.norletia.pro.translate.PageTranslator
import kotlinx.coroutines.flow.update

/** Final state push + status for [BrowserViewModel.onOcrImages]. */
internal class OnOcrImagesFinish(
    private val model: BrowserViewModel,
    private val withText: Int,
    private val images: Int,
    private val code: String,
    private val err: String?,
    private val tabId: String,
) {
    fun run() = with(model) {
                    _state.update {
                        it.copy(
                            translatedTabId = if (withText > 0) tabId else it.translatedTabId,
                            ocrBusy = false,
                        )
                    }
                    when {
                        // Found text outranks a recorded error, so 2 of 5 images with text still
                        // reports success.
                        withText > 0 -> softStatus("Translated text in $withText of $images image(s) → $code. Bengali-script image text isn't supported by ML Kit.")
                        err != null -> softStatus(err)
                        else -> {
                            softStatus("No readable Latin/Devanagari/Chinese/Japanese/Korean text found in $images image(s). Checking captions…")
                            // OCR found nothing — fall back to caption/<img> text.
                            _webCmd.value = WebCommand.EvaluateJs(
                                PageTranslator.extractImageTextScript(), true, "ocr",
                            )
                        }
                    }
                }
}
