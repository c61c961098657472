/*
 * Shows a floating Compose panel whose chip row sets one integer tab index, and a `when` on that
 * index renders one of four tools. The page tab passes button clicks to `BrowserViewModel`
 * actions, which are enabled only for web URLs. The password and QR tabs get their output from
 * `ProToolsCore`, whose `links` result feeds a button that either opens a tab or copies text. The
 * notes tab writes through `QuickNotes` and then reloads the whole list from it after each add or
 * delete. Each tab's working state is held with `remember` inside its own branch.
 */
package com.norletia.pro.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.activePageUrl
import com.norletia.pro.browser.dismissProTools
import com.norletia.pro.browser.exportLivePageToPdf
import com.norletia.pro.browser.openTab
import com.norletia.pro.browser.readPagePlain
import com.norletia.pro.browser.reflowPage
import com.norletia.pro.ui.components.FloatingToolWindow
import com.norletia.pro.ui.theme.Glass

/**
 * The four tools — page actions, a password generator, a QR code of a link,
 * and quick notes — behind one floating panel.
 */
@Composable
fun ProToolsPanel(vm: BrowserViewModel) {
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    // Index into `labels`; the values 0 to 3 must match the branch numbers of the `when` below.
    var tab by remember { mutableStateOf(0) }
    val labels = listOf("Page", "Password", "QR", "Notes")

    FloatingToolWindow("pro_tools", "Pro tools", onClose = { vm.dismissProTools() }) {
        // Tab row (horizontally scrollable)
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The chip's list position `i` is what `tab` stores, so changing the order of `labels`
            // changes which tool each chip opens.
            labels.forEachIndexed { i, label ->
                FilterChip(
                    selected = tab == i, onClick = { tab = i },
                    label = { Text(label) }, modifier = Modifier.padding(end = 6.dp),
                )
            }
        }

        // State remembered inside a branch is forgotten when another tab is chosen, because that
        // branch leaves composition. On return it starts fresh: the password settings go back to
        // 16 characters with every class on, the note draft is empty and the QR link is reread
        // from the page.
        when (tab) {
            // ── Page info ─────────────────────────────────────────────────
            0 -> {
                val url = vm.activePageUrl()
                val ok = url.startsWith("http")
                if (!ok) Text("Open a web page to use these.", color = Glass.inkMuted, fontSize = 13.sp)
                Button(onClick = { vm.readPagePlain() }, modifier = Modifier.fillMaxWidth(), enabled = ok) { Text("Read page aloud") }
                Button(onClick = { vm.exportLivePageToPdf() }, modifier = Modifier.fillMaxWidth(), enabled = ok) { Text("Save page as PDF") }
                Button(onClick = { vm.reflowPage() }, modifier = Modifier.fillMaxWidth(), enabled = ok) { Text("Tidy page text") }
            }

            // ── Password generator ─────────────────────────────────────────
            1 -> {
                // The slider works in floats, and every use below truncates with `toInt()`, so a
                // slider value of 23.7 means 23 characters.
                var length by remember { mutableStateOf(16f) }
                var upper by remember { mutableStateOf(true) }
                var digits by remember { mutableStateOf(true) }
                var symbols by remember { mutableStateOf(true) }
                // The first password uses fixed values that match the initial settings above.
                // Moving the slider or toggling a chip does not regenerate it; only the New button
                // does.
                var pw by remember { mutableStateOf(ProToolsCore.password(16, true, true, true)) }
                fun regenerate() {
                    pw = ProToolsCore.password(length.toInt(), upper, digits, symbols)
                }
                SelectionContainerText(pw)
                // Recomputed on every recomposition from the current settings, so after a setting
                // changes the strength line describes the next password, not the one shown, until
                // New is pressed.
                val bits = ProToolsCore.bits(length.toInt(), upper, digits, symbols)
                // Thresholds are tested from the top down, so 72 bits gives "strong" and 49 gives
                // "weak".
                val strength = when { bits >= 100 -> "very strong"; bits >= 70 -> "strong"; bits >= 50 -> "fair"; else -> "weak" }
                Text("${length.toInt()} characters · $strength (~$bits bits)", color = Glass.inkMuted, fontSize = 12.sp)
                Slider(value = length, onValueChange = { length = it },
                    valueRange = 8f..64f)
                Row(verticalAlignment = Alignment.Top) {
                    FilterChip(selected = upper, onClick = { upper = !upper }, label = { Text("A–Z") })
                    Spacer(Modifier.width(6.dp))
                    FilterChip(selected = digits, onClick = { digits = !digits }, label = { Text("0–9") })
                    Spacer(Modifier.width(6.dp))
                    FilterChip(selected = symbols, onClick = { symbols = !symbols }, label = { Text("$#!") })
                }
                Row(verticalAlignment = Alignment.Top) {
                    Button(onClick = { regenerate() }) { Text("New") }
                    Spacer(Modifier.width(8.dp))
                    // Copies the password as currently displayed, whatever the settings now say.
                    OutlinedButton(onClick = { clip.setText(AnnotatedString(pw)) }) { Text("Copy") }
                }
            }

            // ── QR code ────────────────────────────────────────────────────
            2 -> {
                val pageUrl = vm.activePageUrl()
                // Seeded from the page URL only when this tab enters composition; later navigation
                // does not overwrite what the user has typed.
                var url by remember { mutableStateOf(pageUrl) }
                var result by remember { mutableStateOf<String?>(null) }
                OutlinedTextField(value = url, onValueChange = { url = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Link") }, maxLines = 3)
                // Keyed on the text, so the QR bitmap is rebuilt only when the link changes; blank
                // text yields null and no image is drawn. It is generated at 512 and shown in a
                // 200 dp box.
                val bmp = remember(url) {
                    if (url.isBlank()) null else ProToolsCore.qr(url, 512)
                }
                if (bmp != null) Image(
                    bitmap = bmp.asImageBitmap(), contentDescription = "QR code",
                    modifier = Modifier.size(200.dp).padding(8.dp),
                )
                // Turns the list of links into one message. For example, three links give "Found 3
                // links, the first:" followed by that link on a new line.
                OutlinedButton(onClick = {
                    val links = ProToolsCore.links(ctx)
                    result = when (links.size) {
                        0 -> "No links found."
                        1 -> links.first()
                        else -> "Found ${links.size} links, the first:\n${links.first()}"
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Find links") }
                // The result persists until the button is pressed again or the tab is left.
                result?.let { r ->
                    Text(r, color = Glass.ink, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                    // Web links can be opened; anything else can only be copied
                    if (!r.startsWith("http://") && !r.startsWith("https://")) {
                        TextButton(onClick = { clip.setText(AnnotatedString(r)) }) { Text("Copy") }
                    } else {
                        // Opens the link and then closes the panel so the new tab is visible.
                        TextButton(onClick = { vm.openTab(r); vm.dismissProTools() }) { Text("Open in a new tab") }
                    }
                }
            }

            // ── Notes ──────────────────────────────────────────────────────
            3 -> {
                // Read once when the tab is entered, then refreshed only by this tab's own save
                // and delete actions.
                var notes by remember { mutableStateOf(QuickNotes.load(ctx)) }
                var draft by remember { mutableStateOf("") }
                OutlinedTextField(value = draft, onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Quick note") }, maxLines = 5)
                Row(verticalAlignment = Alignment.Top) {
                    // Reloads from `QuickNotes` instead of appending locally, so the list shows
                    // exactly what the store kept. The button is enabled only for a non-blank
                    // draft.
                    Button(onClick = {
                        QuickNotes.add(ctx, draft)
                        notes = QuickNotes.load(ctx)
                        draft = ""
                    }, enabled = draft.isNotBlank()) { Text("Save note") }
                    Spacer(Modifier.width(8.dp))
                    // `trim()` drops the joining space when the draft is empty, so an empty draft
                    // becomes just the URL.
                    OutlinedButton(onClick = { draft = (draft + " " + vm.activePageUrl()).trim() }) {
                        Text("Add page link")
                    }
                }
                // The list grows up to 260 dp and scrolls after that.
                Column(Modifier.heightIn(max = 260.dp).verticalScrollCompat()) {
                    // `i` is the note's position in the freshly loaded list. Reloading after each
                    // removal keeps those positions in step with the store.
                    notes.forEachIndexed { i, note ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                            Text(note, color = Glass.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            TextButton(onClick = {
                                QuickNotes.remove(ctx, i)
                                notes = QuickNotes.load(ctx)
                            }) { Text("Delete") }
                        }
                    }
                }
            }
        }
    }
}

/** Selectable, monospaced display of a generated password. */
@Composable
private fun SelectionContainerText(s: String) {
    // Lets the password be selected by hand as well as through the Copy button.
    SelectionContainer {
        Text(s, color = Glass.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    }
}

/** Makes the modified element scroll vertically. */
@Composable
private fun Modifier.verticalScrollCompat(): Modifier =
    this.then(Modifier.verticalScroll(rememberScrollState()))
