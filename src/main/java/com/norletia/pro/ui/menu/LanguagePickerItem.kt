package com.norletia.pro.ui.menu

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.norletia.pro.i18n.AppLang

/**
 * One row of the language picker; tapping it hands this row's code, with lang, ctx and onDone, to
 * LanguageSelectAction.
 */
internal class LanguagePickerItem(private val list: List<Pair<String, String>>, private val lang: AppLang, private val ctx: Context, private val onDone: () -> Unit) {
    @Composable
    fun Content(index: Int) {
        val (code, name) = this.list[index]
        // The active language gets a check mark, so with "en" active its label is "✓ " + name + "
        // (Default)".
        val marker = if (code == this.lang.code) "✓ " else ""
        val base = if (code == "en") " (" + this.lang.t("Default") + ")" else ""
        // languages without a translation table fall back to English text
        val untranslated = if (this.lang.hasTable(code)) "" else " · EN text"
        Text(
            marker + name + base + untranslated,
            modifier = Modifier.fillMaxWidth().clickable(onClick = LanguageSelectAction(this.lang, this.ctx, code, this.onDone)).padding(vertical = 10.dp).testTag("lang_" + code)
        )
    }
}
