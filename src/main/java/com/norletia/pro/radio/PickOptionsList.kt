/*
 * Fills a lazy list with one clickable text row per (code, label) option of the open picker.
 * Tapping a row runs a PickOptionAction that writes that code into the filter and clears the pick
 * state, closing the list.
 */
package com.norletia.pro.radio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PickOptionsList(
    private val opts: List<Pair<String, String>>,
    private val pick: Pick,
    private val filterState: MutableState<Radio.Filter>,
    private val pickState: MutableState<Pick?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(
        listScope: LazyListScope,
    ) {
        listScope.items(opts) { (code, label) ->
            val onClick = remember(pick, code) { PickOptionAction(pick, code, filterState, pickState) }
            Text(
                label,
                color = Ink,
                fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
            )
        }
    }
}
