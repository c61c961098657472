/*
 * Renders one suggestion row by index, forwarding the typed text, incognito flag and pick, insert
 * and remove callbacks to SuggestionRow.
 */
package com.norletia.pro.ui.components

import androidx.compose.runtime.Composable
import com.norletia.pro.search.Suggest

internal class SuggestionOverlayRowItem(
    private val list: List<Suggest.Item>,
    private val typed: String,
    private val incognito: Boolean,
    private val onPick: (Suggest.Item) -> Unit,
    private val onInsert: (Suggest.Item) -> Unit,
    private val onRemove: (Suggest.Item) -> Unit,
) {
  @Composable
  fun Content(index: Int) {
    // index must fall within list, or the lookup throws.
    SuggestionRow(list[index], typed, incognito, onPick, onInsert, onRemove)
  }
}
