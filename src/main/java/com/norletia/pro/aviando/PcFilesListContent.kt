/*
 * Builds the rows of a lazy list showing the entries of the current PC listing. Each row opens the
 * entry when clicked, through openItemAction, which shares the loading, error, name, roots and
 * listing states. File rows also show a size and a download button, and media files get a play
 * button. Downloads run on the given coroutine scope and report progress, then either the saved
 * location or a failure, through the shared job and error states.
 */
package com.norletia.pro.aviando

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.filedrop.FileDrop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PcFilesListContent(
    private val listingState: MutableState<PcLink.Listing?>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val rootsState: MutableState<List<PcLink.Root>>,
    private val ctx: Context,
    private val jobState: MutableState<String>,
) : (LazyListScope) -> Unit {
        override fun invoke(lazyColumn: LazyListScope) {
            // The `!!` means this must only run while readListing returns a non-null listing;
            // otherwise it throws NullPointerException.
            val listing = readListing(listingState)!!
            // An empty listing gets one message row and no early return; the items call below then
            // adds zero rows.
            if (listing.items.isEmpty()) {
                lazyColumn.item { emptyListMessage() }
            }
            
            val items = listing.items
            // With a null key, rows are keyed by position, so reordering the listing does not
            // carry row state with its entry.
            lazyColumn.items(
                count = items.size,
                key = null,
                contentType = { null },
                itemContent = {
                    val i = items[it]
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(
                                onClick = openItemAction(
                                    i,
                                    scope,
                                    loadingState,
                                    errState,
                                    nameState,
                                    rootsState,
                                    listingState
                                )
                            )
                            .padding(horizontal = 8.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Directories are tested first, so a directory whose name looks like media
                        // still gets the folder prefix; only non-directories are checked with
                        // PcLink.isMedia.
                        val icon = if (i.dir) {
                            "\uD83D\uDCC1 "
                        } else if (PcLink.isMedia(i.name)) {
                            "\uD83C\uDF9E "
                        } else {
                            "\uD83D\uDCC4 "
                        }
                        // A weight of 1f lets the name take the leftover width and cut off with an
                        // ellipsis on a single line, which keeps the size and buttons visible.
                        Text(
                            icon + i.name,
                            Modifier.weight(1f),
                            color = Ink,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Directories show only their name, while files add a size formatted by
                        // FileDrop.human and action buttons.
                        if (!i.dir) {
                            Text(
                                FileDrop.human(i.size),
                                Modifier.padding(horizontal = 4.dp),
                                color = Sub,
                                fontSize = 10.sp
                            )
                            // The play button appears only for names that PcLink.isMedia accepts.
                            if (PcLink.isMedia(i.name)) {
                                Btn("\u25b6", "pc_play_${i.name}", playAction(ctx, i, errState))
                            }
                            Btn("\u2b07", "pc_get_${i.name}") {
                                // The download runs in a coroutine on the shared scope, so the
                                // click handler returns right away.
                                scope.launch {
                                    try {
                                        // Progress reports go into jobState through
                                        // downloadProgress while the copy runs; the returned
                                        // destination is shown when it finishes.
                                        val dest = PcLink.download(
                                            ctx,
                                            i,
                                            downloadProgress(jobState)
                                        )
                                        setJob(jobState, "\u2713 $dest")
                                    } catch (e: Throwable) {
                                        // On any thrown error the job line is cleared before the
                                        // error is set, so stale progress is not left showing; a
                                        // null message falls back to "Copy failed".
                                        setJob(jobState, "")
                                        setError(errState, e.message ?: "Copy failed")
                                    }
                                }
                            }
                        }
                    }
                }
            )
        }
    }
