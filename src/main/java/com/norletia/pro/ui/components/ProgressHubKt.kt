/*
 * Shows a compact card for the primary job tracked by ProgressHub and keeps the hub fed while the
 * card is on screen. ProgressStrip starts three coroutines: one mirrors the download list into the
 * hub under the "dl:" prefix, one mirrors the Tor status under "tor:", and one calls sweep every
 * 500 ms. The hub's job map is then read as state, ProgressHub.primary picks one job plus a count
 * of the others, and the card renders that job's heading, percentage, detail and progress bar.
 */
package com.norletia.pro.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.downloads.NorletiaDownloads
import com.norletia.pro.tor.Tor
import com.norletia.pro.ui.theme.Frost
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ProgressStrip(modifier: Modifier = Modifier) {
    // Keyed on Unit, so the collectors start once when the strip enters composition and are
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        // coroutineScope ties the three launches together, so an uncaught exception in one cancels
        // the other two.
        coroutineScope {
            // Mirror the active downloads into the hub, one job each.
            launch { NorletiaDownloads.items.collect { ProgressHub.sync("dl:", ProgressHub.downloadJobs(it)) } }
            launch {
                // Mirror the Tor status into the hub; a failing status flow just ends the mirroring.
                try {
                    // torJob may return null, so listOfNotNull turns each status into either one
                    // job or an empty list for the "tor:" prefix.
                    Tor.status.collect { t ->
                        ProgressHub.sync(
                            "tor:",
                            listOfNotNull(
                                ProgressHub.torJob(
                                    t.running,
                                    t.progress,
                                    t.ready,
                                    t.error,
                                    t.summary
                                )
                            )
                        )
                    }
                } catch (_: Throwable) {
                }
            }
            launch {
                // Runs until the effect is cancelled, calling sweep every half second.
                while (true) {
                    delay(500)
                    ProgressHub.sweep()
                }
            }
        }
    }
    val jobs by ProgressHub.jobs.collectAsState()
    // extra is the number of jobs besides the primary one, shown as the "+N" label.
    val (primary, extra) = ProgressHub.primary(jobs.values)
    // The whole card fades out when there is no primary job, and fades back in when one appears.
    AnimatedVisibility(visible = primary != null, modifier = modifier, enter = fadeIn(), exit = fadeOut()) {
        primary?.let { job ->
            val shape = RoundedCornerShape(14.dp)
            Column(
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp).fillMaxWidth().clip(shape)
                    .background(Frost.panel()).border(1.dp, Frost.border, shape).padding(horizontal = 12.dp, vertical = 7.dp)
                    .testTag("progress_strip")
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An error is appended to the heading and turns it red, for example "Heading —
                    // error".
                    Text(
                        if (job.error != null) "${job.heading} — ${job.error}" else job.heading,
                        color = if (job.error != null) Color(0xFFB71C1C) else Color(0xFF0A1F3D),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).testTag("progress_heading")
                    )
                    // A negative pct means progress is unknown, so no percentage is shown; it is
                    // also hidden when there is an error.
                    if (job.pct >= 0 && job.error == null) Text("${job.pct}%", color = Color(0xFF0A1F3D), fontSize = 11.sp)
                    // With extra = 2 this reads "  +2".
                    if (extra > 0) Text("  +$extra", color = Color(0xFF334155), fontSize = 11.sp, modifier = Modifier.testTag("progress_more"))
                }
                if (job.detail.isNotBlank()) {
                    Text(job.detail, color = Color(0xFF334155), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(4.dp))
                val progressMod = Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp))
                // A job with an error gets no progress bar at all.
                if (job.error == null) {
                    if (job.pct >= 0) {
                        // pct is on a 0 to 100 scale, so 42 becomes a 0.42 fill.
                        LinearProgressIndicator(progress = { job.pct / 100f },
                            color = Color(0xFF1E88E5), trackColor = Color(0x331E88E5), modifier = progressMod)
                    } else {
                        // With no known percentage, the bar is the indeterminate, continuously
                        // animating form.
                        LinearProgressIndicator(color = Color(0xFF1E88E5), trackColor = Color(0x331E88E5), modifier = progressMod)
                    }
                }
            }
        }
    }
}
