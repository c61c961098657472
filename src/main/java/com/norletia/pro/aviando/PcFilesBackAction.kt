package com.norletia.pro.aviando

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Goes up one folder, or closes the window when no folder is open.
internal class PcFilesBackAction(
    private val onClose: () -> Unit,
    private val listingState: MutableState<PcLink.Listing?>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val rootsState: MutableState<List<PcLink.Root>>
) : Function0<Unit> {

    /**
     * Back either closes the window or loads the parent folder. It never reloads the folder that
     * is open.
     */
    override fun invoke() {
        val l = listingState.value
        // No listing means the roots list is showing, so back has nothing above it and closes.
        if (l == null) {
            onClose()
        } else {
            val up = l.up
            // An empty parent path means the roots list.
            loadFolder(
                scope,
                loadingState,
                errState,
                nameState,
                rootsState,
                listingState,
                if (up.length == 0) null else up
            )
        }
    }
}
