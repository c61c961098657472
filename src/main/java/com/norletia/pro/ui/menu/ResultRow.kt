/*
 * Draws one search result as a tappable row of icon and label. The triple at the given index
 * supplies the icon, label and action. A tap passes it, with the shared state and view model, to
 * ResultClickAction, which clears the query, records the label as recent and runs the action.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.glass.Icon

internal class ResultRow(
    private val results: List<Triple<ImageVector, String, () -> Unit>>,
    private val query: MutableState<String>,
    private val ctxU: Application,
    private val recent: MutableState<List<String>>,
    private val vm: BrowserViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // ResultsList only passes indices 0 until results.size, so this lookup stays in range.
        val r = results[index]
        // clickable comes before padding, so the 16dp/10dp padding is part of the tap target. The
        // test tag is built from the label, so "History" gives "menu_result_History".
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = ResultClickAction(r, query, ctxU, recent, vm))
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .testTag("menu_result_${r.second}"),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            Icon(r.first, null, Modifier.size(22.dp), menuInk())
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the label all the width left after the 22dp icon and the 12dp gap.
            Text(r.second, Modifier.weight(1f), color = menuInk(), fontSize = 15.sp)
        }
    }
}
