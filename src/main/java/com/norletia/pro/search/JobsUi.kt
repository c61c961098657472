/*
 * Renders the job-finder controls in Compose and turns a job result's extra map into display text.
 * JobsBar reads the filter set from the UI state to draw a filter button, a clear action and a
 * one-line summary of active labels, and sends changes back through the view model's
 * openJobFilters and setJobFilters. jobMeta and jobDates are plain helpers that build meta labels
 * and a date line from an AResult. JobFiltersDialog draws only while the state's open flag is set,
 * and it hands a working copy of the filters to the dialog content.
 */
package com.norletia.pro.search

import com.norletia.pro.browser.setJobFilters
import com.norletia.pro.browser.openJobFilters
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.search.engine.AResult
import com.norletia.pro.search.engine.ProviderRegistry
import com.norletia.pro.ui.overlay.Dialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Job finder helpers — full-screen filter page, filter button + active labels
 * + "+n" when many are added, and posting details (dates, age, salary, govt).
 */

internal val Ink = Color(0xFF111111)
internal val Muted = Color(0xFF4A5060)
internal val Accent = Color(0xFF0B6BCB)

// ── Compact controller section for the job finder results ─────────────────────
@Composable
fun JobsBar(state: BrowserUiState, vm: BrowserViewModel) {
    // The filter count drives three things below: the button label, whether the clear action
    // appears, and whether the summary row is drawn at all.
    val n = state.jobFilters.size
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header: filter button (with count) + a clear button + job source count.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .border(1.dp, Color(0x33000000), RoundedCornerShape(20.dp))
                    .clickable { vm.openJobFilters(true) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(text = if (n == 0) "Filters" else "Filters ($n)", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(8.dp))
            // Clearing replaces the whole set with an empty one, which hides both this button and
            // the summary row.
            if (n > 0) TextButton(onClick = { vm.setJobFilters(emptySet()) }, contentPadding = PaddingValues(horizontal = 6.dp)) { Text("✕ Clear all", color = Accent, fontSize = 12.sp) }
            Text(
                text = "Only open postings · ${ProviderRegistry.jobProviders.size} open job sources",
                modifier = Modifier.weight(1f),
                color = Color(0xFF3A4150),
                fontSize = 11.sp,
                maxLines = 1
            )
        }

        // Active-filter summary: the first six labels, then a "+n" counter for the rest.
        if (n > 0) {
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                val shown = state.jobFilters.take(6)
                // With eight filters, six labels are joined with " · " and " +2" is appended; with
                // six or fewer, no counter is added.
                Text(
                    text = shown.joinToString(" · ", transform = SubstringAfterColon) + if (n > 6) " +${n - 6}" else "",
                    color = Ink,
                    fontSize = 11.sp,
                    maxLines = 1,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xE6FFFFFF)).padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
        }
    }
}

// ── One row of posting details: meta line(s) for posting fields ────────────────
fun jobMeta(r: AResult): List<String> {
    val out = mutableListOf<String>()
    // Each optional field is added only when present and not blank, so the list keeps this fixed
    // order and may be empty.
    r.extra["company"]?.takeIf { it.isNotBlank() }?.let { out += it }
    // Locations are cut to their first 80 characters before the pin is added.
    r.extra["location"]?.takeIf { it.isNotBlank() }?.let { out += "📍 ${it.take(80)}" }
    r.extra["jobType"]?.takeIf { it.isNotBlank() }?.let { out += it }
    r.extra["salary"]?.takeIf { it.isNotBlank() }?.let { out += "💰 $it" }
    if (r.extra["govt"] == "1") out += "Govt"
    val amin = r.extra["ageMin"]; val amax = r.extra["ageMax"]
    // The age range is shown only when both bounds are present; a lone minimum or maximum is
    // dropped.
    if (amin != null && amax != null) out += "Age $amin–$amax"
    return out
}

// ── Posted / deadline / interview dates under a card ──────────────────────────
fun jobDates(r: AResult): String {
    // A new formatter is made on each call, so no instance is shared between callers, and it uses
    // the device's default locale.
    val fmt = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
    val parts = mutableListOf<String>()
    // The date is read as epoch milliseconds; zero or a negative value counts as not given.
    if (r.date > 0) parts += "Posted ${fmt.format(Date(r.date))}" else parts += "Posted date not given"
    // The deadline and interview values must parse as positive longs, or they are skipped.
    r.extra["deadline"]?.toLongOrNull()?.takeIf { it > 0 }?.let { parts += "Apply by ${fmt.format(Date(it))}" }
    r.extra["interview"]?.toLongOrNull()?.takeIf { it > 0 }?.let { parts += "Interview ${fmt.format(Date(it))}" }
    // This note depends only on whether the deadline key exists, so a present but non-numeric or
    // zero deadline adds neither line.
    if (r.extra["deadline"] == null) parts += "Deadline not stated"
    return parts.joinToString(" · ")
}

// ── Full-screen filter picker ─────────────────────────────────────────────────
@Composable
fun JobFiltersDialog(state: BrowserUiState, vm: BrowserViewModel) {
    // Returning early leaves this composition, so the remembered selection below is dropped on
    // close and seeded again from the state's filters on the next open.
    if (!state.jobFiltersOpen) return
    val selected = remember { mutableStateOf(state.jobFilters) }
    // Back and outside dismissal both only clear the open flag, and neither commits the working
    // selection.
    BackHandler { vm.openJobFilters(false) }
    Dialog(onDismissRequest = { vm.openJobFilters(false) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Plain full-size solid surface.
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF7F8FB), contentColor = Ink) {
            JobFiltersDialogContent(vm, selected)
        }
    }
}
