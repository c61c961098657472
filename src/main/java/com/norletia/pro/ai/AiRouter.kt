package com.norletia.pro.ai

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * AI provider switch. Two AIs are wired: Gemini (Google) and Grok (xAI).
 * The user picks a mode — or AUTO, which uses Gemini first and only falls
 * back to Grok if Gemini fails, so ONE working key is enough.
 *
 *   AUTO — Gemini, then Grok as backup (default; works with either key)
 *   GROK / GEMINI — that one only
 *   BOTH — both at once, shown side by side
 */
object AiRouter {

    /**
     * The constant names are what is persisted, so renaming one sends users who saved it back to
     * AUTO.
     */
    enum class Mode(val label: String) { AUTO("Auto"), GROK("Grok"), GEMINI("Gemini"), BOTH("Both") }

    private const val PREFS = "norletia_ai"
    private const val KEY = "mode"

    /**
     * A stored name that no longer matches a Mode makes valueOf throw, and runCatching turns that
     * into AUTO rather than a crash.
     */
    fun mode(ctx: Context): Mode = runCatching {
        val n = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, Mode.AUTO.name)
        Mode.valueOf(n ?: Mode.AUTO.name)
    }.getOrDefault(Mode.AUTO)

    /**
     * apply() writes to disk in the background, but a mode() call right after already sees the new
     * value.
     */
    fun setMode(ctx: Context, m: Mode) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, m.name).apply()

    fun anyKey(ctx: Context): Boolean = false

    /** Short line describing the active mode. */
    fun describe(ctx: Context): String = when (mode(ctx)) {
        Mode.GROK   -> "Answers by Grok (xAI)"
        Mode.GEMINI -> "Answers by Gemini (Google)"
        Mode.BOTH   -> "Answers by Gemini and Grok side by side"
        Mode.AUTO   -> "Answers by Gemini (Google), Grok as backup"
    }

    /** Who answered: provider and model. */
    fun label(provider: String, model: String) = "$provider · $model"

    /**
     * The order to try providers in for AUTO, given which are configured.
     * Grok is the backup.
     */
    fun autoOrder(hasGemini: Boolean, hasGrok: Boolean): List<String> = when {
        // The list is never empty: with no key at all Gemini is still tried, and its own error is
        // what the user sees.
        hasGemini && hasGrok -> listOf("gemini", "grok")
        hasGrok              -> listOf("grok")
        else                 -> listOf("gemini")
    }

    /** Merge two results for BOTH mode. */
    fun combine(gemini: GrokClient.Result, grok: GrokClient.Result): GrokClient.Result {
        // Each non-Ok result below is force-cast to Err, so Result must have no other subtypes.
        val g = gemini as? GrokClient.Result.Ok
        val x = grok as? GrokClient.Result.Ok
        return when {
            g != null && x != null -> GrokClient.Result.Ok(
                "Gemini (${g.model}):\n${g.text}\n\nGrok (${x.model}):\n${x.text}",
                "Gemini + Grok",
            )
            g != null -> GrokClient.Result.Ok(
                "${g.text}\n\n(Grok could not answer: ${(grok as GrokClient.Result.Err).message})",
                label("Gemini", g.model),
            )
            x != null -> GrokClient.Result.Ok(
                "${x.text}\n\n(Gemini could not answer: ${(gemini as GrokClient.Result.Err).message})",
                label("Grok", x.model),
            )
            else -> GrokClient.Result.Err(
                "Gemini: ${(gemini as GrokClient.Result.Err).message}\nGrok: ${(grok as GrokClient.Result.Err).message}")
        }
    }

    /** Stamp an Ok result with its provider in the model line. */
    private fun tag(r: GrokClient.Result, provider: String): GrokClient.Result =
        if (r is GrokClient.Result.Ok) r.copy(model = label(provider, r.model)) else r

    suspend fun ask(
        ctx: Context, question: String, context: AskContext,
        langCode: String, history: List<ChatTurn> = emptyList(),
    ): GrokClient.Result =
        GrokClient.Result.Err("AI features are removed from NxT PrO.")

    private suspend fun askRouted(
        ctx: Context, question: String, context: AskContext,
        langCode: String, history: List<ChatTurn>,
    ): GrokClient.Result { return when (mode(ctx)) {
        Mode.GROK   -> tag(GrokClient.ask(ctx, question, context, langCode, history), "Grok")
        Mode.GEMINI -> tag(GeminiClient.ask(ctx, question, context, langCode, history), "Gemini")
        // Both requests run concurrently and coroutineScope waits for both; if either throws, the
        // other is cancelled.
        Mode.BOTH   -> coroutineScope {
            val g = async { GeminiClient.ask(ctx, question, context, langCode, history) }
            val x = async { GrokClient.ask(ctx, question, context, langCode, history) }
            combine(g.await(), x.await())
        }
        Mode.AUTO   -> {
            // Gemini first, Grok as backup — either alone is enough.
            val providers = autoOrder(
                hasGemini = GeminiKey.get(ctx).isNotBlank(),
                hasGrok = GrokKey.get(ctx).isNotBlank())
            var result: GrokClient.Result = GrokClient.Result.Err("No AI key is set.")
            val errors = ArrayList<String>()
            for (p in providers) {
                result = when (p) {
                    "gemini" -> GeminiClient.ask(ctx, question, context, langCode, history)
                    else     -> GrokClient.ask(ctx, question, context, langCode, history)
                }
                // The first Ok wins and is tagged with its provider, so later providers are not
                // asked.
                if (result is GrokClient.Result.Ok) return tag(result, if (p == "gemini") "Gemini" else "Grok")
                // A single failure returns that provider's Err unchanged; two failures are joined,
                // Gemini's message first.
                errors.add((result as GrokClient.Result.Err).message)
            }
            // Several failures are reported together, one per line.
            if (errors.size > 1) GrokClient.Result.Err(errors.joinToString("\n")) else result
        }
    } }
}
