/*
 * Fills a lazy column with one clickable row per root in rootsState. Clicking a row passes that
 * root's path to loadFolder with the same loading, error, name, roots and listing states the other
 * folder actions share, so every way of entering a folder updates the screen the same way.
 */
package com.norletia.pro.aviando

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal class PcFilesRootsContent(
    private val rootsState: MutableState<List<PcLink.Root>>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val listingState: MutableState<PcLink.Listing?>
) : Function1<LazyListScope, Unit> {

    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once here. An empty list adds no rows.
        val list = rootsState.value
        // No key is given, so the lazy list tells rows apart by their position in the list.
        lazyColumn.items(list) { root ->
            Row(
                Modifier.fillMaxWidth().clickable(
                    onClick = {
                        loadFolder(
                            scope,
                            loadingState,
                            errState,
                            nameState,
                            rootsState,
                            listingState,
                            root.path
                        )
                    }
                ).padding(10.dp)
            ) {
                // Only the label is shown. The root's path is used solely by the click handler
                // above.
                Text(root.label, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
