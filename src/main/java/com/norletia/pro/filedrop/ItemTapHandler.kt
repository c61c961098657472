/*
 * Handles a tap on one item. It asks FileDrop.applyTapMode for a new selection and for whether the
 * item should be opened, then either opens it as a folder or stores the new selection.
 */
package com.norletia.pro.filedrop

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ItemTapHandler(private val item: FileDrop.Item,
 private val pickMode: Boolean,
 private val multiple: Boolean,
 private val selState: MutableState<List<String>>,
 private val selectModeState: MutableState<Boolean>,
 private val path: SnapshotStateList<Pair<String, String>>,
 private val treeState: MutableState<Uri?>,
 private val placeState: MutableState<FileDrop.Place>,
 private val queryState: MutableState<String>) : () -> Unit {
    override fun invoke() {
                                // The decision uses the selection and the select-mode flag as they
                                // stand at tap time, plus the pick and multiple flags fixed when
                                // the handler was built.
                                val (newSel, open) = FileDrop.applyTapMode(
                                    selState.value, item,
                                        selectModeState.value, pickMode, multiple)
                                // When the item is opened, the computed selection is thrown away
                                // and openFolder gets the navigation state instead. Otherwise only
                                // selState changes.
                                if (open) openFolder(path, treeState, placeState, selState, queryState, item)
                                else selState.value = newSel
                            }
}
