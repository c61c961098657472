package com.norletia.pro.search

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.InterestModel

// ---------- ACCENT + DARK / PROFESSIONAL PALETTE ----------
private val CardMuted = Color(0xFF4A5060)

// ---------- CARD ACTIONS ----------
// Like / Save / Skip row for a short; like and save are only recorded once.
@Composable
private fun RowScope.ShortActions(
    r: AResult, state: com.norletia.pro.browser.BrowserUiState, model: BrowserViewModel) {
    // Like and save state are keyed by url, so results sharing a url show the same state.
    val liked = r.url in state.likedShorts
    val saved = r.url in state.savedShorts
    // Once liked, tapping does nothing; this row offers no way to unlike.
    TextButton(onClick = {
        if (!liked) model.recordShortSignal(r, InterestModel.Signal.LIKE)
    }, contentPadding = PaddingValues(horizontal = 6.dp)) {
        Text(if (liked) "♥ Liked" else "♡ Like",
            color = if (liked) Color(0xFFC2185B) else CardMuted, fontSize = 12.sp)
    }
    // Likewise, a saved short cannot be unsaved from here.
    TextButton(onClick = {
        if (!saved) model.recordShortSignal(r, InterestModel.Signal.SAVE)
    }, contentPadding = PaddingValues(horizontal = 6.dp)) {
        Text(if (saved) "Saved" else "Save", color = CardMuted, fontSize = 12.sp)
    }
    // Skip has no guard, so every tap records another SKIP signal for the same result.
    TextButton(onClick = {
        model.recordShortSignal(r, InterestModel.Signal.SKIP)
    }, contentPadding = PaddingValues(horizontal = 6.dp)) {
        Text("Skip", color = CardMuted, fontSize = 12.sp)
    }
}
