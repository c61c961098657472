/*
 * Renders each visible bookmark as a lazy list row: tapping the row navigates the view model to
 * its URL and then calls onClose. Each row has an overflow button whose menu state is one shared
 * nullable id, so only one row's menu can be expanded at a time. The menu can open the URL in a
 * normal or incognito tab, copy it, or delete the bookmark. Below the title, each row shows the
 * creation date and the URL's host.
 */
package com.norletia.pro.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.deleteBookmark
import com.norletia.pro.data.model.Bookmark
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.theme.Frost

/**
 * itemMenuId belongs to the caller and holds the id of the bookmark whose menu is open, or null
 * when none is.
 */
internal class BookmarksLazyColumnContent(
    private val visible: List<Bookmark>,
    private val vm: BrowserViewModel,
    private val onClose: () -> Unit,
    private val itemMenuId: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(
            visible.size,
            key = { visible[it].id }
        ) { idx ->
            val bm = visible[idx]
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The row is opened in the current tab, and the caller then closes the
                        // bookmarks screen.
                        vm.navigateTo(bm.url)
                        onClose()
                    }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The context is read during composition because the menu callbacks run outside
                // it, where LocalContext cannot be read.
                val context = LocalContext.current
                Box(contentAlignment = Alignment.TopStart) {
                    // Storing this row's id expands its menu and collapses any other, because
                    // every row compares against the same state.
                    IconButton(
                        onClick = { itemMenuId.value = bm.id },
                        modifier = Modifier.size(36.dp).testTag("bm_more"),
                    ) { Icon(Icons.Filled.MoreVert, contentDescription = null) }
                    SolidDropdownMenu(
                        expanded = itemMenuId.value == bm.id,
                        onDismissRequest = { itemMenuId.value = null },
                    ) {
                        // Each item clears the shared id first, so the menu closes whatever the
                        // action does next.
                        DropdownMenuItem(
                            text = { Text("Open in new tab") },
                            onClick = {
                                itemMenuId.value = null
                                vm.newTab(bm.url, incognito = false)
                                onClose()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Open in incognito tab") },
                            onClick = {
                                itemMenuId.value = null
                                vm.newTab(bm.url, incognito = true)
                                onClose()
                            },
                        )
                        // Copying does not call onClose, so the screen stays open and a short
                        // toast confirms the copy.
                        DropdownMenuItem(
                            text = { Text("Copy link") },
                            onClick = {
                                itemMenuId.value = null
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("Bookmark", bm.url))
                                Toast.makeText(context, "Link copied", Toast.LENGTH_SHORT).show()
                            },
                        )
                        // The row disappears only when the caller passes in a new visible list
                        // without this id.
                        DropdownMenuItem(
                            text = { Text("Delete") },
                            onClick = {
                                itemMenuId.value = null
                                vm.deleteBookmark(bm.id)
                            },
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives the text the width left after the button and spacer, so long
                // titles are cut with an ellipsis.
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        bm.title,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                    // Show the host, falling back to the full URL when it is missing or unparsable.
                    val host = try {
                        java.net.URI(bm.url).host ?: bm.url
                    } catch (_: Throwable) {
                        bm.url
                    }
                    // createdAt is treated as epoch milliseconds and formatted with the device's
                    // locale and time zone, with two spaces before the host.
                    Text(
                        "${java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).format(java.util.Date(bm.createdAt))}  $host",
                        fontSize = 12.sp,
                        color = Frost.popInk,
                        maxLines = 1,
                    )
                }
            }
            // The divider is part of the same item, so every bookmark, including the last, is
            // followed by one.
            HorizontalDivider(
                color = Frost.popInk.copy(alpha = 0.45f),
            )
        }
    }
}
