/*
 * Builds the content for a lazy list: one row per step, drawn by HabitDrawSheetStepItem with the
 * shared editState, then a single trailing item with the add buttons and a user-name editor.
 * editState is passed to every step row, and the "+ step" button also writes to it. Whether the
 * name dialog is showing is kept in remembered state local to that trailing item.
 */
package com.norletia.pro.smart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.ui.overlay.AlertDialog

/** The step rows, then the "+ step" / "+ user" row and the inline user-name editor. */
@Composable
internal fun HabitDrawSheetListContent(
    steps: List<HabitFlow.Step>,
    editState: MutableState<Int>,
): LazyListScope.() -> Unit = {
    items(steps.size, itemContent = { i -> with(HabitDrawSheetStepItem(steps, editState)) { Item(i) } })
    item {
        // inline name editor
        var showNameDlg by remember { mutableStateOf(false) }
        Row {
            // -1 lies outside the step indices 0 until steps.size, so after this the shared edit
            // value points at no existing row.
            TextButton({ editState.value = -1 }, Modifier.testTag("sheet_add_step")) {
                Text("+ step")
            }
            TextButton(HabitDrawSheetAddUser, Modifier.testTag("sheet_add_user")) {
                Text("+ user")
            }
            TextButton(HabitDrawSheetAddOther) { Text("+ other") }
        }
        // Clicking this label sets showNameDlg, which makes the dialog below appear on the next
        // recomposition.
        Text(
            "✎ User name",
            Modifier.clickable { showNameDlg = true }.padding(start = 12.dp, bottom = 4.dp),
            Color(0xFF7C3AED),
            10.sp,
        )
        if (showNameDlg) {
            val ctx = LocalContext.current
            // This remember sits inside the if, so it is dropped when the dialog closes and
            // re-reads HabitFlow.userName on each opening; edits from a dismissed dialog are not
            // kept.
            val nm = remember { mutableStateOf(HabitFlow.userName) }
            // The confirm-button builder gets a setter for showNameDlg so it can close the dialog
            // itself.
            AlertDialog(
                {
                    showNameDlg = false
                },
                confirmButton = HabitDrawSheetNameDialogButtons(ctx, nm) { x -> showNameDlg = x },
                title = { Text("User name") },
                text = HabitDrawSheetNameDialogText(nm),
            )
        }
    }
}
