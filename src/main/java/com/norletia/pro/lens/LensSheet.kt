/*
 * Renders a bottom sheet for chatting about a chosen image, shown only while the UI state's
 * lensChatOpen flag is set. It reads the image URI and the message list from BrowserUiState and
 * sends every user action (picking, reverse search, asking, dismissing) to BrowserViewModel
 * extension functions. The only state the composable holds itself is the draft question text. Each
 * message is a pair whose Boolean first element picks the speaker label.
 */
package com.norletia.pro.lens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.askLensAbout
import com.norletia.pro.browser.closeLens
import com.norletia.pro.browser.lensReverseSearch
import com.norletia.pro.browser.pickLensImage
import com.norletia.pro.ui.components.fieldColors
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.Frost
import com.norletia.pro.ui.theme.Glass

/**
 * Lens image-chat bottom sheet. Shows the selected image, an action row,
 * the conversation list and a question input row.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun LensChatSheet(state: BrowserUiState, vm: BrowserViewModel) {
    // This return comes before any remember call, so closing the sheet drops the remembered draft,
    // and reopening it starts with an empty question.
    if (!state.lensChatOpen) return
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-height stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Plain remember keeps the draft across recompositions but not across a configuration change.
    var question by remember { mutableStateOf("") }

    // A swipe-down or a scrim tap only calls closeLens; the sheet's visibility depends entirely on
    // lensChatOpen in the next state.
    ModalBottomSheet(
        onDismissRequest = { vm.closeLens() },
        sheetState = sheet,
        containerColor = Frost.panel(),
    ) {
        // The fixed 420dp height gives the weighted LazyColumn bounded space, so the list takes
        // whatever the header, preview, action row and input row leave.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .height(420.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Norletia Lens", fontWeight = FontWeight.Bold, color = NorletiaColors.onCard, fontSize = 18.sp)
            Text(
                "Reverse-image search opens a public search page",
                color = NorletiaColors.onCardMuted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Image preview / picker.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(NorletiaColors.surfaceWhite)
                    .border(1.dp, NorletiaColors.cardBorder, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The preview shows the URI as text after a fixed prefix rather than loading the
                // image; a null URI shows the placeholder instead.
                Text(state.lensImageUri?.let { "\ud83d\uddbc\ufe0f $it" } ?: "No image selected", color = NorletiaColors.onCard)
            }
            Spacer(Modifier.height(8.dp))
            // Action row.
            Row {
                Button(
                    onClick = { vm.pickLensImage() },
                    colors = ButtonDefaults.buttonColors(containerColor = NorletiaColors.teal),
                ) { Text("Pick Image") }
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = { vm.lensReverseSearch() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Glass.container,
                        contentColor = NorletiaColors.onCard,
                    ),
                ) { Text("Reverse search") }
                Spacer(Modifier.width(8.dp))
                // Ask sends the fixed prompt "describe" only when an image URI is set; otherwise
                // the click does nothing. Pick Image and Reverse search have no such guard.
                TextButton(
                    onClick = { if (state.lensImageUri != null) vm.askLensAbout("describe") },
                ) { Text("Ask") }
            }
            Spacer(Modifier.height(8.dp))
            // Conversation list.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // With no messages, a single hint item fills the list in place of the
                // conversation.
                if (state.lensMessages.isEmpty()) {
                    item {
                        Text("Select an image + pick a model to begin")
                        Spacer(Modifier.height(8.dp))
                    }
                } else {
                    // Messages are rendered by index. For example, the pair (true, "hi") shows as
                    // "You: hi" and (false, "a cat") as "Lens: a cat".
                    items(state.lensMessages.size) { i ->
                        val m = state.lensMessages[i]
                        Text("${if (m.first) "You" else "Lens"}: ${m.second}")
                    }
                }
            }
            // Question input row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The IME action is Send, and the onAny handler treats any keyboard action as a
                // send, just like the Send button.
                androidx.compose.material3.OutlinedTextField(
                    value = question,
                    onValueChange = { question = it },
                    modifier = Modifier.weight(1f),
                    colors = fieldColors(),
                    singleLine = true,
                    placeholder = { Text("Ask about this image…") },
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        imeAction = androidx.compose.ui.text.input.ImeAction.Send,
                    ),
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onAny = {
                            if (question.isNotBlank()) {
                                // The blank check blocks whitespace-only questions, and trimming
                                // sends "  cat? " as "cat?". The field clears only after a send.
                                vm.askLensAbout(question.trim())
                                question = ""
                            }
                        },
                    ),
                )
                Spacer(Modifier.width(8.dp))
                Button(
                    onClick = {
                        if (question.isNotBlank()) {
                            // This duplicates the keyboard send path, so any change to validation
                            // or trimming must be made in both places.
                            vm.askLensAbout(question.trim())
                            question = ""
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = NorletiaColors.teal),
                ) { Text("Send") }
            }
            // This spacer adds bottom padding inside the fixed-height column below the input row.
            Spacer(Modifier.height(16.dp))
        }
    }
}
