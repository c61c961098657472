/*
 * Shows source sentences as a card, each quote followed by a tappable source credit. The quotes
 * come from shared mutable state, and the view model is used only to open a quoted page.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserViewModel

internal class ExtractiveSummaryItem(
    private val quotesState: MutableState<List<ResearchEngine.Quote>>,
    private val vm: BrowserViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ResearchCard("Extractive summary — sentences copied from the sources, not AI-generated") {
            // Quotes render in list order, the text wrapped in curly quotation marks, followed by
            // its credit line.
            quotesState.value.forEach { q ->
                Text("“${q.text}”", color = PanelInk, fontSize = 13.sp)
                // Tapping the source closes the panel and opens the quoted page in a new tab
                Text("— ${q.source}",
                    color = Color(0xFF0B6BCB), fontSize = 11.sp,
                    modifier = Modifier.clickable {
                        // Bottom padding on the credit line spaces each quote from the next one.
                        NextGen.close(); vm.openUrlInNewTab(q.url) }.padding(bottom = 6.dp))
            }
        }
    }
}
