package com.norletia.pro.media

import androidx.annotation.OptIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.norletia.pro.ui.overlay.AlertDialog

/**
 * Dialog listing the supported video track variants of the current stream and its alternative
 * sources; [onDone] is called when the dialog should close.
 */
@OptIn(UnstableApi::class)
@Composable
private fun PlayerQualityDialog(
    player: ExoPlayer,
    sources: List<PlayerQuality.Source>,
    playingUrl: String,
    onPickSource: (PlayerQuality.Source) -> Unit,
    onDone: (String) -> Unit,
) {
    // Keyed on nothing, so the video groups are read once when the dialog opens; track changes
    // while it stays open are not shown.
    val groups = remember { player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO } }
    // One entry per distinct height and bitrate pair across all groups, with the first seen kept.
    // Sorted by height, then bitrate, both descending: 1080p/5M, 720p/3M, 720p/2M.
    val variants = remember(groups) {
        groups
            .flatMap { g ->
                (0 until g.length).filter { g.isTrackSupported(it) }.map { Triple(g, it, g.getTrackFormat(it)) }
            }
            .distinctBy { it.third.height to it.third.bitrate }
            .sortedWith(compareByDescending<Triple<Tracks.Group, Int, androidx.media3.common.Format>> { it.third.height }
                .thenByDescending { it.third.bitrate })
    }
    val srcs = remember(sources) { PlayerQuality.sorted(sources) }
    val forceBitrate = player.trackSelectionParameters.forceHighestSupportedBitrate
    // Any video override counts, so neither Auto nor Best is marked while a track is locked.
    val videoOverridden = player.trackSelectionParameters.overrides.keys.any { it.type == C.TRACK_TYPE_VIDEO }

    AlertDialog(
        onDismissRequest = { onDone("") },
        confirmButton = { TextButton(onClick = { onDone("") }) { Text("Close") } },
        title = { Text("Stream quality") },
        text = {
            Column(
                modifier = androidx.compose.ui.Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            ) {
                // The stream choices appear only when there is more than one distinct variant to
                // choose between.
                if (variants.size > 1) {
                    Text("Stream", fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = {
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .setForceHighestSupportedBitrate(false)
                            .build()
                        onDone("")
                    }) { Text(if (!forceBitrate && !videoOverridden) "● Auto (adaptive)" else "○ Auto (adaptive)") }
                    // Video overrides are cleared so the forced highest bitrate applies across the
                    // whole adaptive set.
                    TextButton(onClick = {
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .setForceHighestSupportedBitrate(true)
                            .build()
                        onDone("$PICKED_PREFIX Best (highest bitrate)")
                    }) { Text(if (forceBitrate && !videoOverridden) "● Best (highest bitrate)" else "○ Best (highest bitrate)") }
                    variants.forEach { (g, ti, fmt) ->
                        val label = PlayerMath.trackLabel(fmt.height, fmt.bitrate, fmt.language, false, null)
                        // Forcing highest bitrate is turned off so the single-track override alone
                        // decides. setOverrideForType replaces any earlier video override.
                        TextButton(onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .setForceHighestSupportedBitrate(false)
                                .setOverrideForType(
                                    TrackSelectionOverride(g.mediaTrackGroup, ti),
                                )
                                .build()
                            onDone("$PICKED_PREFIX $label")
                        }) {
                            // isTrackSelected alone would also be true for the track adaptive
                            // selection is playing now. Requiring an override means only a locked
                            // track gets the filled marker.
                            val selected = videoOverridden && g.isTrackSelected(ti)
                            Text(if (selected) "● $label (locked)" else "○ $label")
                        }
                    }
                }
                // Alternative sources, shown unless the only one is the stream already playing.
                if (srcs.size > 1 || (srcs.size == 1 && srcs[0].url != playingUrl)) {
                    if (variants.size > 1) Spacer(Modifier.height(8.dp))
                    Text("Sources", fontWeight = FontWeight.SemiBold)
                    srcs.forEach { source ->
                        TextButton(onClick = {
                            onPickSource(source)
                            onDone("")
                        }) {
                            // remoteReHeight is called only when streamHeight gives null. Each
                            // result is remembered per source URL.
                            val height = remember(source.url) { source.streamHeight() } ?: remember(source.url) { source.remoteReHeight() }
                            val label = height?.let { "${it}p — ${source.name}" } ?: source.name
                            val current = source.url == playingUrl
                            Text(if (current) "● $label" else "○ $label")
                        }
                    }
                }
                // A height of 0 or no variant at all leaves the resolution out of the message.
                if (variants.size <= 1 && srcs.size <= 1) {
                    val h = variants.firstOrNull()?.third?.height
                    Text(if (h != null && h > 0) "This video has a single quality (${h}p)." else "This video has a single quality.", fontSize = 13.sp)
                }
            }
        },
    )
}
