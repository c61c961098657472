package com.norletia.pro.smart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.GlassGlyph
import com.norletia.pro.ui.glass.GlassPalette
import com.norletia.pro.ui.overlay.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bell button that loads and checks the on-device site updates and opens
 * the updates inbox; tapping an entry hands its url to [onOpen].
 */
@Composable
fun SiteWatchBell(onOpen: (String) -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Runs once when the bell enters composition, not on recomposition; check starts only after
    // load has returned, since both run in order in one coroutine.
    LaunchedEffect(Unit) {
        SiteWatch.load(ctx)
        SiteWatch.check(ctx)
    }
    var open by remember { mutableStateOf(false) }
    SiteWatch.unread()
    Box(
        modifier
            .size(36.dp)
            .shadow(
                4.dp,
                CircleShape,
                clip = false,
                ambientColor = Color(0xFF5C7491),
                spotColor = Color(0xFF5C7491),
            )
            .background(Color.White.copy(alpha = 0.82f), CircleShape)
            .border(0.75.dp, Color(0x66A9C4DD), CircleShape)
            .clickable { open = true }
            .testTag("home_bell"),
        contentAlignment = Alignment.Center,
    ) {
        GlassGlyph(
            Icons.Default.Notifications,
            "Site updates",
            Modifier.size(24.dp),
            GlassPalette.pair("bell"),
        )
    }
    if (open) {
        // Done and an outside dismiss both close the dialog and mark entries read; Clear leaves it
        // open.
        AlertDialog(
            onDismissRequest = {
                open = false
                SiteWatch.markRead(ctx)
            },
            confirmButton = {
                TextButton(onClick = {
                    open = false
                    SiteWatch.markRead(ctx)
                }) { Text("Done") }
            },
            dismissButton = {
                TextButton(onClick = { SiteWatch.clear(ctx) }) { Text("Clear") }
            },
            title = { Text("Site updates") },
            text = {
                if (SiteWatch.notes.isEmpty()) {
                    Text(
                        "No updates yet. Sites you open often in normal tabs (on 3+ days) are checked when you return; new posts show here. Never Incognito / Tor.",
                        fontSize = 12.sp,
                    )
                } else {
                    // The height cap keeps a long list scrolling inside the dialog instead of
                    // growing it past 420 dp.
                    LazyColumn(Modifier.heightIn(max = 420.dp)) {
                        items(SiteWatch.notes) { x ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Tapping an entry closes the dialog and marks everything
                                        // read before the url goes to onOpen.
                                        open = false
                                        SiteWatch.markRead(ctx)
                                        onOpen(x.url)
                                    }
                                    .padding(vertical = 6.dp)
                            ) {
                                // Read entries are grayed; Unspecified falls back to the
                                // surrounding text color.
                                Text(
                                    x.subject,
                                    color = if (x.read) Color.Gray else Color.Unspecified,
                                    fontSize = 13.sp,
                                    maxLines = 2,
                                )
                                Text(
                                    x.url,
                                    color = Color(0xFF1E88E5),
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                )
                                // The at field is read as epoch milliseconds, and month names
                                // follow the device's default locale.
                                Text(
                                    SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
                                        .format(Date(x.at)),
                                    color = Color.Gray,
                                    fontSize = 10.sp,
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}
