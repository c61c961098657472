/*
 * Click action for one listing entry: a folder entry hands its path to loadFolder together with
 * the shared loading, error, name, roots and listing states, while any other entry is ignored and
 * changes no state.
 */
package com.norletia.pro.aviando

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PcFilesOpenFolderAction(
    private val item: PcLink.Item,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val rootsState: MutableState<List<PcLink.Root>>,
    private val listingState: MutableState<PcLink.Listing?>
) : Function0<Unit> {

    override fun invoke() {
        if (item.dir) {
            loadFolder(
                scope,
                loadingState,
                errState,
                nameState,
                rootsState,
                listingState,
                item.path
            )
        }
    }
}
