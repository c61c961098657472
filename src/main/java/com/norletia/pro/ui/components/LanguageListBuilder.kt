/*
 * Supplies lazy-list content with one LanguageRow per language, keyed by code and highlighted when
 * its code equals selectedCode. Because it is a function type, an instance can serve directly as
 * list content.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import com.norletia.pro.data.model.WorldLanguage

internal class LanguageListBuilder(
    private val list: List<WorldLanguage>,
    private val selectedCode: String,
    private val onSelect: (String, String) -> Unit,
    private val translateTypedText: Boolean,
    private val typed: MutableState<String>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        scope.items(list, key = { it.code }) { lang ->
            LanguageRow(lang, selectedCode == lang.code) {
                // typed is read when the row is tapped, so the current text is sent; otherwise an
                // empty string is sent.
                onSelect(lang.code, if (translateTypedText) typed.value else "")
            }
        }
    }
}
