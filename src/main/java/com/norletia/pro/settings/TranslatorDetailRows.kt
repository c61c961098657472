/*
 * Draws three translator rows separated by dividers. Detection shows Used or Not used and flips
 * when tapped. Language shows the chosen language name and sets showLang when tapped. Recent
 * record shows the count and steps it through RecentIncrementAction.
 */
package com.norletia.pro.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.WorldLanguage

private class TranslatorDetailRows(
  private val state: BrowserUiState,
  private val valueBlue: Color,
  private val lang: WorldLanguage,
  private val vm: BrowserViewModel,
  private val showLang: MutableState<Boolean>,
  private val recent: MutableState<Int>,
) {
  @Composable
  operator fun invoke(settingsCard: ColumnScope) {
    // DetectToggleAction is built fresh on each composition, so it holds the state being drawn and
    // flips the value this row shows.
    SettingsRow("Detect language", if (state.translateDetect) "Used" else "Not used", valueBlue, DetectToggleAction(vm, state))
    Divider(color = Color(4292927712L))
    SettingsRow("Language", lang.name, valueBlue, remember { LanguagePickerOpenAction(showLang) })
    Divider(color = Color(4292927712L))
    SettingsRow("Recent record", recent.value.toString(), valueBlue, remember { RecentIncrementAction(recent) })
  }
}
