package com.norletia.pro.keyboard

import android.app.Activity
import android.content.res.Configuration
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.LocalTextInputService
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.BackspaceCommand
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.compose.ui.text.input.DeleteSurroundingTextCommand
import androidx.compose.ui.text.input.EditProcessor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.SetSelectionCommand
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.system.SystemNav
import kotlinx.coroutines.awaitCancellation

/** Route text entry through NXTKB. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ProvideNxtKb(content: @Composable () -> Unit) {
    val base = LocalTextInputService.current
    // Rewrapped only when the underlying service changes, so text sessions keep one wrapper across
    // recompositions and always route through NxtKb.Input.
    val wrapped = remember(base) { TextInputService(NxtKb.Input(base)) }
    // A tap on a field that already has focus asks this controller to show the keyboard: while NxT's is on,
    // it goes to the newest field session's NxtKb.Input (the platform holds no session for the field).
    val platform = LocalSoftwareKeyboardController.current
    val keys = remember(platform) { object : SoftwareKeyboardController {
        fun live() = NxtKbFieldSessions.live.lastOrNull()?.takeIf { NxtKb.enabled }
        override fun show() { live()?.showSoftwareKeyboard() ?: platform?.show() }
        override fun hide() { live()?.hideSoftwareKeyboard() ?: platform?.hide() }
    } }
    // Compose foundation 1.7+ text fields make their own input service and open their sessions
    // through the platform text input chain, never reading LocalTextInputService: this interceptor
    // hands those sessions to NxtKb.Input too (see the README).
    InterceptPlatformTextInput(NxtKbFieldSessions) {
        CompositionLocalProvider(LocalTextInputService provides wrapped, LocalSoftwareKeyboardController provides keys) { content() }
    }
}

/** While the keyboard is on, a field's session goes to a [NxtKb.Input] that edits the field through
 *  the field's own input connection (as an IME would); while off, it goes on to the system IME. */
@OptIn(ExperimentalComposeUiApi::class)
private object NxtKbFieldSessions : PlatformTextInputInterceptor {
    val live = mutableListOf<NxtKb.Input>()
    override suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        nextHandler: PlatformTextInputSession,
    ): Nothing {
        if (!NxtKb.enabled) nextHandler.startInputMethod(request)
        val info = EditorInfo()
        val ic = request.createInputConnection(info)
        val input = NxtKb.Input(null)
        fun current(): TextFieldValue = ic.getExtractedText(ExtractedTextRequest(), 0)
            ?.let { TextFieldValue(it.text?.toString() ?: "", TextRange(it.selectionStart, it.selectionEnd)) }
            ?: TextFieldValue()
        val action = when (info.imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_GO -> ImeAction.Go; EditorInfo.IME_ACTION_SEARCH -> ImeAction.Search
            EditorInfo.IME_ACTION_SEND -> ImeAction.Send; EditorInfo.IME_ACTION_NEXT -> ImeAction.Next
            EditorInfo.IME_ACTION_DONE -> ImeAction.Done; EditorInfo.IME_ACTION_PREVIOUS -> ImeAction.Previous
            EditorInfo.IME_ACTION_NONE -> ImeAction.None; else -> ImeAction.Default
        }
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        val password = variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        val ime = ImeOptions(
            singleLine = info.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE == 0,
            keyboardType = if (password) KeyboardType.Password else KeyboardType.Text,
            imeAction = action,
        )
        input.startInput(current(), ime, { cmds ->
            // The field may have changed since the last key (a tap, its clear button): start from what it holds.
            val before = current()
            ic.beginBatchEdit()
            for (c in cmds) when (c) {
                is CommitTextCommand -> ic.commitText(c.text, c.newCursorPosition)
                is DeleteSurroundingTextCommand -> ic.deleteSurroundingText(c.lengthBeforeCursor, c.lengthAfterCursor)
                is SetSelectionCommand -> ic.setSelection(c.start, c.end)
                is BackspaceCommand -> if (ic.getSelectedText(0).isNullOrEmpty()) ic.deleteSurroundingTextInCodePoints(1, 0) else ic.commitText("", 1)
                else -> Unit
            }
            ic.endBatchEdit()
            input.updateState(before, EditProcessor().apply { reset(before, null) }.apply(cmds))
        }, { a ->
            ic.performEditorAction(when (a) {
                ImeAction.Go -> EditorInfo.IME_ACTION_GO; ImeAction.Search -> EditorInfo.IME_ACTION_SEARCH
                ImeAction.Send -> EditorInfo.IME_ACTION_SEND; ImeAction.Next -> EditorInfo.IME_ACTION_NEXT
                ImeAction.Done -> EditorInfo.IME_ACTION_DONE; ImeAction.Previous -> EditorInfo.IME_ACTION_PREVIOUS
                else -> EditorInfo.IME_ACTION_UNSPECIFIED
            })
        })
        live += input
        try { awaitCancellation() } finally { live -= input; input.stopInput(); ic.closeConnection() }
    }
}

/** Draw the in-app soft keyboard pinned to the bottom of the screen. It only shows
 * when the keyboard is enabled and visible. */
@Composable
fun NxtKeyboard(modifier: Modifier = Modifier, inDialog: Boolean = false) {
    // `inDialog` marks an in-app host (a modal Dialog) that draws its own keyboard;
    // while one is open, the app-level instance defers entirely so only a single
    // keyboard ever shows. A dialog instance hides the keyboard when it leaves
    // composition.
    if (inDialog) DisposableEffect(Unit) { onDispose { NxtKb.hide() } }
    // The dialog's hide-on-dispose effect is registered above this return, so it still fires when
    // the keyboard is disabled or hidden.
    if (!NxtKb.enabled || !NxtKb.visible) return
    // While any dialog host is counted, the app-level instance draws nothing, so only the dialog's
    // keyboard shows.
    if (!inDialog && NxtKb.dialogHosts > 0) return
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val clipboard = LocalClipboardManager.current
    val focus = LocalFocusManager.current

    // Keep the system IME hidden while this keyboard is up.
    DisposableEffect(Unit) {
        // A non-Activity context passes a null window, and any exception is swallowed so the
        // keyboard still draws.
        runCatching {
            SystemNav.hide((context as? Activity)?.window, "ime")
        }
        onDispose { }
    }

    val tick = NxtKb.tick
    val engine = NxtKb.engine
    val landscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Landscape pages through compact rows via engine.page, while portrait switches whole layouts
    // via engine.symbols.
    val rows = if (landscape) KbLayouts.compactRows(engine.lang, engine.shift, engine.page)
    else KbLayouts.rows(engine.lang, engine.shift, engine.symbols)
    // Drop any open popup when the keyboard leaves composition.
    DisposableEffect(Unit) { onDispose { NxtKb.popup = emptyList() } }
    val voiceTap = rememberNxtVoiceTap()
    val listening = NxtVoice.listening
    val hScale = NxtKb.heightScale

    Column(
        modifier
            .fillMaxWidth()
            .background(Color(0xFF1E2230))
            // Lift the whole tray above the OS navigation/gesture bar.
            .navigationBarsPadding()
            .padding(horizontal = 2.dp, vertical = 2.dp)
            .onGloballyPositioned { c ->
                NxtKb.kbTopPx = c.boundsInWindow().top
            }
            .testTag("nxtkb"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Live mirror of the focused field when the keyboard covers it.
        val covered = NxtKb.field
        // kbTopPx is written by onGloballyPositioned after layout, so this check uses the tray top
        // from the previous pass.
        if (NxtKb.covered(covered, NxtKb.kbTopPx)) {
            // The zero height keeps the mirror from pushing the key rows down, and unbounded
            // wrapContentHeight lets it spill upward over the field.
            Box(Modifier.fillMaxWidth().height(0.dp)) { // zero-height anchor over the boundary
                Box(
                    Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(Alignment.Bottom, unbounded = true) // grow upward, out of layout
                        .background(Color(0xF02E3446))
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .testTag("nxtkb_mirror")
                ) {
                    // This assumes covered() is true only for a non-null field.
                    Text(NxtKb.mirrorText(covered!!), color = Color.White, fontSize = 14.sp, maxLines = 2)
                }
            }
        }

        // Drag handle: drag vertically to resize the key rows, double-tap to reset.
        // The close button and, in landscape, the mic sit on top of it.
        val basePx = with(LocalDensity.current) { (KbSize.ROW * rows.size).toPx() }
        // Keyed on basePx so the drag detector restarts with the new divisor when the row count
        // changes.
        Box(
            Modifier
                .fillMaxWidth()
                .height(KbSize.HANDLE)
                .pointerInput(basePx) {
                    // Pixels become a scale delta relative to the base rows height, so dragging up
                    // by one full basePx adds 1.0 (1.0 → 2.0). The scale is persisted once, on
                    // drag end.
                    detectVerticalDragGestures(
                        onDragEnd = { NxtKb.setHeightScale(context, NxtKb.heightScale) },
                        onVerticalDrag = { change, drag ->
                            change.consume()
                            // Drag up (negative) => taller, relative to the base rows height.
                            NxtKb.setHeightScale(context, NxtKb.heightScale - drag / basePx, save = false)
                        },
                    )
                }
                .pointerInput(Unit) { detectTapGestures(onDoubleTap = { NxtKb.setHeightScale(context, 1f) }) }
                .testTag("nxtkb_resize"),
            contentAlignment = Alignment.Center
        ) {
            Box(
                Modifier
                    .size(44.dp, 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0xFF8A93B8))
            )
            // Height indicator: the current scale in percent.
            Text(
                "${(NxtKb.heightScale * 100).toInt()}%",
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
                color = Color(0xFF8A93B8),
                fontSize = 8.sp
            )
            // Close button (tap). Consumes only its own little area, not the drag.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 4.dp)
                    .size(36.dp, KbSize.HANDLE)
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = {
                            if (NxtKb.haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            focus.clearFocus()
                            NxtKb.hide()
                        })
                    }
                    .testTag("nxtkb_close"),
                contentAlignment = Alignment.Center
            ) {
                Text("✕", color = Color(0xFFDDE3FF), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Landscape has no strip row (and so no visible mic chip) — give the
            // voice button a home in the handle bar instead.
            if (landscape) {
                // A 44dp start inset places this just past the close button, which spans 4dp plus
                // 36dp, leaving a 4dp gap.
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 44.dp)
                        .size(64.dp, KbSize.HANDLE)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (listening) Color(0xFFE53935) else Color(0xFF2E3446))
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = {
                                if (NxtKb.haptic) feedback.performHapticFeedback(
                                    HapticFeedbackType.TextHandleMove
                                )
                                voiceTap()
                            })
                        }
                        .testTag("nxtkb_mic"),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        NxtVoice.keyLabel(listening),
                        color = Color.White,
                        fontSize = 9.sp,
                        maxLines = 1
                    )
                }
            }
            // Live dictation in landscape runs along the handle strip, on one line.
            if (landscape && listening) {
                // The 120dp inset on both sides keeps the text clear of the close button and mic
                // on the left (44 + 64 = 108dp) and of the percent label on the right.
                Text(
                    "Listening… ${NxtVoice.partial}",
                    Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 120.dp)
                        .testTag("nxtkb_listening"),
                    color = Color(0xFFFFB4B4),
                    fontSize = 9.sp,
                    maxLines = 1
                )
            }
        }

        // Soft-key tap: haptic when enabled, then hide or forward the key.
        fun tap(cmd: String) {
            if (NxtKb.haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // "▾" is handled here and never reaches press().
            if (cmd == "▾") NxtKb.hide() else NxtKb.press(cmd, context)
        }

        // Info strip + chips (landscape hides the strip entirely).
        if (!landscape) {
        Row(
            Modifier.fillMaxWidth().height(KbSize.strip(hScale)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Language badge.
            Chip(engine.lang.label, "nxtkb_lang") { tap("🌐") }
            // While dictating, show a "Listening…" status + live words in
            // the strip; otherwise the composing preview.
            val stripText = when {
                // Dictation takes precedence over the composing preview.
                listening -> "🎙 Listening… ${NxtVoice.partial}"
                // With nothing composing, the strip text is empty but still takes the weighted
                // space.
                engine.composing.isEmpty() -> ""
                else -> "${engine.composing} → ${engine.preview}"
            }
            Text(
                stripText,
                Modifier.weight(1f).padding(horizontal = 6.dp)
                    .testTag(if (listening) "nxtkb_listening" else "nxtkb_preview"),
                color = if (listening) Color(0xFFFFB4B4) else Color(0xFFB8C4FF),
                fontSize = 12.sp, maxLines = 1
            )
            // Voice input — tap to dictate.
            Box(
                Modifier.padding(horizontal = 2.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (listening) Color(0xFFE53935) else Color(0xFF2E3446))
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = {
                            if (NxtKb.haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            voiceTap()
                        })
                    }
                    .padding(horizontal = 8.dp, vertical = 2.dp)
                    .testTag("nxtkb_mic"),
                contentAlignment = Alignment.TopStart
            ) {
                Text(NxtVoice.keyLabel(listening), color = Color.White, fontSize = 12.sp)
            }
            // Cursor arrows.
            Chip("◀", "nxtkb_left") { NxtKb.move(-1) }
            Chip("▶", "nxtkb_right") { NxtKb.move(1) }
            // Paste into the focused field; hide the keyboard.
            Chip("📋", "nxtkb_paste") {
                val clip = clipboard.getText()?.text
                // A null or empty clipboard does nothing.
                if (!clip.isNullOrEmpty()) NxtKb.paste(clip)
            }
            Chip("▾", "nxtkb_hide") { NxtKb.hide() }
        }
        }

        // One strip sized to the scale: the open popup's alternates, or else the
        // engine's candidates.
        val popup = NxtKb.popup
        // Candidates are suppressed while a popup is open, so the two never share the strip.
        val candidates = if (popup.isEmpty()) engine.candidates else emptyList()
        // When both are empty the strip is omitted entirely, and the key rows move up by its
        // height.
        if (popup.isNotEmpty() || candidates.isNotEmpty()) {
            LazyRow(
                Modifier.fillMaxWidth().height(KbSize.strip(hScale) + 4.dp)
                    .testTag(if (popup.isNotEmpty()) "nxtkb_popup" else "nxtkb_cands"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (popup.isNotEmpty()) {
                    items(popup.size) { i ->
                        val cmd = popup[i]
                        // "del" and "langcycle" only change the label and colour; the raw token is
                        // what press() receives.
                        val isDelete = cmd == "del"
                        val isGlobe = cmd == "langcycle"
                        val label = when {
                            isDelete -> "⌫"
                            isGlobe -> "🌐 ${NxtKb.engine.lang.label}"
                            else -> cmd
                        }
                        // Six alternates fill the visible width; more scroll, and the dismiss
                        // button takes 1/8.
                        val w = Modifier.fillParentMaxWidth(1f / 6f)
                        Box(
                            modifier = Modifier
                                .testTag("nxtkb_popup_$cmd")
                                .then(w)
                                .fillMaxHeight()
                                .padding(2.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (isDelete) Color(0xFF4A2030) else if (isGlobe) Color(0xFF1E7CC2) else Color(0xFF1A4A70))
                                .pointerInput(cmd) {
                                    // Keyed on cmd so a reused slot gets a detector bound to its
                                    // new command.
                                    detectTapGestures(onTap = { if (NxtKb.haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); NxtKb.press(cmd, context) }) },
                            contentAlignment = Alignment.Center
                        ) { Text(label, color = Color.White, fontSize = 14.sp) }
                    }
                    // Trailing ✕ to dismiss the panel.
                    item {
                        Box(
                            Modifier
                                .testTag("nxtkb_popup_dismiss")
                                .fillParentMaxWidth(1f / 8f)
                                .fillMaxHeight()
                                .padding(2.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFF3A2232))
                                .pointerInput(Unit) {
                                    detectTapGestures(onTap = { NxtKb.popup = emptyList() })
                                },
                            contentAlignment = Alignment.Center
                        ) { Text("✕", color = Color(0xFFFFB0C0), fontSize = 14.sp) }
                    }
                } else {
                    // Candidates are tagged by position, not text.
                    items(candidates.size) { i ->
                        val c = candidates[i]
                        Box(
                            Modifier
                                .testTag("nxtkb_cand_$i")
                                .padding(horizontal = 2.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFF1E7CC2))
                                .pointerInput(c) {
                                    // Keyed on the candidate so pick() receives the item now shown
                                    // in this slot.
                                    detectTapGestures(onTap = { if (NxtKb.haptic) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); NxtKb.pickCandidate(c) })
                                }
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                            contentAlignment = Alignment.TopCenter
                        ) { Text(c.text, color = Color.White, fontSize = 13.sp) }
                    }
                }
            }
        }

        // The letter rows.
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth().height(KbSize.row(hScale)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Each key takes a weighted share of its row's width.
                row.forEach { key -> Key(key, engine.shift, engine.caps) { cmd -> tap(cmd) } }
            }
        }
    }
}

/** Small toolbar button in the keyboard's info/chip strip. */
@Composable
internal fun Chip(label: String, tag: String, onTap: () -> Unit) {
    Box(
        Modifier
            .padding(horizontal = 2.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF2E3446))
            .pointerInput(label) { detectTapGestures(onTap = { onTap() }) }
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .testTag(tag),
        contentAlignment = Alignment.TopStart
    ) { Text(label, color = Color.White, fontSize = 12.sp) }
}

/**
 * Width comes from weights. For example, a row of "⇧", nine letters and "⌫" totals 1.5 + 9 + 1.5 =
 * 12 units, so each letter gets 1/12 of the row. Portrait "␣" at 4.0 takes a third of the same
 * row.
 */
@Composable
private fun RowScope.Key(cmd: String, shift: Boolean, caps: Boolean, onTap: (String) -> Unit) {
    // Wider special keys; the space bar is narrower in landscape.
    val w = when (cmd) {
        "⇧", "⌫", "⏎", "ABC", "?123" -> 1.5f
        "␣" -> if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) 2.5f else 4.0f
        "⋯", "▾" -> 1.2f
        else -> 1.0f
    }
    // ⏎ shows the field's action label; ␣ shows the language.
    val label = when (cmd) {
        "⇧" -> if (caps) "⇪" else cmd
        "⏎" -> NxtKb.actionLabel(); "␣" -> NxtKb.engine.lang.label; else -> cmd
    }
    // This is true only when actionLabel() returns something other than "⏎", so a plain return key
    // keeps the special colour.
    val isReturn = cmd == "⏎" && label != "⏎"   // action key — make it stand out
    // && binds tighter than ||, so any multi-unit cmd such as "ABC" or "?123" counts as special.
    // The length is in UTF-16 units, so "🌐", a surrogate pair, already passes the first test.
    val isSpecial = cmd.length > 1 && cmd != "␣" || cmd == "⋯" || cmd == "▾" || cmd == "⇧" || cmd == "⌫" || cmd == "⏎" || cmd == "🌐"
    // Key fill: action key, held shift, special keys, then letters.
    val bg = when {
        // The order matters: the action key wins over everything, and a held shift shows over the
        // generic special fill.
        isReturn -> Color(0xFF2F6BFF)
        cmd == "⇧" && shift -> Color(0xFF5468FF)
        isSpecial -> Color(0xFF3A4157)
        else -> Color(0xFF4A5068)
    }

    Box(
        Modifier
            .weight(w)
            .fillMaxHeight()
            .padding(1.5.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(bg)
            // Press, long-press and tap share one gesture detector.
            .pointerInput(cmd) {
                // keyDown runs on touch and keyUp after release or cancel, because tryAwaitRelease
                // returns false instead of throwing. A plain tap therefore gets keyDown, keyUp and
                // then onTap, while a long press opens the popup instead of tapping.
                detectTapGestures(
                    onPress = {
                        NxtKb.keyDown(cmd, onTap)
                        tryAwaitRelease()
                        NxtKb.keyUp(cmd)
                    },
                    onTap = { onTap(cmd) },
                    onLongPress = { NxtKb.openKeyPopup(cmd, onTap) }
                )
            }
            .testTag("nxtkb_key_$cmd"),
        contentAlignment = Alignment.Center
    ) {
        // Labels longer than two characters, such as "?123" or an action label, drop to 11sp to
        // fit on one line.
        Text(
            label,
            color = Color.White,
            fontSize = if (label.length > 2) 11.sp else 15.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
