/*
 * Builds each piece of one chat-completion exchange. A system prompt sets the reply language, and
 * a user prompt wraps the question in page, video, image or digest context with length caps. The
 * JSON request body can carry history and an image, and the reply or error body is read back as
 * text. imageDataUri makes the data URI that requestJson takes for an image, and trimText caps
 * every long block of context text. The object holds no mutable state, and ask, the suspend entry
 * point, switches to the IO dispatcher and returns an Err without calling any of these helpers.
 */
package com.norletia.pro.ai

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat-completion helpers for the NorleTia assistant: prompt building, request and
 * response JSON, readable error messages and image encoding. The assistant itself
 * is disabled, so [ask] always answers with an error.
 */
object GrokClient {

    /** Page script that reports title, channel/author, description and whether the page is a video, as JSON. */
    const val CONTEXT_JS = "(function(){try{function q(s){var e=document.querySelector(s);return e?(e.getAttribute('content')||e.innerText||e.textContent||'').trim():'';}var h=location.hostname;var yt=/(^|\\.)youtube\\.com$|youtu\\.be$/.test(h);var t=q('h1.ytd-watch-metadata')||q('#title h1')||q('.slim-video-information-title')||q('meta[property=\"og:title\"]')||document.title;var ch=yt?(q('ytd-channel-name#channel-name a')||q('#owner #channel-name a')||q('.slim-owner-channel-name')||q('ytm-slim-owner-renderer .yt-core-attributed-string')||q('span[itemprop=\"author\"] link[itemprop=\"name\"]')||q('link[itemprop=\"name\"]')):(q('meta[name=\"author\"]')||q('meta[property=\"og:site_name\"]'));var d=(yt?(q('#description-inline-expander')||q('ytd-text-inline-expander')||q('.expandable-video-description-body-main')||q('ytm-expandable-video-description-body-renderer')):'')||q('meta[property=\"og:description\"]')||q('meta[name=\"description\"]');var v=document.querySelector('video');var playing=!!(v&&!v.paused&&!v.ended&&v.currentTime>0);var isVid=yt&&/\\/(watch|shorts|live)/.test(location.pathname)||playing||(q('meta[property=\"og:type\"]').indexOf('video')===0);return JSON.stringify({title:t.slice(0,300),channel:(ch||'').slice(0,200),desc:(d||'').slice(0,5000),video:!!isVid});}catch(e){return '{}';}})()"

    const val XAI_URL = ""
    const val GROQ_URL = ""

    const val PAGE_TEXT_LIMIT = 12_000
    const val DIGEST_LIMIT = 40_000

    val XAI_TEXT_MODELS = listOf("grok-4.3", "grok-4.6", "grok-4")
    val XAI_VISION_MODELS = listOf("grok-4.6", "grok-2-vision-1212")
    val GROQ_TEXT_MODELS = listOf("llama-3.3-70b-versatile")
    val GROQ_VISION_MODELS = listOf("meta-llama/llama-4-scout-17b-16e-instruct")

    /**
     * Ok holds the reply text and the model name it came from; Err holds a message written to be
     * shown to the user, such as those errorFor builds.
     */
    sealed class Result {
        data class Ok(val text: String, val model: String) : Result()
        data class Err(val message: String) : Result()
    }

    /** Groq keys start with `gsk_`. */
    fun isGroqKey(key: String): Boolean = key.startsWith("gsk_")

    /** English name for a BCP-47 code ("uk" -> "Ukrainian"); falls back to the code itself. */
    fun languageName(code: String): String {
        // A blank code is treated as English. If the locale has no English display name, either
        // blank or just the code repeated, the raw code is returned: "uk" gives "Ukrainian", ""
        // gives "English", and an unknown tag such as "xx" comes back as "xx".
        val c = code.ifBlank { "en" }
        val name = java.util.Locale.forLanguageTag(c).getDisplayName(java.util.Locale.ENGLISH)
        return if (name.isNotBlank() && !name.equals(c, ignoreCase = true)) name else c
    }

    fun systemPrompt(langCode: String): String = buildString {
        append(
            "You are NorleTia, the assistant inside the NxT PrO app. Give clear, correct, concise answers. " +
            "Use the provided context (web page, video or image) when the question is about it; " +
            "if the question is not about the context, ignore the context and answer the question generally. " +
            "Never invent facts, quotes, prices or dates; if you are unsure or the context does not contain " +
            "the answer, say so. Use short paragraphs or bullet points. "
        )
        // Reply in the question's language, falling back to the given language code.
        append("Reply in the same language as the user's question; if that is unclear, reply in ")
        // The language name ends the prompt, so an empty code closes it with "reply in English.".
        append(languageName(langCode)).append('.')
    }

    fun userPrompt(question: String, c: AskContext): String {
        // Each kind adds only its non-blank fields, each with its own cap: title 300 chars, URL
        // 500 (300 for images), page description 1000. GENERAL adds no context and no "Question:"
        // label, so the bare question is sent alone.
        val sb = StringBuilder()
        when (c.kind) {
            AskContext.Kind.PAGE -> {
                sb.append("Context — the web page the user is reading:\n")
                if (c.title.isNotBlank()) sb.append("Title: ").append(c.title.take(300)).append('\n')
                if (c.url.isNotBlank()) sb.append("URL: ").append(c.url.take(500)).append('\n')
                if (c.description.isNotBlank()) sb.append("Description: ").append(c.description.take(1000)).append('\n')
                if (c.text.isNotBlank()) sb.append("Main text (may be truncated):\n")
                    .append(trimText(c.text, PAGE_TEXT_LIMIT)).append('\n')
            }
            AskContext.Kind.VIDEO -> {
                sb.append("Context — the video the user is watching:\n")
                if (c.title.isNotBlank()) sb.append("Video title: ").append(c.title.take(300)).append('\n')
                if (c.channel.isNotBlank()) sb.append("Channel / uploader: ").append(c.channel.take(200)).append('\n')
                if (c.url.isNotBlank()) sb.append("URL: ").append(c.url.take(500)).append('\n')
                // Video text goes through trimText with lower budgets than a page's 12,000-char
                // main text: 4000 for the description and 3000 for other page text.
                if (c.description.isNotBlank()) sb.append("Description:\n")
                    .append(trimText(c.description, 4000)).append('\n')
                if (c.text.isNotBlank()) sb.append("Other page text (may be truncated):\n")
                    .append(trimText(c.text, 3000)).append('\n')
            }
            AskContext.Kind.IMAGE -> {
                // Only the image's source is named here; the pixels travel separately as the
                // imageDataUri argument of requestJson.
                sb.append("Context — the attached image")
                if (c.url.isNotBlank()) sb.append(" (from ").append(c.url.take(300)).append(')')
                sb.append(".\n")
            }
            AskContext.Kind.DIGEST -> {
                sb.append(
                    "Context — a structured snapshot of the web page the user is on " +
                    "(text, headings, links, images, forms, tables, media). " +
                    "Answer questions about this page using it; for related or connected topics " +
                    "you may also use general knowledge, but say clearly when something is not on the page.\n"
                )
                // Unlike the other kinds, digest text is appended even when blank, capped at
                // DIGEST_LIMIT (40,000 chars).
                sb.append(trimText(c.text, DIGEST_LIMIT)).append('\n')
            }
            AskContext.Kind.GENERAL -> {}
        }
        if (c.kind != AskContext.Kind.GENERAL) sb.append("\nQuestion: ")
        // The question is trimmed and capped at 4000 chars whatever the kind.
        sb.append(question.trim().take(4000))
        return sb.toString()
    }

    /**
     * Collapse runs of horizontal whitespace and cap blank lines, then trim to
     * [max] chars, preferring to end on a sentence or line boundary.
     */
    fun trimText(t: String, max: Int): String {
        // Tabs, spaces and non-breaking spaces collapse to one space, and three or more newlines
        // shrink to one blank line. This happens before the length check, so the cap measures the
        // squeezed text.
        val squeezed = t
            .replace(Regex("[ \\t\\u00A0]+"), " ")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
        if (squeezed.length <= max) return squeezed
        var cut = squeezed.substring(0, max)
        // Prefer to end on a sentence / line boundary near the limit.
        val boundary = maxOf(
            cut.lastIndexOf(". "),
            cut.lastIndexOf('\n'),
            cut.lastIndexOf('。')
        )
        // A boundary is used only past 70% of max. With max 100, a ". " at index 80 cuts to 81
        // chars and keeps the period, but one at 60 leaves the hard cut at 100. The appended " …"
        // means the result can run two chars over max.
        if (boundary > max * 0.7) cut = cut.substring(0, boundary + 1)
        return "$cut …"
    }

    /**
     * Builds the chat-completions request body.
     */
    fun requestJson(
        model: String,
        system: String,
        user: String,
        imageDataUri: String?,
        history: List<ChatTurn> = emptyList()
    ): String {
        // Messages go in this order: the system prompt, then each history turn in list order, then
        // the current user turn last.
        val messages = JSONArray()
        messages.put(JSONObject().put("role", "system").put("content", system))
        // Prior turns of the ongoing conversation — text only; images travel on the
        // current turn alone.
        for (h in history) {
            messages.put(JSONObject()
                .put("role", if (h.user) "user" else "assistant")
                .put("content", h.text))
        }
        if (imageDataUri == null) {
            messages.put(JSONObject().put("role", "user").put("content", user))
        } else {
            // With an image, content becomes an array with the image part first and the text part
            // second, and the image is requested at "high" detail.
            val content = JSONArray()
                .put(JSONObject()
                    .put("type", "image_url")
                    .put("image_url", JSONObject().put("url", imageDataUri).put("detail", "high")))
                .put(JSONObject().put("type", "text").put("text", user))
            messages.put(JSONObject().put("role", "user").put("content", content))
        }
        // Streaming is off, so the whole reply arrives as one body that parseAnswer reads;
        // temperature 0.3 and a 1500-token cap bound each answer.
        return JSONObject()
            .put("model", model)
            .put("messages", messages)
            .put("temperature", 0.3)
            .put("max_tokens", 1500)
            .put("stream", false)
            .toString()
    }

    /**
     * Extracts the assistant's reply from a chat-completions response body.
     */
    fun parseAnswer(body: String): String? = runCatching {
        // Reads choices[0].message.content. Invalid JSON, a missing field or content that is blank
        // after trimming all give null.
        val choices: JSONArray? = JSONObject(body).optJSONArray("choices")
        val msg = choices?.optJSONObject(0)?.optJSONObject("message")
        msg?.optString("content")?.trim()?.ifEmpty { null }
    }.getOrNull()

    /**
     * Turns a non-2xx response into a clear, honest message.
     */
    fun errorFor(code: Int, body: String): String {
        // Takes error.message when "error" is an object, and "error" as a string otherwise. A body
        // that is not JSON gives an empty detail.
        val detail = runCatching { JSONObject(body).optJSONObject("error")?.optString("message") ?:
            JSONObject(body).optString("error")
        }.getOrDefault("")
        // The raw body is searched too, so "api key" wording is caught even when no detail could
        // be parsed.
        val lower = (detail + body).lowercase()
        return when {
            // Branch order matters: the key check comes first, so a 429 whose body mentions "api
            // key" gets the key message instead of the rate-limit one. Other codes fall to the
            // generic text with up to 160 chars of detail.
            code == 401 || code == 403 || lower.contains("api key") || lower.contains("api_key") ->
                "The AI key was rejected by the provider (invalid, revoked or without credit). Add a working xAI key in Settings → AI Assistant → Grok API key."
            code == 429 ->
                "Rate limit reached for the AI service — wait a minute and try again."
            code in 500..599 ->
                "The AI service is having problems right now (HTTP $code). Try again shortly."
            else -> "The AI service returned an error (HTTP $code)" +
                (if (detail.isNotBlank()) ": ${detail.take(160)}" else ".")
        }
    }

    /**
     * Model-deprecation / not-found errors.
     */
    private fun isModelError(code: Int, body: String): Boolean {
        val lower = body.lowercase()
        return code == 404 ||
            (code == 400 && lower.contains("model") && !lower.contains("api key") && !lower.contains("api_key"))
    }

    /**
     * Assistant call for [question] set against [context]. The AI features are
     * disabled, so this always returns an error result.
     */
    suspend fun ask(
        ctx: Context,
        question: String,
        context: AskContext?,
        langCode: String,
        history: List<ChatTurn> = emptyList()
    ): Result = withContext(Dispatchers.IO) {
        // AI features are disabled; every ask reports that.
        return@withContext Result.Err("AI features are removed from NxT PrO.")
    }

    /**
     * Compresses an image to a JPEG data-uri small enough for the chat
     * completions `image_url` field (downscaled to ~1280 px, JPEG q85).
     */
    fun imageDataUri(bytes: ByteArray): String? = runCatching {
        // The first decode reads only the dimensions. inSampleSize then doubles until the longest
        // side divided by it is at most 2560, so a 6000 px image gets sample 4 and decodes at
        // about 1500 px, which keeps memory down.
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        val maxDim = maxOf(bounds.outWidth, bounds.outHeight)
        while (maxDim / sample > 2560) sample *= 2
        val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        // If bytes cannot be decoded as an image, the result is null.
        var bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@runCatching null

        // The second step scales exactly to a 1280 px longest side: 1500x1000 gets scale 0.853 and
        // becomes 1280x853. Images already within 1280 are left as they are, and each side is kept
        // at least 1 px.
        val target = 1280f
        val scale = minOf(1f, target / maxOf(bmp.width, bmp.height))
        if (scale < 1f) {
            bmp = android.graphics.Bitmap.createScaledBitmap(
                bmp, maxOf((bmp.width * scale).toInt(), 1), maxOf((bmp.height * scale).toInt(), 1), true)
        }
        val out = ByteArrayOutputStream()
        // The image is JPEG at quality 85, Base64 with NO_WRAP so the URI has no line breaks. Any
        // exception along the way turns the whole result into null.
        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
        "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }.getOrNull()
}
