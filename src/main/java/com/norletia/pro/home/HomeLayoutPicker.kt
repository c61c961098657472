package com.norletia.pro.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog

/** Lists the Home layouts; picking one makes it the Home screen's layout and closes the picker. */
@Composable
fun HomeLayoutPicker(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val current = HomeLayouts.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Home layout") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                HomeLayouts.all.forEach { l ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)
                        .background(if (l.id == current.id) Color(0x2200A5B5) else Color.Transparent, RoundedCornerShape(10.dp))
                        .clickable { HomeLayouts.select(ctx, l.id); onDismiss() }
                        .padding(10.dp).testTag("home_layout_${l.id}")) {
                        Text(l.title, fontWeight = if (l.id == current.id) FontWeight.Bold else FontWeight.Medium)
                        Text(l.blurb, fontSize = 12.sp, color = Color(0xFF55677A))
                    }
                }
            }
        },
    )
}
