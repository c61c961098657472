package com.norletia.pro.ui.navigation

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.ImeAction
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.dismissInfoDialog
import com.norletia.pro.browser.openMemo
import com.norletia.pro.ui.overlay.AlertDialog

/**
 * The host's small dialogs, each shown by its state flag: find in page, the page memo, the
 * clear-data confirm and the info dialog (title empty = hidden).
 */
@Composable
internal fun HostDialogs(s: BrowserUiState, vm: BrowserViewModel) {
    if (s.findDialogOpen) {
        val q = remember { mutableStateOf(s.findInPage) }
        AlertDialog(
            onDismissRequest = CloseFindDialogAction(vm),
            confirmButton = { TextButton(onClick = FindInPageAndOpenAction(vm, q)) { Text("Find") } },
            dismissButton = { TextButton(onClick = CloseFindDialogAction(vm)) { Text("Close") } },
            title = { Text("Find in page") },
            text = {
                OutlinedTextField(q.value, FindQueryUpdater(q), singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = FindSubmitAction(vm, q)))
            },
        )
    }
    if (s.memoOpen) {
        AlertDialog(
            onDismissRequest = { vm.openMemo(false) },
            confirmButton = { TextButton(onClick = SaveMemoAction(vm)) { Text("Save") } },
            title = { Text("Memo") },
            text = { OutlinedTextField(s.memoText, MemoTextSetter(vm), minLines = 4) },
        )
    }
    if (s.confirmClearData) {
        AlertDialog(
            onDismissRequest = DismissClearDataAction(vm),
            confirmButton = { TextButton(onClick = ClearBrowsingDataAction(vm)) { Text("Clear") } },
            dismissButton = { TextButton(onClick = DismissClearDataAction(vm)) { Text("Cancel") } },
            title = { Text("Clear browsing data?") },
            text = { Text("History, closed tabs, cookies, site storage and form data") },
        )
    }
    if (s.infoDialogTitle.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { vm.dismissInfoDialog() },
            confirmButton = { TextButton(onClick = { vm.dismissInfoDialog() }) { Text("OK") } },
            title = { Text(s.infoDialogTitle) },
            text = { Text(s.infoDialogBody) },
        )
    }
}
