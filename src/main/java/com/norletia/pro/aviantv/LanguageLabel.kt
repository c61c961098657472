/*
 * Resolves a code through index.langBy, else returns the code unchanged.
 */
package com.norletia.pro.aviantv

class LanguageLabel(private val index: Index?) : (String) -> CharSequence {
    override fun invoke(code: String) = index?.langBy?.get(code) ?: code
}
