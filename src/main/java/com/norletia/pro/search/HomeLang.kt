package com.norletia.pro.search

import com.norletia.pro.lang.LangCodes
import java.util.Locale

/**
 * Display-language helper for the home page.
 *
 * Returns an English-named label for a short language code.
 */
object HomeLang {

    fun label(code: String): String {
        val clean = code.ifBlank { "" }

        // Try the curated language names first; fall back on the locale's
        // English display name for codes outside the curated set.
        val curated = runCatching {
            LangCodes.languages().firstOrNull { it.first.equals(clean, ignoreCase = true) }?.second
        }.getOrNull()

        return curated ?: Locale.forLanguageTag(clean)
            .getDisplayLanguage(Locale.ENGLISH)
            .ifBlank { clean.uppercase(Locale.ROOT) }
    }
}
