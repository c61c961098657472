/*
 * Runs OCR over a JSON list of page images, translates the recognized text blocks and sends
 * positioned captions back to the tab one image at a time. Each entry's src is fetched with the
 * page URL and user agent, then decoded, then recognized with the entry's optional language hint.
 * Caption events go out on the main thread as they are ready. After the loop, the counts and any
 * model-availability message are passed to OnOcrImagesFinish.
 */
package com.norletia.pro.browser

import com.norletia.pro.translate.FullPageTranslate
import com.norletia.pro.translate.ImageOcr
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Background OCR loop for [BrowserViewModel.onOcrImages]. */
internal class OnOcrImagesTask(
    private val json: String,
    private val pageUrl: String,
    private val ua: String,
    private val model: BrowserViewModel,
    private val code: String,
    private val tabId: String,
) {
    suspend fun run() {
                // Malformed JSON becomes an empty array, so the loop is skipped and the finish
                // step reports zero images.
                val arr = try { JSONArray(json) } catch (e: Exception) { JSONArray() }
                var images = 0; var withText = 0; var err: String? = null
                for (k in 0 until arr.length()) {
                    val o = arr.optJSONObject(k) ?: continue
                    val src = o.optString("src")
                    if (src.isBlank()) continue
                    try {
                        val img = ImageActions.fetch(src, pageUrl, ua)
                        // An image that fails to decode is skipped without being counted, so
                        // images counts only decoded bitmaps.
                        val bmp = ImageOcr.decode(img.bytes) ?: continue
                        images++
                        val hint = o.optString("lang").ifBlank { null }
                        // OCR runs here; results are handed to the page on the main thread.
                        val result = ImageOcr.recognize(bmp, hint, model.getApplication())
                        if (result.blocks.isNotEmpty()) {
                            val texts = result.blocks.map { it.text }
                            // If translation throws, every entry is null and each block keeps its
                            // recognized text. The list stays the same length as blocks, so
                            // translated[bi] stays in range.
                            val translated: List<String?> = try {
                                FullPageTranslate.translate(texts, code)
                            } catch (e: Exception) { texts.map { null } }
                            val boxes = JSONArray()
                            result.blocks.forEachIndexed { bi, b ->
                                boxes.put(
                                    JSONObject()
                                        .put("l", b.l).put("t", b.t).put("r", b.r).put("b", b.b)
                                        .put("text", translated[bi] ?: b.text),
                                )
                            }
                            val ev = JSONObject()
                                .put("i", o.optInt("i"))
                                .put("iw", result.width).put("ih", result.height)
                                .put("lang", code)
                                .put("blocks", boxes)
                                .toString()
                            withText++
                            withContext(Dispatchers.Main) {
                                sendOcrCaptions(model, tabId, ev)
                            }
                        }
                    } catch (e: Exception) {
                        // Cancellation is rethrown so the coroutine stops; any other failure only
                        // skips this image.
                        if (e is CancellationException) throw e
                        val msg = e.message.orEmpty()
                        // Only failures whose message or class suggests the OCR model isn't ready
                        // set err; other failures leave no message.
                        if (msg.contains("download", ignoreCase = true) ||
                            msg.contains("unavailable", ignoreCase = true) ||
                            msg.contains("Google Play", ignoreCase = true) ||
                            e.javaClass.name.contains("MlKit")
                        ) err = "On-device OCR model isn't available yet (Google Play services downloads it on first use). Try again in a minute."
                    }
                }
                withContext(Dispatchers.Main) { OnOcrImagesFinish(model, withText, images, code, err, tabId).run() }
    }
}
