/*
 * Lazy grid item content for installed extensions: per index it reads the extension, its badge
 * from shared state, and whether its details are open. The detail state holds at most one expanded
 * extension id, shared by every card.
 */
package com.norletia.pro.extensions

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.extensions.store.ExtStore
import com.norletia.pro.extensions.store.InstalledExt

/** Renders one installed-extension card with its badge, expandable details and uninstall action. */
class InstalledCardItem(
    private val items: List<InstalledExt>,
    private val pageUrl: String,
    private val badges: State<Map<String, String>>,
    private val detail: MutableState<String?>,
    private val ctx: Context,
    private val vm: BrowserViewModel,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val ext = items[index]
        // An extension with no badge entry gets an empty badge.
        val badge = badges.value[ext.id].orEmpty()
        // The toggle clears detail when this card is open and otherwise sets it to this id, so
        // opening one card closes any other.
        InstalledCard(
            ext,
            badge,
            pageUrl,
            detail.value == ext.id,
            { detail.value = if (detail.value == ext.id) null else ext.id },
            { ExtStore.uninstall(ctx, ext.id); vm.toast("Removed ${ext.manifest.name}") },
        )
    }
}
