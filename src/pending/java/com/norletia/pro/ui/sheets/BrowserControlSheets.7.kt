package com.norletia.pro.ui.sheets

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.R
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.downloads.DownloadBlue
import com.norletia.pro.downloads.DownloadPrompt
import com.norletia.pro.media.MainVideoInfo
import com.norletia.pro.media.QuickDownload
import com.norletia.pro.ui.glass.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext


@Composable
private fun VideoDownloadOptions(
    context: Context,
    info: MainVideoInfo,
    title: String,
    model: BrowserViewModel
) {
    // Nothing downloadable: show the reason instead of the options.
    if (info.downloadable.isEmpty()) {
        Text(
            "Download is not available for this video." +
                (info.downloadBlockedReason?.let { "\n$it" } ?: ""),
            color = InkMuted,
            fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 8.dp)
        )
        return
    }

    // Options are built once per video. null = loading, empty = nothing found,
    // non-empty = the options to offer.
    val options = remember(info) { mutableStateOf<List<DlOption>?>(null) }
    LaunchedEffect(info) {
        // The options are built off the main thread, and the state stays null until this finishes.
        // A new info restarts the effect and resets the state to null.
        options.value = withContext(Dispatchers.IO) {
            val list = mutableListOf<DlOption>()
            // Drop entries whose label was already seen.
            val seenLabels = HashSet<String>()
            resolveOptions(info).forEach { opt ->
                val label = opt.label
                // seenLabels.add returns false for a label already present, so the first resolved
                // option wins and later ones with the same label are dropped, even if their size
                // differs.
                if (!seenLabels.add(label)) return@forEach
                list.add(opt)
            }
            list
        }
    }
    val scope = rememberCoroutineScope()

    // This button picks from all of info.downloadable, not from the filtered options, so it works
    // while the options are still loading or when the list comes out empty.
    Button(
        onClick = {
            model.openVideoActions(false) // close the picker
            model.promptMainVideo(QuickDownload.best(info.downloadable)?.url)
        },
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = DownloadBlue,
            contentColor = Color.White
        )
    ) {
        Icon(Icons.Default.Download, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        // Label shows the height of the entry that would be picked, e.g. "(1080p)".
        val best = QuickDownload.best(info.downloadable)
        // A null, zero or negative height leaves the label without a suffix.
        val bestHeight = best?.heightPx?.takeIf { it > 0 }
        val bestLabel = if (bestHeight != null) " ($bestHeight" + "p)" else ""
        Text("Download best quality" + bestLabel)
    }
    Text("or choose:", color = InkMuted, fontSize = 12.sp)
    when (val list = options.value) {
        null -> {
            Row(
                Modifier.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("Checking available formats\u2026", color = InkMuted, fontSize = 13.sp)
            }
        }
        else -> {
            // The list is empty here when no option could be resolved. Unlike the earlier message,
            // this one shows no blocked reason.
            if (list.isEmpty()) {
                Text(
                    "Download is not available for this video.",
                    color = InkMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
            } else {
                // The list is capped at 280dp tall, and longer lists scroll inside it.
                LazyColumn(modifier = Modifier.heightIn(max = 280.dp)) {
                    items(list) { opt ->
                        // A blank size text (unknown size) shows no size.
                        val sizeLabel = if (opt.sizeText.isBlank()) "" else "  " + opt.sizeText
                        TextButton(
                            onClick = VideoDownloadOptionsSelect(list, opt, title, info, model),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(opt.label + sizeLabel)
                        }
                    }
                    item {
                        Text(
                            context.getString(R.string.download_saves_to),
                            color = InkMuted,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}
