/*
 * Draws a floating temp-mail tool over the app: a draggable round bubble toggles a movable,
 * resizable window that shows a disposable mailbox's address, its inbox, one-time codes found in
 * messages, and recent addresses. TempMailLayer copies the host's callbacks into the shared
 * TempMailUi object on every composition and binds that object to the current tab and incognito
 * scope. It also creates mailboxes on the IO dispatcher and writes each result back into the slot
 * that asked for it. TempMailPanel, OtpRow and HistoryList read TempMailUi directly. Window and
 * bubble geometry live in TempMailUi fields, where a negative value means not yet placed.
 */
package com.norletia.pro.tempmail

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.smart.HabitFlow
import com.norletia.pro.smart.SmartHabits
import com.norletia.pro.ui.theme.Frost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns before drawing when the feature is disabled, when there is neither a bubble nor a
 * mailbox, or when the bubble is hidden after the auto-create effect. Otherwise the panel is laid
 * out before the bubble, so the bubble draws on top of it.
 */
@Composable
fun TempMailLayer(
    onPaste: (String) -> Unit,
    onOtp: (String) -> Unit,
    toast: (String) -> Unit,
    offline: Boolean = false,
    scopeKey: String = "",
    scopeLabel: String = "",
    incognito: Boolean = false,
    onOtpFor: ((String, String) -> Unit)? = null,
) {
    if (!TempMailUi.enabled) return // disabled → render nothing
    val ctx = LocalContext.current
    // The offlineFn lambda installed below reads this state holder, so it reports the current
    // offline flag rather than the value from the composition that created it.
    val offNow by rememberUpdatedState(offline)
    // Hand the app-level dependencies to TempMailUi on every composition.
    SideEffect {
        TempMailUi.appCtx = ctx.applicationContext
        TempMailUi.toastFn = toast
        TempMailUi.offlineFn = { offNow } // reads the latest value, not a stale capture
        // Without a per-scope callback, the fallback discards the first argument and forwards only
        // the code to onOtp.
        TempMailUi.onOtpFor = onOtpFor ?: { _, code -> onOtp(code) }
    }
    // Follow the active (tab, incognito) scope.
    LaunchedEffect(scopeKey, incognito) { TempMailUi.bind(scopeKey, incognito) }
    // Nothing to show without a bubble or a mailbox.
    if (!TempMailUi.bubble && TempMailUi.box == null) return
    val scope = rememberCoroutineScope()

    // Captures the slot at call time, so a result lands in the tab that asked for it even if the
    // user switches tabs while creation runs. The busy flag blocks a second concurrent request
    // from the same slot. Offline only sets an error message, leaving busy untouched.
    fun newBox() {
        val s = TempMailUi.slot()
        if (offline) { s.error = "Offline — connect to the internet and tap New"; return }
        if (s.busy) return
        s.busy = true; s.error = ""
        scope.launch {
            // The last provider that worked is tried first.
            val last = ctx.getSharedPreferences("temp_mail_last", Context.MODE_PRIVATE)
                .getString("p", null)
            val b = withContext(Dispatchers.IO) { TempMail.tm_create(last) }
            // Only a success updates the remembered provider and the habit record.
            if (b != null) {
                ctx.getSharedPreferences("temp_mail_last", Context.MODE_PRIVATE)
                    .edit().putString("p", b.provider).apply()
                SmartHabits.note(ctx, "mail", b.provider)
            }
            // Busy is cleared before the liveness check, so a surviving slot is never left stuck
            // in the creating state.
            s.busy = false
            // The tab may have died mid-creation: then drop the result.
            if (TempMailUi.slotOrNull(s.tabId) !== s) return@launch
            if (b == null) {
                s.error = "Couldn't create an address:\n${TempMail.lastError}"
                toast("Temp mail: every provider failed — see the panel")
            } else {
                // Clears the previous address's messages, open message and auto-fill memory so
                // nothing from the old inbox carries over.
                s.mails = emptyList(); s.reading = null; s.autoFilled.clear()
                // Write the box into the slot's own scope, then restore the active one.
                val prev = TempMailUi.scope
                TempMailUi.scope = s.tabId
                TempMailUi.box = b
                TempMailUi.scope = prev
                toast("New address ${b.address} (${b.provider})")
                HabitFlow.recordNative("tm_new")
                // Hand the fresh address to the current field if this scope is still active.
                if (HabitFlow.running == null && TempMailUi.scope == s.tabId) {
                    onPaste(b.address)
                }
            }
        }
    }

    // Open panel without a mailbox for this scope: create one automatically.
    LaunchedEffect(TempMailUi.scope, TempMailUi.panel) {
        if (TempMailUi.panel && TempMailUi.box == null && !TempMailUi.busy
            && !offline && TempMailUi.scope.isNotEmpty()
        ) {
            newBox()
        }
    }
    if (!TempMailUi.bubble) return

    // Positions are kept within the parent's constraints.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Constraints are in pixels, so every position and size below is in pixels too.
        val sw = constraints.maxWidth.toFloat()
        val sh = constraints.maxHeight.toFloat()
        // First placement puts the bubble 170 px left of the right edge and 42% down; for a
        // 1080×2000 region that is (910, 840).
        if (TempMailUi.bx < 0f) { TempMailUi.bx = sw - 170f; TempMailUi.by = sh * 0.42f }
        if (TempMailUi.panel) {
            val mailAccent = Color(0xFFE65100)
            val density = LocalDensity.current
            // The minimum window size of 220×200 dp is capped to the region, so the coerceIn calls
            // below never get a minimum larger than their maximum.
            val dpxP = with(density){ 220.dp.toPx() }.coerceAtMost(sw)
            val dpyP = with(density){ 200.dp.toPx() }.coerceAtMost(sh)
            // The first opening sizes the window to 86% of the width and 55% of the height, but
            // never below the minimum, centred horizontally and 12% down. For example, a width of
            // 1080 gives fw 928.8 and fx 75.6.
            if (TempMailUi.fw < 0f) { TempMailUi.fw = (sw*0.86f).coerceAtLeast(dpxP)
                TempMailUi.fh = (sh*0.55f).coerceAtLeast(dpyP); TempMailUi.fx = (sw - TempMailUi.fw)/2f
                TempMailUi.fy = sh*0.12f }
            // Keep size and position inside the current region.
            TempMailUi.fw = TempMailUi.fw.coerceIn(dpxP, sw)
            TempMailUi.fh = TempMailUi.fh.coerceIn(dpyP, sh)
            TempMailUi.fx = TempMailUi.fx.coerceIn(0f, sw - TempMailUi.fw)
            TempMailUi.fy = TempMailUi.fy.coerceIn(0f, sh - TempMailUi.fh)
            val boxMod = Modifier.offset { IntOffset(TempMailUi.fx.toInt(), TempMailUi.fy.toInt()) }
                .size(with(density){ TempMailUi.fw.toDp() },
                      with(density){ TempMailUi.fh.toDp() })
                .shadow(14.dp, RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp))
                // Opaque so the app does not show through the floating window.
                .background(Frost.solid())
                .border(1.5.dp, mailAccent.copy(0.7f), RoundedCornerShape(16.dp))
                .testTag("fw_tempmail")
            Column(boxMod, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Title bar — the whole strip is the drag handle.
                Row(Modifier.fillMaxWidth().height(40.dp)
                    .background(mailAccent.copy(0.12f))
                    .pointerInput(sw, sh){ detectDragGestures { chg, dr -> chg.consume()
                        // Dragging the title is not bounded here; the coerceIn lines above pull
                        // the window back inside when the layer next composes. The pointerInput
                        // keys restart the detector whenever the region size changes.
                        TempMailUi.fx = TempMailUi.fx + dr.x; TempMailUi.fy = TempMailUi.fy + dr.y } }
                    .testTag("fw_tempmail_title"), Arrangement.Start, Alignment.CenterVertically) {
                    val prof = TempMailUi.box?.provider ?: "—"
                    Text("Temp mail · $prof${if (scopeLabel.isNotEmpty()) " · $scopeLabel" else ""}",
                        Modifier.weight(1f).padding(horizontal = 12.dp), color = Frost.popInk,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    // Closing only hides the window; the bubble and the mailbox remain.
                    Box(Modifier.size(40.dp).clickable { TempMailUi.panel = false }.testTag("fw_tempmail_close"),
                        Alignment.Center) { Text("✕", color = Frost.popInk, fontSize = 16.sp) }
                }
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    // onOpen sets reading before the fetch starts, so the message view appears at
                    // once and shows the intro or "Loading…" until open finishes.
                    TempMailPanel(onNew = { newBox() },
                        onRefresh = { scope.launch { TempMailUi.refresh() } },
                        onPaste = { onPaste(TempMailUi.box?.address ?: "") }, onOtp = onOtp,
                        onOpen = { TempMailUi.reading = it; scope.launch { TempMailUi.open(it) } })
                    // Bottom-right resize handle (grows the window, up to the region).
                    Box(Modifier.align(Alignment.BottomEnd).size(28.dp)
                        .pointerInput(sw, sh){ detectDragGestures { chg, dr -> chg.consume()
                        // Resizing clamps immediately to the minimum and the region size but
                        // ignores the position; if the window then overhangs, the fx and fy clamps
                        // above shift it back.
                        TempMailUi.fw = (TempMailUi.fw + dr.x).coerceIn(dpxP, sw)
                        TempMailUi.fh = (TempMailUi.fh + dr.y).coerceIn(dpyP, sh) } }
                        .testTag("fw_tempmail_resize"), Alignment.BottomEnd) {
                        Text("◢", color = mailAccent, fontSize = 16.sp, modifier = Modifier.padding(3.dp))
                    }
                }
            }
        }
        val d = 48.dp
        val mail = Color(0xFFE65100)
        Box(Modifier.offset { IntOffset(TempMailUi.bx.toInt(), TempMailUi.by.toInt()) }.size(d)
            .shadow(8.dp, CircleShape)
            .clip(CircleShape).background(mail)
            .border(2.dp, Color.White, CircleShape)
            .pointerInput(sw, sh){ detectDragGestures { chg, dr -> chg.consume()
                // Here size is the bubble's own measured pixel size, so the whole 48 dp circle
                // stays inside the region.
                TempMailUi.bx = (TempMailUi.bx + dr.x).coerceIn(0f, sw - size.width)
                TempMailUi.by = (TempMailUi.by + dr.y).coerceIn(0f, sh - size.height) } }
            .pointerInput(Unit){ detectTapGestures { TempMailUi.panel = !TempMailUi.panel } }
            .testTag("tempmail_bubble"),
            Alignment.Center) {
            Text("T", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            // The badge counts mails for the active scope and caps the label, so 12 messages show
            // as "9+".
            val count = TempMailUi.mails.size
            if (count > 0) Box(Modifier.align(Alignment.TopEnd).size(16.dp)
                .clip(CircleShape)
                .background(Color(0xFFD50000)), Alignment.Center) {
                Text(if (count > 9) "9+" else "$count",
                    color = Color.White, fontSize = 9.sp) }
        }
    }
}

@Composable
fun TempMailPanel(
    onNew: () -> Unit, onRefresh: () -> Unit, onPaste: () -> Unit,
    onOtp: (String) -> Unit, onOpen: (TempMail.Mail) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(10.dp).testTag("tempmail_panel"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // "Creating…" appears only while busy with no mailbox yet; while a replacement is being
        // created, the old address stays visible.
        val addr = if (TempMailUi.busy && TempMailUi.box == null) "Creating…"
            else TempMailUi.box?.address ?: "Tap New for an address"
        Text(addr, Modifier.testTag("tempmail_address"),
            color = Frost.popInk, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)

        // Paste and Refresh need a mailbox, but New is always enabled because newBox applies its
        // own offline and busy guards.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = onNew, modifier = Modifier.testTag("tm_new")) { Text("New") }
            TextButton(onClick = onPaste, modifier = Modifier.testTag("tm_paste"),
                enabled = TempMailUi.box != null) { Text("Paste") }
            TextButton(onClick = onRefresh, modifier = Modifier.testTag("tm_refresh"),
                enabled = TempMailUi.box != null) { Text("Refresh") }
            Text("auto ⟳", Modifier.align(Alignment.CenterVertically),
                color = Color(0xFF8D6E63), fontSize = 10.sp)
            TextButton(onClick = { TempMailUi.showHist = !TempMailUi.showHist },
                modifier = Modifier.testTag("tm_history")) {
                Text(if (TempMailUi.showHist) "Inbox" else "History") }
        }

        // The history view replaces the whole inbox area, including any error text.
        if (TempMailUi.showHist) { HistoryList(
        onPaste) } else {
        if (TempMailUi.error.isNotBlank()) {
            Text(TempMailUi.error, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(Color.Transparent).padding(6.dp).testTag("tm_error"),
                color = Color(0xFFC62828), fontSize = 11.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
        }

        // An open message takes precedence over the list. Its codes come from the subject plus the
        // body, falling back to the intro while the body is still blank.
        val open = TempMailUi.reading
        if (open != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { TempMailUi.reading = null }) { Text("✕") }
                Text(open.subject.ifBlank { "(no subject)" }, Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            val codes = TempMail.otps(
                open.subject, open.body.ifBlank { open.intro })
            OtpRow(codes, onOtp)
            SelectionContainer(Modifier.weight(1f).verticalScroll(rememberScrollState())
                .testTag("tm_body")) {
                // The shown text falls back from body to intro to "Loading…", so a message opened
                // before its fetch completes still shows something.
                Text("From ${open.from}\n\n${open.body.ifBlank { open.intro.ifBlank { "Loading…" } }}",
                    color = Frost.popInk, fontSize = 13.sp)
            }
        } else if (TempMailUi.mails.isEmpty()) {
            Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
                Text("Waiting for mail…", color = Color(0xFF8D6E63))
            }
        } else {
            LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by message id. Each row's codes are taken from the subject and
                // intro only.
                items(TempMailUi.mails, key = { it.id }) { m ->
                    Text(m.subject, Modifier.clickable { onOpen(m) }, color = Color.White)
                    OtpRow(TempMail.otps(m.subject, m.intro), onOtp)
                }
            }
        }
        }
    }
}

@Composable
fun OtpRow(
    codes: List<String>,
    onOtp: (String) -> Unit,
) {
    // Emits nothing for an empty list, so no empty padded row is left in the layout.
    if (codes.isEmpty()) return
    Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for (code in codes) {
            // Tapping a chip hands that single code to onOtp; the test tag includes the code so
            // each chip is addressable.
            Text("🔑 $code",
                Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFF2E7D32))
                    .clickable { onOtp(code) }.padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag("tm_otp_$code"),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Recent addresses of this session.
@Composable
private fun ColumnScope.HistoryList(
    onPaste: () -> Unit,
) {
    val clip = LocalClipboardManager.current
    // Remembered so the formatter is not rebuilt on every recomposition; the English locale keeps
    // month abbreviations fixed.
    val fmt = remember { SimpleDateFormat("d MMM, HH:mm", Locale.ENGLISH) }
    Text("Last 10 addresses · tap to copy · hold to open its inbox",
        Modifier.padding(vertical = 2.dp), color = Color(0xFF8D6E63), fontSize = 11.sp)
    if (TempMailUi.history.isEmpty()) {
        Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
            Text("No addresses yet", color = Color(0xFF8D6E63)) }
        // Declared on ColumnScope so the placeholder and the list can use weight to fill the
        // panel's remaining height.
        return
    }
    LazyColumn(Modifier.weight(1f).testTag("tm_history_list")) {
        // Items are keyed by address, so each address must appear at most once in history.
        items(TempMailUi.history, key = { it.address }) { h ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 6.dp)) {
                    Text(h.address, color = Frost.popInk, fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // h.time is read as epoch milliseconds and shown as, for example, "5 Mar,
                    // 14:07" followed by the provider.
                    Text("${fmt.format(Date(h.time))} · ${h.provider}",
                        color = Color(0xFF8D6E63), fontSize = 10.sp)
                }
                // Copies only the address text to the system clipboard.
                TextButton(onClick = { clip.setText(AnnotatedString(h.address)) },
                    modifier = Modifier.testTag("tm_copy_${h.address}")) { Text("Copy") }
            }
        }
    }
}
