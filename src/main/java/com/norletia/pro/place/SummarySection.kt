/*
 * Shows the Wikipedia summary block by choosing the first matching outcome in order. Until
 * summaryDoneState is true it shows a loading row; after that it shows the summary text and
 * attribution if summaryState holds one. Failing that, it shows a no-summary note if infoDoneState
 * is true and infoState is non-null, and otherwise an offline message. The attribution line acts
 * as a link that dismisses and opens summary.url, and only when that url is non-blank.
 */
package com.norletia.pro.place

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.SummarySection(
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit,
    summaryState: MutableState<PlaceInfo.Summary?>,
    summaryDoneState: MutableState<Boolean>,
    infoDoneState: MutableState<Boolean>,
    infoState: MutableState<PlaceInfo.Info?>
)  {
    val summary = summaryState.value
    if (!summaryDoneState.value) {
        Loading("Loading Wikipedia…")
    } else if (summary != null) {
        Text(
            summary.text,
            color = Ink, fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 8
        )
        // Example: lang "en" with a url gives "Wikipedia (en) · CC BY-SA · Read more ›". With a
        // blank url the suffix is dropped and the click is disabled.
        Text(
            "Wikipedia (${summary.lang}) · CC BY-SA" +
                    if (summary.url.isNotBlank()) " · Read more ›" else "",
            modifier = Modifier
                .padding(top = 4.dp)
                .clickable(
                    enabled = summary.url.isNotBlank(),
                    onClick = remember(
                        onDismiss,
                        onOpenUrl,
                        summary
                    ) {
                        DismissAndOpenSummaryUrl(
                            onDismiss,
                            onOpenUrl,
                            summary
                        )
                    }
                ),
            color = Accent, fontSize = 11.sp
        )
    } else if (infoDoneState.value && infoState.value != null) {
        Text("No Wikipedia summary for this place.", color = Muted, fontSize = 12.sp)
    } else {
        Text("Place info isn't available offline right now.", color = Muted, fontSize = 12.sp)
    }
}
