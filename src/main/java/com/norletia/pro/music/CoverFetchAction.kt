/*
 * Fetches missing covers on the IO dispatcher while the busy flag is set, then rebuilds the
 * missing-cover list from the whole library, shows the count and notifies the caller.
 */
package com.norletia.pro.music

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class CoverFetchAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val ctx: Context,
    private val lib: List<Track>,
    private val onLibraryChanged: () -> Unit,
    private val noCover: MutableState<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch {
            val acted = withContext(Dispatchers.IO) {
                noCover.value
                    .take(60)
                    .count { LibraryCare.fetchCover(ctx, it) != null }
            }
            // This runs back on the launching scope's context, after the IO work has finished.
            busy.value = false
            noCover.value = LibraryCare.missingCovers(ctx, lib)
            toolToast(ctx, "Fetched $acted covers")
            onLibraryChanged()
        }
    }
}
