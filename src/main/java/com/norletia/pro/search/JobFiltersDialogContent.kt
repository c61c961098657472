/*
 * Builds a full-screen job filter dialog: a header row with close, title, Clear and Apply
 * controls, a help text, and a filter area filling the remaining height. One MutableState holding
 * the selected values as strings is handed to the filter sections, the Clear handler and the Apply
 * handler, so all three work on the same selection. The close and apply handlers are both given
 * the view model.
 */
package com.norletia.pro.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel

@Composable
internal fun JobFiltersDialogContent(
    model: BrowserViewModel,
    state: MutableState<Set<String>>,
) {
    // systemBarsPadding keeps the header and the filter area clear of the status and navigation
    // bars in this full-screen layout.
    Column(
        Modifier.fillMaxSize().systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = CloseJobFiltersAction(model)) { jobFiltersIcon() }
            // Weight 1 makes the title take all spare row width, which pushes Clear and Apply to
            // the row's end.
            Text(
                "Job filters",
                color = Ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // remember keeps one ClearJobFilterSelection across recompositions, bound to the state
            // passed on first composition; Apply and Close get new instances each time.
            TextButton(onClick = remember { ClearJobFilterSelection(state) }) { jobFiltersClearLabel() }
            Button(onClick = ApplyJobFilters(model, state)) { jobFiltersApplyLabel() }
        }
        // This text explains the matching rules to the user; it is static and does not change with
        // the selection.
        Text(
            "Tick any number of values; within a section any match counts, across sections all must match. " +
                    "Expired postings (deadline or interview date passed) are always hidden. " +
                    "Age limits are only known when the posting states them.",
            color = Muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp),
        )
        // Weight 1 gives the sections all the height left after the header and help text;
        // FilterSections gets the same state object as the header buttons.
        Column(Modifier.fillMaxWidth().weight(1f).padding(12.dp)) {
            FilterSections(state)
        }
    }
}

/**
 * The close icon is tinted Ink to match the title colour.
 */
@Composable
internal fun jobFiltersIcon() = androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Close, contentDescription = "Close", tint = Ink)

@Composable
internal fun jobFiltersClearLabel() = Text("Clear", color = Muted)

@Composable
internal fun jobFiltersApplyLabel() = Text("Apply")
