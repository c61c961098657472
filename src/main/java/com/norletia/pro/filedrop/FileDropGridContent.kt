/*
 * Fills a lazy grid with one cell per shown item. Every piece of shared browser state is passed to
 * a single FileDropItemContent, which renders each cell by index. Keys and content types are also
 * derived by index from the same shown list, so counts and positions always agree.
 */
package com.norletia.pro.filedrop

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Rect

internal class FileDropGridContent(
    private val shown: List<FileDrop.Item>,
    private val pickMode: Boolean,
    private val curDrop: State<(List<FileDrop.Item>, Float, Float) -> Unit>,
    private val sel: MutableState<List<String>>,
    private val winRect: MutableState<Rect>,
    private val multiple: Boolean,
    private val selectMode: MutableState<Boolean>,
    private val path: SnapshotStateList<Pair<String, String>>,
    private val tree: MutableState<Uri?>,
    private val place: MutableState<FileDrop.Place>,
    private val query: MutableState<String>,
    private val chosen: List<FileDrop.Item>,
    private val ctx: Context,
    private val onClose: () -> Unit
) : (LazyGridScope) -> Unit {
    override fun invoke(thisLazyVerticalGrid: LazyGridScope) {
        // Built once for each grid content call and shared by every cell lambda, so all cells read
        // the same state holders.
        val content = FileDropItemContent(shown, pickMode, curDrop, sel, winRect, multiple, selectMode, path, tree, place, query, chosen, ctx, onClose)
        // FileDropKeyOf is nullable, and when it is null the grid gets no key and falls back to
        // positions. Otherwise keys come from FileDropKeyAt over shown. Content type is null for
        // every cell through FileDropNoContentType.
        thisLazyVerticalGrid.items(
            count = shown.size,
            key = FileDropKeyOf?.let { FileDropKeyAt(it, shown) },
            contentType = FileDropContentTypeAt(FileDropNoContentType, shown),
            itemContent = { i -> content(this, i) },
        )
    }
}
