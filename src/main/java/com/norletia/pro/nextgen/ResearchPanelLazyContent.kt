/*
 * Builds the research panel's lazy list as a function object that a LazyColumn applies to its
 * LazyListScope. Each call reads the current value of every MutableState. It adds an optional
 * section only when its state holds something, in a fixed order: checked text, summary, quotes,
 * key facts, conflicts, and a "Results" heading. It then adds one keyed, clickable card per
 * result, which passes the view model and that result to OpenResultAction.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.CompareSources
import com.norletia.pro.search.engine.Fusion
import com.norletia.pro.search.resultDateLabel

// Contenu de la LazyColumn du panneau de recherche : sections optionnelles,
// puis une carte cliquable par résultat.
internal class ResearchPanelLazyContent(
    private val results: MutableState<List<AResult>>,
    private val checkedAt: MutableState<Long>,
    private val ai: MutableState<String?>,
    private val aiNote: MutableState<String>,
    private val aiFacts: MutableState<List<String>>,
    private val quotes: MutableState<List<ResearchEngine.Quote>>,
    private val vm: BrowserViewModel,
    private val facts: MutableState<List<ResearchEngine.Quote>>,
    private val conflicts: MutableState<List<CompareSources.Conflict>>,
) : (LazyListScope) -> Unit {
    /**
     * Each section helper is also a function object, called with the item's own scope as `this`,
     * the same pattern this class follows.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
            if (results.value.isNotEmpty()) item { ResearchPanelCheckedText(results, checkedAt)(this) }
            // A non-null ai shows the summary even when blank, while aiNote needs non-whitespace
            // text, so ai = null with aiNote = " " emits nothing.
            if (ai.value != null || aiNote.value.isNotBlank()) item { ResearchPanelSummaryItem(ai, aiFacts, aiNote)(this) }
            if (quotes.value.isNotEmpty()) item { ExtractiveSummaryItem(quotes, vm)(this) }
            if (facts.value.isNotEmpty()) item { KeyFactsItem(facts)(this) }
            if (conflicts.value.isNotEmpty()) item { ConflictsItem(conflicts)(this) }
            // The heading shares the checked text's condition, so an empty result list shows
            // neither and the cards below are zero.
            if (results.value.isNotEmpty()) item { Text("Results", color = PanelInk, fontWeight = FontWeight.SemiBold) }

            // Reading the state once gives the cards and their keys the same list.
            val list = results.value
            // Compose rejects duplicate keys in one list, so ResultKeyFunction must give each
            // result a distinct key.
            items(
                items = list,
                key = ResultKeyFunction,
            ) { r ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .clickable(onClick = OpenResultAction(vm, r))
                            .padding(10.dp),
                    ) {
                        Text(r.title, color = Color(0xFF1A4FA0), fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        if (r.snippet.isNotBlank()) Text(r.snippet, color = PanelMuted, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        // Unlike the snippet, the source and date line is always drawn.
                        Text("${Fusion.sourceName(r)} · ${resultDateLabel(r)}", color = PanelMuted, fontSize = 11.sp)
                        val labels = Fusion.labelsOf(r)
                        // Labels ["a", "b"] render as "a · b"; an empty list adds no line.
                        if (labels.isNotEmpty()) Text(labels.joinToString(" · "), color = Color(0xFF37474F), fontSize = 10.sp)
                    }
            }
        }
    }
}
