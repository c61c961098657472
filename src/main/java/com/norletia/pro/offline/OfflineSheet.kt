/*
 * Shows a dialog while NetWatch's popout flag is set, and offers two small games until the user
 * closes it. The selected game key lives in remembered state: null shows the picker, "memory"
 * shows the card grid, and any other key shows the brick game. The memory game keeps lists of card
 * indices for open and solved cards, and settles each pair inside an effect. The brick game
 * advances its ball once per frame, with every position stored as a fraction of the play area, and
 * its canvas scales those fractions to pixels when drawing.
 */
package com.norletia.pro.offline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay

/**
 * Key and label pairs; the key "memory" selects MemoryGame, and every other key falls through to
 * BrickGame.
 */
private val GAMES = listOf("memory" to "Memory", "brick" to "Brick breaker")
/**
 * Each face is used twice, which gives 16 cards for the four-column grid, so 4 rows.
 */
private val FACES = listOf("🍎", "🚀", "🐱", "🌵", "🎈", "⚽", "🎧", "🍩")

/**
 * The "No internet" sheet with offline mini-games. Starts [NetWatch] on first composition and
 * shows while it reports a lost connection ([NetWatch.popout]).
 */
@Composable
fun OfflineSheet() {
    val ctx = LocalContext.current
    // The effect sits before the early return, so watching starts even while no dialog is shown,
    // and its Unit key means it runs once while this composable stays composed.
    LaunchedEffect(Unit) { NetWatch.start(ctx.applicationContext) }
    if (!NetWatch.popout) return
    // This state is remembered after the early return, so it leaves composition whenever the
    // popout ends, and the next popout starts back at the picker.
    val game = remember { mutableStateOf<String?>(null) }
    Dialog(onDismissRequest = ClosePopout) {
        Column(
            Modifier.fillMaxWidth().background(Color(0xFF1E1B2E), RoundedCornerShape(18.dp)).padding(16.dp).testTag("offline_sheet"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The dialog can still be showing after the connection returns, which is why the title
            // checks online separately from popout.
            Text(if (NetWatch.online) "✅ Internet is back" else "No internet", color = Color.White, fontSize = 18.sp)
            when (game.value) {
                null -> {
                    Text("Play while you wait:", color = Color(0xFFB8C0DA), fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One button per GAMES entry, shown in list order.
                        GAMES.forEach { (k, l) -> Button(onClick = SelectGame(k, game), content = { with(ButtonLabel(l)) { invoke() } }) }
                    }
                }
                "memory" -> MemoryGame()
                else -> BrickGame()
            }
            Row {
                // The Games button appears only while a game is open.
                if (game.value != null) TextButton(onClick = ClearGame(game)) { Text("Games") }
                TextButton(onClick = ClosePopout) { Text("Close") }
            }
        }
    }
}

/** Pairs of faces; two cards flip per move, a pair stays open. */
@Composable
private fun MemoryGame() {
    // Shuffled once per remember; a card is identified by its index in this list, so the two cards
    // with the same face stay distinct.
    val items = remember { (FACES + FACES).shuffled() }
    // Indices of matched cards; the puzzle is solved once this holds all 16.
    val done = remember { mutableStateOf(listOf<Int>()) }
    // Indices of the cards currently face up, at most two matter at a time.
    val shown = remember { mutableStateOf(listOf<Int>()) }
    val moves = remember { mutableStateOf(0) }
    // The effect restarts on every change to shown. A matching pair is added to done at once,
    // while a mismatch stays visible for 700 ms. Clearing shown restarts the effect, and that run
    // returns early because fewer than two cards are open.
    LaunchedEffect(shown.value) {
        val s = shown.value
        if (s.size < 2) return@LaunchedEffect
        if (items[s[0]] == items[s[1]]) done.value = done.value + s else delay(700)
        shown.value = emptyList()
    }
    Text(if (done.value.size == items.size) "Solved in ${moves.value} moves!" else "Moves: ${moves.value}", color = Color.White)
    val content = MemoryGameItemContent(items, done, shown, moves)
    LazyVerticalGrid(GridCells.Fixed(4), Modifier.height(300.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(items.size, key = MemoryGameItemKey({ i, s -> "$i$s" }, items), contentType = MemoryGameItemContentType(items)) { i ->
            with(content) { invoke(i) }
        }
    }
}

/** Brick breaker: drag to move the pad; positions are fractions of the play area. */
@Composable
private fun BrickGame() {
    // Horizontal centre of the pad as a fraction of the width.
    val pad = remember { mutableStateOf(0.5f) }
    val ball = remember { mutableStateOf(Offset(0.5f, 0.7f)) }
    // Velocity in play-area fractions per second: 0.35 to the right and 0.45 upward, since y grows
    // downward.
    val vel = remember { mutableStateOf(Offset(0.35f, -0.45f)) }
    // Brick b sits in column b % 6 and row b / 6, giving ids 0 to 23.
    val bricks = remember { mutableStateOf((0 until 24).toSet()) }
    // Stays null while playing; any text ends the frame loop below.
    val over: MutableState<String?> = remember { mutableStateOf(null) }
    LaunchedEffect(Unit) {
        var last = 0L
        while (over.value == null) {
            withFrameNanos { now ->
                val dt = if (last == 0L) 0f else ((now - last) / 1e9f).coerceAtMost(0.05f)
                last = now
                var (x, y) = ball.value + vel.value * dt
                var v = vel.value
                // A side wall flips the horizontal speed and clamps x back into 0..1.
                if (x < 0f || x > 1f) { v = v.copy(x = -v.x); x = x.coerceIn(0f, 1f) }
                if (y < 0f) { v = v.copy(y = -v.y); y = 0f }
                // The pad bounce needs the ball moving down, so it cannot flip twice in a row. It
                // also needs the ball within 0.1 of the pad centre, which is half the pad's 0.2
                // width. The hit offset times 2 is added to vx: hitting 0.05 right of centre adds
                // 0.1.
                if (y >= 0.92f && v.y > 0f && kotlin.math.abs(x - pad.value) < 0.1f) v = v.copy(y = -v.y, x = v.x + (x - pad.value) * 2f)
                // The loop condition is checked only after this frame ends, so the frame still
                // finishes and writes the ball position.
                if (y > 1f) over.value = "Game over"
                // 6 columns × 4 rows of bricks across the top 24%.
                val hit = bricks.value.firstOrNull { b -> x in (b % 6) / 6f..(b % 6 + 1) / 6f && y in (b / 6) * 0.06f..(b / 6 + 1) * 0.06f }
                // At most one brick is removed per frame, because firstOrNull picks only the first
                // brick that matches.
                if (hit != null) { bricks.value = bricks.value - hit; v = v.copy(y = -v.y); if (bricks.value.isEmpty()) over.value = "You win!" }
                // The new ball and velocity are written only at the end, so every check above
                // works on the local x, y and v.
                ball.value = Offset(x, y); vel.value = v
            }
        }
    }
    Text(over.value ?: "Bricks left: ${bricks.value.size}", color = Color.White)
    Canvas(
        Modifier.fillMaxWidth().height(300.dp).background(Color.Black)
            .pointerInput(Unit) { detectHorizontalDragGestures(onHorizontalDrag = BrickGamePadDrag(this, pad)) }
    ) {
        // Every stored fraction is multiplied by the canvas size, so the game plays the same at
        // any pixel size.
        val w = size.width; val h = size.height
        bricks.value.forEach { b ->
            drawRect(Color(0xFF7C4DFF), Offset((b % 6) * w / 6f + 2f, (b / 6) * h * 0.06f + 2f), Size(w / 6f - 4f, h * 0.06f - 4f))
        }
        // The pad is drawn 0.2 of the width wide around pad.value, at 0.93 of the height, just
        // below the 0.92 line where the bounce test starts.
        drawRect(Color.White, Offset((pad.value - 0.1f) * w, h * 0.93f), Size(0.2f * w, h * 0.02f))
        // The 8 dp radius is only drawn; collisions use the centre point alone.
        drawCircle(Color(0xFFFFD54F), 8.dp.toPx(), Offset(ball.value.x * w, ball.value.y * h))
    }
}
