/*
 * Lets the user pick a media file, choose conversion options in a dialog, and then run the
 * conversion in the background with the result reported. ConverterHost renders only while
 * Converter.menuOpen is true. On opening it launches the system document picker, keeps the picked
 * uri, display name and mime type, and shows a dialog around ConvOptions. ConvOptions asks
 * ConvSpec which formats and qualities fit the file's kind and reports every edit as a new ConvOpt
 * copy through onChange, using Pick as its dropdown. Convert closes the dialog, runs Converter.run
 * on Dispatchers.Default, then shows a toast and records either the result name or the failure
 * message.
 */
package com.norletia.pro.convert

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ConvOptions(
    fileName: String,
    mime: String,
    opt: ConvOpt,
    enabled: Boolean = true,
    onChange: (ConvOpt) -> Unit,
) {
    val kind = ConvSpec.kindOf(fileName, mime)
    // Files of kind OTHER get no controls at all, so callers see an empty slot rather than a
    // disabled form.
    if (kind == ConvSpec.Kind.OTHER) return
    val formats = ConvSpec.formats(kind)
    // The quality list depends on the selected format, so it is looked up again on each
    // recomposition after a format change.
    val quals = ConvSpec.qualities(kind, opt.format)
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text("Format", color = Color.Gray, fontSize = 12.sp)
                // Only display text changes here (for example "mp4" becomes "MP4"); order is kept,
                // so a picked index still maps back into formats.
                val upper = formats.map { if (it == "Original") it else it.uppercase() }
                // indexOf gives -1 when opt.format is not in the list, and coerceAtLeast(0) then
                // shows the first entry as selected.
                Pick(upper, formats.indexOf(opt.format).coerceAtLeast(0), enabled, "conv_format") { i ->
                    val f = formats[i]
                    // A quality that the new format doesn't list is reset to "Original", so the
                    // option never pairs a format with a quality it can't use.
                    val q = if (opt.quality in ConvSpec.qualities(kind, f)) opt.quality else "Original"
                    onChange(opt.copy(format = f, quality = q))
                }
            }
            Column(Modifier.weight(1f)) {
                Text("Quality", color = Color.Gray, fontSize = 12.sp)
                // Quality labels are shown exactly as ConvSpec returns them, unlike the
                // upper-cased formats.
                val qlab = quals
                Pick(qlab, qlab.indexOf(opt.quality).coerceAtLeast(0), enabled, "conv_quality") { i ->
                    onChange(opt.copy(quality = quals[i]))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Compression is toggled independently of format and quality.
            Checkbox(
                checked = opt.compress,
                onCheckedChange = { onChange(opt.copy(compress = it)) },
                enabled = enabled,
                modifier = Modifier.testTag("conv_compress"),
            )
            Text("Compress (smaller file)", fontSize = 14.sp)
        }
    }
}

@Composable
private fun Pick(
    labels: List<String>,
    selected: Int,
    enabled: Boolean,
    tag: String,
    onPick: (Int) -> Unit,
) {
    // Each Pick keeps its own open flag, so the two dropdowns expand separately.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { open = true },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().testTag(tag),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // A selected index outside the list falls back to the first label, and an empty list
            // shows only the arrow.
            Text((labels.getOrNull(selected) ?: labels.firstOrNull() ?: "") + "  ▾",
                maxLines = 1)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The reported index refers to labels, so callers must pass labels in the same order
            // as the lists they index with it.
            labels.forEachIndexed { i, l ->
                DropdownMenuItem(text = { Text(l) }, onClick = { onPick(i); open = false })
            }
        }
    }
}

/** Dialog host shown while Converter.menuOpen is set. */
@Composable
fun ConverterHost() {
    // The early return drops the remembered state below, so each opening starts with no file and
    // default options.
    if (!Converter.menuOpen) return
    val ctx = LocalContext.current
    var uri by remember { mutableStateOf<Uri?>(null) }
    var name by remember { mutableStateOf("") }
    var mime by remember { mutableStateOf("") }
    var opt by remember { mutableStateOf(ConvOpt()) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        if (u == null) {
            // On cancel, the host closes only if no file was chosen yet; after "Pick another" the
            // previous file stays.
            if (uri == null) Converter.menuOpen = false
            return@rememberLauncherForActivityResult
        }
        uri = u
        name = Converter.displayName(ctx, u)
        mime = ctx.contentResolver.getType(u) ?: ""
        // Options are reset because the old ones may not suit the new file's kind.
        opt = ConvOpt()
    }
    LaunchedEffect(Unit) {
        // This runs once when the host enters composition, and if launching throws, the host
        // closes instead of hanging open.
        try { picker.launch(arrayOf("video/*", "audio/*", "image/*")) } catch (_: Throwable) {
            Converter.menuOpen = false
        }
    }

    // Until a file is picked, only the system picker is visible.
    val u = uri ?: return
    val kind = ConvSpec.kindOf(name, mime)
    // Convert stays disabled for OTHER files and while opt.original is set.
    AlertDialog(
        onDismissRequest = { Converter.menuOpen = false },
        title = { Text("Convert", fontSize = 14.sp) },
        text = {
            Column {
                Text(name, fontSize = 14.sp, maxLines = 2)
                if (kind == ConvSpec.Kind.OTHER) {
                    Text("This file type can't be converted. Pick a video, audio or picture file.",
                        color = Color(0xFFC62828), fontSize = 13.sp)
                } else {
                    ConvOptions(name, mime, opt) { opt = it }
                }
                Text("Saved to Download/NorletiaPro. The original file is kept.",
                    color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        },
        confirmButton = {
            TextButton(
                enabled = kind != ConvSpec.Kind.OTHER && !opt.original,
                modifier = Modifier.testTag("conv_go"),
                onClick = {
                    val o = opt
                    Converter.menuOpen = false
                    CoroutineScope(Dispatchers.Main).launch {
                        CvToast.show(ctx, "Converting in the background…")
                        try {
                            // The coroutine scope isn't tied to this composable, so the conversion
                            // keeps running after menuOpen closes the dialog, and the options were
                            // copied into o first for that reason.
                            val res = withContext(Dispatchers.Default) {
                                Converter.run(ctx, u, name, mime, o)
                            }
                            // The output name is kept on Converter so it outlives this dialog.
                            Converter.lastOutputName = res.name
                            // The message depends on res.saved and, when saved, on res.isVideo for
                            // the folder name.
                            CvToast.show(ctx, if (res.saved)
                                "Converted and saved to ${if (res.isVideo) "Videos" else "Download"}/NorletiaPro: ${res.name}"
                            else "Converted · copy it from the Convert dialog")
                            Converter.record("done", "Converted: ${res.name}${if (res.saved) " (saved to Download/NorletiaPro)" else ""}")
                        } catch (t: Throwable) {
                            // A null exception message is shown as "error".
                            CvToast.show(ctx, "Conversion failed: ${t.message ?: "error"}")
                            Converter.record("failed", "Convert failed: ${t.message ?: "error"}")
                        }
                    }
                },
            ) { Text("Convert") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = {
                    picker.launch(arrayOf("video/*", "audio/*", "image/*"))
                }) { Text("Pick another") }
                TextButton(onClick = { Converter.menuOpen = false }) { Text("Close") }
            }
        },
    )
}
