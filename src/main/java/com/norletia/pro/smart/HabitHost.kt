/*
 * Hosts the habit recorder and player on top of a browser page. After each composition, HabitHost
 * hands the page callbacks to HabitFlow. It then draws, from HabitUi's fields, a draggable tile, a
 * bottom status strip and at most one dialog chosen by HabitUi.panel. HabitFlow reports back
 * through its status, badgeUi, offerUi and aUi hooks, which write the HabitUi fields these
 * composables read. FlowPanel edits a saved flow and BuildPanel edits the recording in progress;
 * both use the shared StepEditor. In both, an index of -2 means no step is open, and any other
 * index outside the list appends a new step.
 */
package com.norletia.pro.smart

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.components.FloatDismiss
import com.norletia.pro.ui.overlay.AlertDialog

/**
 * Host of auto habits over the browser: wires [HabitFlow]'s hooks to the active page, draws the
 * floating "H" tile with its menu, the status line, the learn offer and the open panel
 * ([HabitUi.panel]: "flow", "save", "list", "user").
 */
@Composable
fun HabitHost(
    runJs: (String) -> Unit,
    currentUrl: () -> String?,
    openUrl: (String) -> Unit,
    tmNew: ((String?) -> Unit) -> Unit = TmNewCallback,
    tmAddress: () -> String? = TempMailAddressProvider,
) {
    val ctx = LocalContext.current
    // SideEffect runs after every successful recomposition, so the hooks are reassigned each time
    // and always refer to the lambdas passed in most recently.
    SideEffect {
        HabitFlow.attach(ctx)
        HabitFlow.runJs = runJs; HabitFlow.currentUrl = currentUrl; HabitFlow.openUrl = openUrl
        HabitFlow.tmNew = tmNew; HabitFlow.tmAddress = tmAddress
        HabitFlow.status = { HabitUi.msg = it; HabitUi.stamp = System.currentTimeMillis() }
        // A count of two or more pins the tile; a null or smaller count changes only the badge and
        // leaves hPinned as it was. For example, n = 1 sets only the count, while n = 3 also pins.
        HabitFlow.badgeUi = { n -> HabitUi.count = n; if (n != null && n >= 2) HabitUi.hPinned = true }
        // Only the habit is kept in HabitUi.offer; the second argument is ignored.
        HabitFlow.offerUi = { h, _ -> HabitUi.offer = h }
        HabitFlow.aUi = { r, p -> HabitUi.aRunning = r; HabitUi.aPaused = p }
    }
    // Read only for its effect: if buildRev is Compose state, a change to it recomposes the host.
    HabitUi.buildRev
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val maxW = constraints.maxWidth.toFloat(); val maxH = constraints.maxHeight.toFloat()
        // The tile shows while pinned, while a flow is running or while a recording exists, unless
        // the "habit_h" float was dismissed; pinned but dismissed means hidden.
        val show = (HabitUi.hPinned || HabitUi.aRunning || HabitFlow.building != null) && !FloatDismiss.isHidden("habit_h")
        if (show) HabitTile(ctx, maxW, maxH)
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)) {
            HabitUi.runStep?.let { Text(it, color = Color.White, fontSize = 11.sp,
                modifier = Modifier.background(Color(0xCC111827), RoundedCornerShape(8.dp)).padding(6.dp).testTag("habit_step")) }
            HabitUi.msg?.let {
                Row(Modifier.background(Color(0xCC111827), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = Color.White, fontSize = 12.sp, modifier = Modifier.weight(1f).testTag("habit_msg"))
                    // Resume appears only while aPaused is set through aUi, and it passes the
                    // current HabitFlow.idx to userDone.
                    if (HabitUi.aPaused) TextButton({ HabitFlow.userDone(HabitFlow.idx) }) { Text("Resume", color = Color(0xFF6EE7B7)) }
                    // The label is Stop while a flow runs and ✕ otherwise; HabitStatusBarAction
                    // decides what a tap does.
                    TextButton(HabitStatusBarAction) { Text(if (HabitFlow.running != null) "Stop" else "✕", color = Color.White) }
                }
            }
            HabitUi.learnOffer?.let { h -> LearnOffer(ctx, h) }
        }
    }
    // At most one panel is drawn; any other value, null included, shows none.
    when (HabitUi.panel) {
        "flow" -> FlowPanel()
        "save" -> SavePanel()
        "list" -> BuildPanel()
        "user" -> UserPanel(ctx)
    }
    // Composed every time; the dialog returns early itself when HabitUi.manager is off.
    HabitManagerDialog()
}

@Composable
private fun HabitTile(ctx: Context, maxW: Float, maxH: Float) {
    // The tile position is kept in the "habit_float" preferences. The loader gets the key "h", the
    // two fractions, the measured size and the screen bounds, and writes its result into pos.
    val prefs = remember { ctx.getSharedPreferences("habit_float", Context.MODE_PRIVATE) }
    // Stays 0×0 until onSizeChanged reports the measured tile, so the first position load sees
    // zero width and height. The effect is keyed on size, so it reruns once the size is known.
    val size = remember { mutableStateOf(IntSize(0, 0)) }
    // Null until the loader sets a position; until then the tile is drawn at 0,0.
    val pos = remember { mutableStateOf<Pair<Float, Float>?>(null) }
    val drag = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    // Seeded only once, from whether a recording existed at first composition. After that the menu
    // actions receive rec and keep it in step; it is not re-read from HabitFlow.
    val rec = remember { mutableStateOf(HabitFlow.building != null) }
    val w = size.value.width.toFloat(); val h = size.value.height.toFloat()
    // Reruns when the measured size, the bounds or buildRev change, so a resize or a change to the
    // recording reloads the position.
    LaunchedEffect(size.value, maxW, maxH, HabitUi.buildRev,
        block = HabitFloatingPositionLoader(prefs, "h", 0.9f, 0.55f, w, h, maxW, maxH, size, pos))
    val p = pos.value ?: (0f to 0f)
    Box(Modifier.offset(HabitFloatingOffsetLambda(p)).onSizeChanged(HabitFloatingSizeLambda(size))) {
        // Green while a flow runs, purple otherwise. The drag loop is keyed on size and bounds, so
        // it restarts with fresh limits; it also receives the position p of this composition.
        Box(Modifier.size(48.dp).background(if (HabitUi.aRunning) DeepGreen else Color(0xFF7C3AED), CircleShape)
            .pointerInput(w, h, maxW, maxH, block = HabitFloatingDragLoop(drag, pos, w, h, maxW, maxH, "h", prefs, p))
            .clickable(onClick = HabitMenuToggle(menu, rec)).testTag("habit_h"), Alignment.Center) {
            // Shows ● while rec is set and H otherwise; when HabitUi.count is non-null it sits as
            // a badge in the top end corner.
            Text(if (rec.value) "●" else "H", color = Color.White, fontSize = 20.sp)
            HabitUi.count?.let { Text("$it", color = Color.White, fontSize = 9.sp, modifier = Modifier.align(Alignment.TopEnd)) }
        }
        DropdownMenu(menu.value, { menu.value = false }) {
            // While recording, the menu offers finish, review and cancel; otherwise it offers
            // start, continue and save. The items below show in both states, and Stop appears only
            // while a flow runs.
            if (rec.value) {
                DropdownMenuItem({ Text("Finish recording") }, HabitBuildConfirm(rec, menu), Modifier.testTag("habit_finish"))
                DropdownMenuItem({ Text("Steps so far") }, HabitPanelList(menu))
                DropdownMenuItem({ Text("Cancel recording") }, HabitCancelBuild(rec, menu))
            } else {
                DropdownMenuItem({ Text("Record new flow") }, HabitStartNew(rec, menu), Modifier.testTag("habit_record"))
                DropdownMenuItem({ Text("Continue recording") }, HabitModeC(rec, menu))
                DropdownMenuItem({ Text("Save…") }, HabitPanelSaveOrList(menu))
            }
            DropdownMenuItem({ Text("My flows") }, HabitPanelFlow(menu), Modifier.testTag("habit_flows"))
            DropdownMenuItem({ Text("Run for this page") }, { HabitRunCurrent(); menu.value = false })
            if (HabitFlow.running != null) DropdownMenuItem({ Text("Stop") }, HabitStopFlow(menu))
            DropdownMenuItem({ Text("User name") }, HabitPanelUser(menu))
        }
    }
}

@Composable
private fun LearnOffer(ctx: Context, h: HabitFlow.Habit) {
    // Seeded once from the stored global setting; SuggestToggle gets this state along with the
    // context.
    val suggest = remember { mutableStateOf(HabitFlow.globalOn(ctx)) }
    Column(Modifier.fillMaxWidth().background(Color(0xFFECFDF5), RoundedCornerShape(10.dp)).padding(8.dp).testTag("habit_offer")) {
        Text("You often do this on ${h.host}", color = DeepGreen, fontSize = 13.sp)
        Text(h.steps.joinToString(" → ", transform = HabitLearnStepLabel), fontSize = 11.sp, maxLines = 3)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clears the offer first, then runs the habit's steps as a Saved flow whose title and
            // host are both the host and whose description is empty.
            TextButton({ HabitUi.learnOffer = null; HabitFlow.startFlow(HabitFlow.Saved(h.host, "", h.host, h.steps)) }) { Text("Do it for me") }
            TextButton(HabitClearLearnOffer) { Text("Not now") }
            Text("Suggest", fontSize = 11.sp); Switch(suggest.value, SuggestToggle(ctx, suggest))
        }
    }
}

@Composable
private fun PanelDialog(title: String, onClose: () -> Unit, confirm: @Composable () -> Unit, body: @Composable () -> Unit) {
    AlertDialog(onDismissRequest = onClose, confirmButton = confirm,
        dismissButton = { TextButton(onClose) { Text("Close") } },
        title = { Text(title) }, text = { Box(Modifier.heightIn(max = 460.dp)) { body() } })
}

@Composable
private fun FlowPanel() {
    // A snapshot of the saved flows taken once. It is reassigned after a save and handed to the
    // row content as list, because HabitFlow.saved is not observed here.
    val list = remember { mutableStateOf(HabitFlow.saved) }
    // Null shows the list of flows; a value switches to the editor below.
    val ed = remember { mutableStateOf<HabitFlow.Saved?>(null) }
    val f = ed.value
    if (f == null) {
        PanelDialog("My flows", ClearHabitPanel, { TextButton({ HabitUi.newFlow() }) { Text("New flow") } }) {
            if (list.value.isEmpty()) Text("No saved flows yet — record one from the H button.")
            else LazyColumn(content = HabitPanelsLazyContent(list.value, ed, HabitUi.pageHost, list))
        }
        // The early return means the editor state below is created only while a flow is open.
        return
    }
    // These are keyed on f, so opening another flow resets the title, description and steps to
    // that flow's values.
    val t = remember(f) { mutableStateOf(f.title) }
    val d = remember(f) { mutableStateOf(f.desc) }
    val st = remember(f) { mutableStateOf(f.steps) }
    // -2 means no step editor is open; an index in range edits that step, and any other index adds
    // a new one.
    val stEdit = remember(f) { mutableStateOf(-2) }
    val stTurn = remember(f) { mutableStateOf(HabitSteps.T_COMPUTER) }
    PanelDialog("Edit flow", { ed.value = null }, {
        TextButton({
            // The flow is saved under its old title. A blank title keeps the old one, so "  "
            // becomes f.title, and the host is carried over unchanged.
            HabitFlow.updateSaved(f.title, HabitFlow.Saved(t.value.trim().ifBlank { f.title }, d.value, f.host, st.value))
            list.value = HabitFlow.saved; ed.value = null
        }, Modifier.testTag("flow_save")) { Text("Save", color = DeepGreen) }
    }) { LazyColumn(content = HabitPanelsColumnContent(t, d, st, stEdit, stTurn)) }
    if (stEdit.value != -2) {
        val i = stEdit.value
        // An out-of-range index opens a blank step whose turn follows stTurn: "user" for T_USER
        // and "computer" otherwise. On OK, the step replaces index i or is appended, and the
        // editor closes.
        StepEditor(st.value.getOrNull(i) ?: HabitFlow.Step(if (stTurn.value == HabitSteps.T_USER) "user" else "computer", "", ""),
            { s -> st.value = if (i in st.value.indices) HabitSteps.replace(st.value, i, s) else st.value + s; stEdit.value = -2 },
            { stEdit.value = -2 })
    }
}

@Composable
private fun SavePanel() {
    val t = remember { mutableStateOf("") }
    val d = remember { mutableStateOf("") }
    // Chooses the save button's label and is handed to SaveAndStartAction together with the title
    // and description.
    val loopOn = remember { mutableStateOf(false) }
    PanelDialog("Save flow", ClosePanelAction, { TextButton(SaveAndStartAction(t, d, loopOn), Modifier.testTag("flow_save_build"), content = { SaveButtonText(loopOn)(this) }) }) {
        Column {
            OutlinedTextField(t.value, TitleSetter(t), label = { Text("Title") }, singleLine = true)
            OutlinedTextField(d.value, DetailSetter(d), label = { Text("Description") })
            Row(verticalAlignment = Alignment.CenterVertically) { Text("Run in a loop", Modifier.weight(1f)); Switch(loopOn.value, LoopSetter(loopOn)) }
            // Counts the steps recorded so far, or 0 when no recording exists.
            Text("${HabitFlow.building?.size ?: 0} steps", color = Color.Gray, fontSize = 11.sp)
        }
    }
}

@Composable
private fun BuildPanel() {
    // Read for its effect, so that a buildRev change redraws the step list.
    HabitUi.buildRev
    // toList copies the recording, so the editor below indexes a snapshot that stays fixed for
    // this composition.
    val steps = HabitFlow.building?.toList() ?: emptyList()
    val edit = remember { mutableStateOf(-2) }
    PanelDialog("Steps so far", ClearHabitPanel, { TextButton({ HabitFlow.okBuild() }) { Text("Finish", color = DeepGreen) } }) {
        LazyColumn(content = HabitDrawSheetListContent(steps, edit))
    }
    if (edit.value != -2) {
        val i = edit.value
        // Inside editBuild, an in-range index replaces that step and any other index appends the
        // new step, which starts as a blank computer step.
        StepEditor(steps.getOrNull(i) ?: HabitFlow.Step("computer", "", ""),
            { s -> HabitFlow.editBuild { l -> if (i in l.indices) l[i] = s else l.add(s) }; edit.value = -2 },
            { edit.value = -2 })
    }
}

@Composable
private fun UserPanel(ctx: Context) {
    val nm = remember { mutableStateOf(HabitFlow.userName) }
    // Starts true. Once closing or saving sets it false, the next composition clears HabitUi.panel
    // and draws nothing.
    val nameEdit = remember { mutableStateOf(true) }
    if (!nameEdit.value) { HabitUi.panel = null; return }
    PanelDialog("User name", CloseNameEdit(nameEdit), { NameSaveButton(ctx, nm, nameEdit).Content() }) {
        NameTextField(nm).Content()
    }
}

/** Edits one step: turn, action, target, value and description. */
@Composable
private fun StepEditor(s: HabitFlow.Step, onSet: (HabitFlow.Step) -> Unit, onClose: () -> Unit) {
    // Every field is keyed on s, so a different step resets the form. rm is taken from the step
    // itself rather than from the edit form.
    val e = remember(s) { HabitSteps.toEdit(s) }
    val turn = remember(s) { mutableStateOf(e.turn) }
    val act = remember(s) { mutableStateOf(e.action) }
    val tg = remember(s) { mutableStateOf(e.target) }
    val v = remember(s) { mutableStateOf(e.value) }
    val d = remember(s) { mutableStateOf(e.desc) }
    val rm = remember(s) { mutableStateOf(s.rm) }
    AlertDialog(onDismissRequest = onClose,
        confirmButton = { TextButton(StepEditorConfirmAction(s, onSet, turn, act, tg, v, d, rm), Modifier.testTag("step_ok")) { Text("OK") } },
        dismissButton = { TextButton(onClose) { Text("Cancel") } },
        title = { Text("Step") },
        text = {
            Column {
                Row {
                    // The selected turn is shown green and the other grey; both buttons write the
                    // same turn state.
                    TextButton(SetTurnAction(HabitSteps.T_COMPUTER, turn)) { Text("💻 Computer", color = if (turn.value == HabitSteps.T_COMPUTER) DeepGreen else Color.Gray) }
                    TextButton(SetTurnAction(HabitSteps.T_USER, turn)) { Text("👤 User", color = if (turn.value == HabitSteps.T_USER) DeepGreen else Color.Gray) }
                }
                @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
                FlowRow {
                    // Each action becomes a chip. The label falls back to the raw action name when
                    // ACTION_LABEL lacks it, and the selected chip is filled green.
                    HabitSteps.ACTIONS.forEach { a ->
                        Text(HabitSteps.ACTION_LABEL[a] ?: a, fontSize = 11.sp,
                            color = if (act.value == a) Color.White else Color.DarkGray,
                            modifier = Modifier.padding(2.dp).background(if (act.value == a) DeepGreen else Color(0xFFE5E7EB), RoundedCornerShape(8.dp))
                                .clickable(onClick = SetActAction(a, act)).padding(horizontal = 6.dp, vertical = 3.dp))
                    }
                }
                // The target and value fields show only for actions that need them. Values already
                // typed stay in state and still reach StepEditorConfirmAction.
                if (HabitSteps.needsTarget(act.value)) OutlinedTextField(tg.value, SetTgAction(tg), label = { Text("Target") }, singleLine = true)
                if (HabitSteps.needsValue(act.value)) OutlinedTextField(v.value, SetVAction(v), label = { Text(HabitSteps.valueHint(turn.value, act.value)) })
                OutlinedTextField(d.value, { d.value = it }, label = { Text("Narration") }, singleLine = true)
            }
        })
}

/** Settings › Manage auto habits: learning switch, volume key, learned habits and saved flows. */
@Composable
fun HabitManagerDialog() {
    // Returns before any state is remembered, so each opening reads fresh settings, habits and
    // flows.
    if (!HabitUi.manager) return
    val ctx = LocalContext.current
    val global = remember { mutableStateOf(HabitFlow.globalOn(ctx)) }
    val vk = remember { mutableStateOf(HabitFlow.volKey(ctx)) }
    val habits = remember { mutableStateOf(HabitFlow.habits) }
    val saved = remember { mutableStateOf(HabitFlow.saved) }
    val ed = remember { mutableStateOf<HabitFlow.Saved?>(null) }
    AlertDialog(onDismissRequest = HabitCloseManager,
        confirmButton = { TextButton(HabitCloseManager, Modifier.testTag("habit_manager_close")) { Text("Done") } },
        modifier = Modifier.testTag("habit_manager"),
        title = { Text("Auto habits") },
        text = {
            LazyColumn(Modifier.heightIn(max = 480.dp)) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) { Text("Learn my habits", Modifier.weight(1f)); Switch(global.value, HabitGlobalToggle(ctx, global), Modifier.testTag("habit_global")) }
                    Row(verticalAlignment = Alignment.CenterVertically) { Text("Volume key pauses a flow", Modifier.weight(1f)); Switch(vk.value, VolumeKeyToggle(ctx, vk)) }
                    Text("Learned habits", color = DeepGreen, fontSize = 12.sp)
                    if (habits.value.isEmpty()) Text("None yet", color = Color.Gray, fontSize = 12.sp)
                }
                // Each habit row is keyed through HabitHostSelector, falling back to "" when that
                // yields null.
                items(habits.value.size, key = IndexedKey({ HabitHostSelector(it as HabitFlow.Habit) ?: "" }, habits.value),
                    contentType = IndexedContentType(NullContentType, habits.value)) { i ->
                    val h = habits.value[i]
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(h.host, Modifier.weight(1f), fontSize = 13.sp)
                            // The switch and Forget both receive the habits state along with the
                            // habit.
                            Switch(h.enabled, HabitSetEnabled(h, habits))
                            TextButton(HabitForget(h, habits)) { Text("Forget") }
                        }
                        Text(h.steps.joinToString(" → ", transform = HabitManagerStepLabel), color = Color.Gray, fontSize = 11.sp, maxLines = 2)
                    }
                }
                item { Text("Saved flows", color = DeepGreen, fontSize = 12.sp) }
                // Saved flows reuse the panel row content with an empty page host, added into this
                // LazyColumn's scope.
                HabitPanelsLazyContent(saved.value, ed, "", saved)(this)
            }
        })
}
