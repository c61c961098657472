/*
 * Turns a list of (code, name) pairs into lazy-list rows: invoking it with a LazyListScope adds
 * one row per pair.
 */
package com.norletia.pro.ui.menu

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import com.norletia.pro.i18n.AppLang

internal class LanguagePickerList(private val list: List<Pair<String, String>>, private val lang: AppLang, private val ctx: Context, private val onDone: () -> Unit) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val item = LanguagePickerItem(this.list, this.lang, this.ctx, this.onDone)
        // Rows are keyed by position, and all of them share one LanguagePickerItem, which looks up
        // its pair by index.
        lazyColumn.items(this.list.size, key = null) { index -> item.Content(index) }
    }
}
