/*
 * Renders a full-screen dialog for viewing and editing a page's source, driven by the editor
 * fields of BrowserUiState. The text is copied once into a local TextFieldValue. The editor, the
 * find box and the match stepper all write to that one holder, so a search moves the editor's
 * selection. Match offsets and the line count are derived from its current text on each change.
 * Edits go back to the view model only through applySourceEdit, chosen from the reload menu, and
 * closing goes through closeSourceEditor.
 */
package com.norletia.pro.ui.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ViewStream
import androidx.compose.material.icons.filled.WrapText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.overlay.Dialog
import com.norletia.pro.browser.applySourceEdit
import com.norletia.pro.browser.closeSourceEditor

/**
 * Used as the dialog's content colour and as the cursor colour in both text fields.
 */
private val CodeInk = Color(0xFF111418)
/**
 * Colour of the gutter's line numbers.
 */
private val Gutter = Color(0xFF8A94A6)

/** Page-source code-editor dialog (black-on-white code area). */
@Composable
fun SourceEditorDialog(state: BrowserUiState, vm: BrowserViewModel) {
    // Returning before any remember call means none of the local state below is held while the
    // editor is closed, so each reopening starts with find closed, an empty query and wrap on.
    if (!state.sourceEditorOpen) return
    val clipboard = LocalClipboardManager.current
    // Key for re-seeding the edit buffer: a different page URL drops unapplied local edits and
    // reloads sourceEditorText.
    val pageUrl = state.sourceEditorPageUrl
    // Seeded from the snapshot once per opened page; user edits stay until re-seeded.
    val value = remember(pageUrl) { mutableStateOf(TextFieldValue(state.sourceEditorText)) }
    var findOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Index into matches of the current hit; -1 means no hit is selected, which makes Next start
    // at the first one.
    var matchIdx by remember { mutableIntStateOf(-1) }
    var applyMenu by remember { mutableStateOf(false) }        // apply mode menu
    var wrap by remember { mutableStateOf(true) }              // word-wrap toggle

    val text = value.value.text
    // Offsets are found case-insensitively and without overlap, because each search resumes after
    // the previous hit; for text "aaaa" and query "aa" this yields 0 and 2, not 0, 1, 2. A blank
    // or whitespace-only query yields no matches, and the list stops at 5000 entries.
    val matches = remember(text, query) {
        if (query.isBlank()) emptyList() else buildList {
            var i = text.indexOf(query, 0, ignoreCase = true)
            while (i >= 0 && size < 5000) { add(i); i = text.indexOf(query, i + query.length, true) }
        }
    }
    // Counts newline characters plus one, so empty text reports 1 line and "a\nb\n" reports 3, the
    // last being the empty line after the final newline.
    val lineCount = remember(text) { text.count { it == '\n' } + 1 }

    // Wraps any index into range with a floor-style modulo, so stepping past either end cycles;
    // with 3 matches, Prev from index 0 calls select(-1) and lands on 2, since ((-1 % 3) + 3) % 3
    // is 2. The hit is shown by replacing only the selection of the shared buffer, leaving its
    // text unchanged.
    fun select(i: Int) {
        if (matches.isEmpty()) return
        matchIdx = ((i % matches.size) + matches.size) % matches.size
        val s = matches[matchIdx]
        value.value = value.value.copy(
            selection = androidx.compose.ui.text.TextRange(s, s + query.length),
        )
    }

    // Dismissing from outside and the close button both end in closeSourceEditor; the properties
    // turn off the platform default width so the full-size surface below is not held to a narrow
    // dialog.
    Dialog(
        onDismissRequest = vm::closeSourceEditor,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // White surface with CodeInk as the default content colour for icons and text that set no
        // colour of their own.
        Surface(modifier = Modifier.fillMaxSize(), color = Color.White, contentColor = CodeInk) {
            Column(Modifier.fillMaxSize().background(Color.White)) {
                // Header
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = vm::closeSourceEditor) { Icon(Icons.Default.Close, "Close") }
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text("Page source", fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1)
                        // Subtitle such as "1 line" or "42 lines"; the blob marker is appended
                        // whenever the state carries a blob URL for this source.
                        Text("${lineCount} line${if (lineCount == 1) "" else "s"}" +
                            if (state.sourceEditorBlobUrl != null) " · blob URL" else "",
                            fontSize = 11.sp, color = Color.Gray, maxLines = 1)
                    }
                    // Hiding the strip keeps the query, so matches are still computed while it is
                    // closed.
                    IconButton(onClick = { findOpen = !findOpen }) { Icon(Icons.Default.Search, "Find") }
                    // The icon reflects the current mode; the flag only switches between the two
                    // editor modifiers further down.
                    IconButton(onClick = { wrap = !wrap }) {
                        Icon(if (wrap) Icons.Default.WrapText else Icons.Default.ViewStream,
                             if (wrap) "Word wrap on" else "Word wrap off")
                    }
                    // Copies the whole edited buffer, not just the selection.
                    IconButton(onClick = {
                        clipboard.setText(AnnotatedString(value.value.text))
                    }) { Icon(Icons.Default.ContentCopy, "Copy") }
                    // Reload-from-edits with an explicit For-URL vs For-Blob choice.
                    Box {
                        // Opens a menu instead of applying directly, so the user must choose which
                        // target the edited text replaces.
                        IconButton(onClick = { applyMenu = true }) { Icon(Icons.Default.Refresh, "Reload from edits") }
                        DropdownMenu(expanded = applyMenu, onDismissRequest = { applyMenu = false }) {
                            // Both items close the menu first and then pass the current buffer
                            // text; they differ only in the replaceBlob flag handed to
                            // applySourceEdit.
                            DropdownMenuItem(
                                text = { Text("Reload For URL") },
                                leadingIcon = { Icon(Icons.Default.Language, null) },
                                onClick = { applyMenu = false; vm.applySourceEdit(value.value.text, replaceBlob = false) },
                            )
                            DropdownMenuItem(
                                text = { Text("Reload For Blob") },
                                leadingIcon = { Icon(Icons.Default.Code, null) },
                                onClick = { applyMenu = false; vm.applySourceEdit(value.value.text, replaceBlob = true) },
                            )
                        }
                    }
                }

                // Find strip
                if (findOpen) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Search, null, tint = Color.Gray, modifier = Modifier.size(18.dp))
                        // On each keystroke the first hit is located directly in text rather than
                        // through matches, because matches is only recomputed on the next
                        // composition; the counter then resets to the first hit, and if nothing is
                        // found the selection is left where it was.
                        BasicTextField(
                            value = query,
                            onValueChange = {
                                query = it
                                val s = if (it.isBlank()) -1 else text.indexOf(it, 0, ignoreCase = true)
                                matchIdx = if (s < 0) -1 else 0
                                if (s >= 0) value.value = value.value.copy(
                                    selection = androidx.compose.ui.text.TextRange(s, s + it.length),
                                )
                            },
                            singleLine = true, textStyle = TextStyle(color = Color.Black, fontSize = 13.sp),
                            cursorBrush = SolidColor(CodeInk), modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                            decorationBox = { inner ->
                                if (query.isEmpty()) Text("Find in source", color = Color.Gray, fontSize = 13.sp)
                                inner()
                            },
                        )
                        // Shows "0 / 0" with no matches, otherwise a 1-based position such as "2 /
                        // 7".
                        Text(
                            if (matches.isEmpty()) "0 / 0" else "${matchIdx + 1} / ${matches.size}",
                            color = Color.Gray, fontSize = 11.sp, modifier = Modifier.width(52.dp), textAlign = TextAlign.End,
                        )
                        // Prev and Next both go through select, which wraps around the ends.
                        IconButton(onClick = { select(matchIdx - 1) }) { Icon(Icons.Default.KeyboardArrowUp, "Prev") }
                        IconButton(onClick = { select(matchIdx + 1) }) { Icon(Icons.Default.KeyboardArrowDown, "Next") }
                    }
                    HorizontalDivider(color = Color(0xFFE0E0E0))
                }

                // Code area — line numbers gutter + horizontally scrollable editor.
                val lines = remember(text) { (1..lineCount) }
                // Horizontal scroll applies only to the editor in unwrapped mode, while the
                // vertical scroll sits on the whole row so gutter and code move together.
                val scroll = rememberScrollState()
                val vscroll = rememberScrollState()
                // IntrinsicSize.Max gives the row the height of its tallest child, which lets the
                // gutter and the divider fill that height through fillMaxHeight inside a
                // vertically scrolling parent.
                Row(Modifier.fillMaxSize().weight(1f).verticalScroll(vscroll).height(IntrinsicSize.Max)) {
                    Column(
                        Modifier.width(44.dp).fillMaxHeight().background(Color(0xFFF1F1F1)).padding(top = 10.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        // One Text is composed per line number, all at once rather than lazily, so
                        // the gutter's work grows with lineCount.
                        lines.forEach { n ->
                            Text(
                                n.toString(), color = Gutter, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                                modifier = Modifier.padding(horizontal = 6.dp),
                            )
                        }
                    }
                    // A 1dp-wide, full-height box serves as the vertical rule
                    // between gutter and editor.
                    Box(Modifier.wrapContentWidth(Alignment.Start).width(1.dp)
                        .fillMaxHeight().background(Color(0xFFE0E0E0)))
                    // Every edit replaces the shared buffer, which recomputes matches and
                    // lineCount from the new text on the next composition.
                    BasicTextField(
                        // The source text is edited verbatim, without token splitting.
                        value = value.value,
                        onValueChange = { value.value = it },
                        textStyle = TextStyle(
                            color = Color.Black, fontSize = 13.sp, lineHeight = 18.sp,
                            fontFamily = FontFamily.Monospace,
                        ),
                        cursorBrush = SolidColor(CodeInk),
                        // Wrap toggle: wrapped = fills width; unwrapped = horizontal scroll.
                        modifier = Modifier
                            .fillMaxHeight()
                            .then(if (wrap) Modifier.fillMaxWidth() else Modifier.horizontalScroll(scroll))
                            .background(Color.White)
                            .padding(horizontal = 10.dp, vertical = 0.dp),
                        decorationBox = { inner -> inner() },
                    )
                }

                // Footer notice
                if (state.sourceEditorNotice.isNotBlank()) {
                    // The notice area appears only for a non-blank notice and is limited to three
                    // lines.
                    HorizontalDivider(color = Color(0xFFE0E0E0))
                    Text(state.sourceEditorNotice, color = Color(0xFF8A5D00), fontSize = 11.sp,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        fontFamily = FontFamily.Monospace, maxLines = 3)
                }
            }
        }
    }
}
