package com.norletia.pro.ui.sheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.Glass

// Bottom sheet listing the ways the current page can be saved or reused.
@Composable
fun AddPageSheet(state: BrowserUiState, vm: BrowserViewModel, onPinShortcut: () -> Unit) {
    if (!state.showAddPageSheet) return
    // Skipping the partial state makes the sheet open fully expanded, so all five rows show at
    // once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing only clears the flag through the view model; the early return above then removes
    // the sheet on the next recomposition.
    ModalBottomSheet(onDismissRequest = { vm.openAddPageSheet(false) }, sheetState = sheetState, containerColor = Glass.container, contentColor = Glass.ink) {
        // The navigation bar padding keeps the last row above the system bar.
        Column(Modifier.fillMaxWidth().padding(12.dp).navigationBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Add current page", modifier = Modifier.padding(12.dp), fontWeight = FontWeight.Bold, fontSize = 18.sp)
            AddRow(icon = Icons.Default.Star, label = "Add to bookmark") { addToBookmark(vm) }
            AddRow(icon = Icons.Default.Home, label = "Add to Norletia homepage") { addToNorletiaHomepage(vm) }
            AddRow(icon = Icons.Default.Phone, label = "Add to phone's home screen") { addToHomeScreen(vm, onPinShortcut) }
            AddRow(icon = Icons.Default.Language, label = "Set as homepage") { setAsHomepage(vm) }
            AddRow(icon = Icons.Default.PlayArrow, label = "Set as start page") { setAsStartPage(vm) }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun AddRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The clickable comes before the padding, so the whole padded row, not just the icon and text,
    // responds to taps.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The label beside the icon already describes the row, so the icon has no content
        // description of its own.
        Icon(icon, contentDescription = null, tint = Frost.popInk)
        Spacer(Modifier.width(16.dp))
        Text(label, fontSize = 15.sp, color = Frost.popInk)
    }
}
