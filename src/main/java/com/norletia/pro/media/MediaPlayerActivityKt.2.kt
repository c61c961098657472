package com.norletia.pro.media

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.norletia.pro.ui.overlay.AlertDialog

// Track selection dialog for the player and small state setter helpers
// used by the media player screen.

@Composable
private fun PlayerTracksDialog(
    player: ExoPlayer,
    onDone: (String) -> Unit,
) {
    // Track groups are captured once when the dialog opens.
    val groups = remember { player.currentTracks.groups }
    // Groups are split by type because one override per type is set below. The bold marks come
    // from this captured snapshot, so they show the selection as it was when the dialog opened.
    val videoGroups = groups.filter { it.type == C.TRACK_TYPE_VIDEO }
    val audioGroups = groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    // Dismissing or pressing Close reports an empty string. A track choice reports its label, so
    // the caller can tell "no change" apart from a selection.
    AlertDialog(
        onDismissRequest = { onDone("") },
        title = { Text("Track selection") },
        confirmButton = {
            TextButton(onClick = { onDone("") }) { Text("Close") }
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text("Quality", fontWeight = FontWeight.SemiBold)
                // Only video overrides are cleared, so any forced audio track stays in place when
                // switching back to Auto.
                TextButton(onClick = {
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .build()
                    onDone("Auto")
                }) { Text("Auto") }
                videoGroups.forEach { group ->
                    for (i in 0 until group.length) {
                        // Tracks the renderer reports as unsupported are not offered, because
                        // forcing them could not be played.
                        if (!group.isTrackSupported(i)) continue
                        val fmt = group.getTrackFormat(i)
                        // Video labels are built from height, bitrate and language. The format's
                        // own label is not used here.
                        val label = PlayerMath.trackLabel(fmt.height, fmt.bitrate, fmt.language, false, null)
                        // setOverrideForType replaces any earlier video override, so at most one
                        // video track is forced at a time. The index i is the track's position
                        // inside its group.
                        TextButton(onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                .build()
                            onDone(label)
                        }) {
                            Text(label, fontWeight = if (group.isTrackSelected(i)) FontWeight.Bold else null)
                        }
                    }
                }
                // This message shows only when there are no video groups at all. If groups exist
                // but every track is unsupported, the section is simply empty.
                if (videoGroups.isEmpty()) {
                    Text(
                        text = "This stream has a single quality.",
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text("Audio track", fontWeight = FontWeight.SemiBold)
                audioGroups.forEach { group ->
                    for (i in 0 until group.length) {
                        if (!group.isTrackSupported(i)) continue
                        val fmt = group.getTrackFormat(i)
                        // Audio labels pass 0 for height, since audio formats carry none. They add
                        // the format's own label, which may be null.
                        val label = PlayerMath.trackLabel(0, fmt.bitrate, fmt.language, true, fmt.label)
                        // As with video, this replaces any earlier audio override.
                        TextButton(onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                .build()
                            onDone(label)
                        }) {
                            Text(label, fontWeight = if (group.isTrackSelected(i)) FontWeight.Bold else null)
                        }
                    }
                }
                // The same rule applies here: the message appears only when no audio group exists,
                // not when every audio track was skipped.
                if (audioGroups.isEmpty()) {
                    Text("No separate audio tracks.", fontSize = 12.sp)
                }
            }
        },
    )
}

/**
 * Each helper below assigns one Compose state holder, which makes readers of that holder
 * recompose. The primitive holders store values without boxing.
 */
private fun mediaPlayerScreenLambda15(h: androidx.compose.runtime.MutableLongState, v: Long) { h.longValue = v }
private fun mediaPlayerScreenLambda18(dur: androidx.compose.runtime.MutableLongState, v: Long) { dur.longValue = v }
internal fun mediaPlayerScreenLambda21(aspect: MutableState<PlayerMath.Aspect>, value: PlayerMath.Aspect) { aspect.value = value }
internal fun mediaPlayerScreenLambda30(dur: androidx.compose.runtime.MutableLongState, v: Long) { dur.longValue = v }
internal fun mediaPlayerScreenLambda33(pos: androidx.compose.runtime.MutableLongState, v: Long) { pos.longValue = v }
/**
 * Null is a valid value here and is stored as given.
 */
internal fun mediaPlayerScreenLambda39(isPlaying: MutableState<Int?>, v: Int?) { isPlaying.value = v }
private fun mediaPlayerScreenLambda58(subtitle: MutableState<String>, v: String) { subtitle.value = v }
internal fun mediaPlayerScreenLambda67(buffer: androidx.compose.runtime.MutableIntState, v: Int) { buffer.intValue = v }
internal fun mediaPlayerScreenLambda70(s: androidx.compose.runtime.MutableLongState, v: Long) { s.longValue = v }
private fun mediaPlayerScreenLambda73(status: MutableState<String>, v: String) { status.value = v }
private fun mediaPlayerScreenLambda79(view: MutableState<PlayerView?>, v: PlayerView) { view.value = v }
private fun mediaPlayerScreenLambda82(subtitle: MutableState<String>, v: String) { subtitle.value = v }
internal fun mediaPlayerScreenLambda91(trackLabel: MutableState<String>, v: String) { trackLabel.value = v }
internal fun mediaPlayerScreenLambda94(pinch: MutableState<PinchZoom.State>, value: PinchZoom.State) { pinch.value = value }
internal fun mediaPlayerScreenLambda97(controlsRevealMs: androidx.compose.runtime.MutableLongState, v: Long) { controlsRevealMs.longValue = v }
internal fun mediaPlayerScreenLambda100(holdUntilMs: androidx.compose.runtime.MutableLongState, v: Long) { holdUntilMs.longValue = v }
internal fun mediaPlayerScreenLambda103(motionPx: androidx.compose.runtime.MutableFloatState, v: Float) { motionPx.floatValue = v }
private fun mediaPlayerScreenLambda110(swipeAppliedPos: androidx.compose.runtime.MutableFloatState, v: Float) { swipeAppliedPos.floatValue = v }
private fun mediaPlayerScreenLambda122(hdrInfo: MutableState<String>, v: String) { hdrInfo.value = v }
internal fun mediaPlayerScreenLambda144(volShowUntilMs: androidx.compose.runtime.MutableLongState, v: Long) { volShowUntilMs.longValue = v }
internal fun mediaPlayerScreenLambda150(dragMode: MutableState<DragMode>, value: DragMode) { dragMode.value = value }
internal fun mediaPlayerScreenLambda153(dragStartPos: androidx.compose.runtime.MutableFloatState, v: Float) { dragStartPos.floatValue = v }
internal fun mediaPlayerScreenLambda156(dragStartVol: androidx.compose.runtime.MutableFloatState, v: Float) { dragStartVol.floatValue = v }
internal fun mediaPlayerScreenLambda159(dragStartVolShowUntilMs: androidx.compose.runtime.MutableLongState, v: Long) { dragStartVolShowUntilMs.longValue = v }
internal fun mediaPlayerScreenLambda163(dragHoldGen: androidx.compose.runtime.MutableIntState, v: Int) { dragHoldGen.intValue = v }
internal fun mediaPlayerScreenLambda166(dragBaseRate: androidx.compose.runtime.MutableFloatState, v: Float) { dragBaseRate.floatValue = v }
internal fun mediaPlayerScreenLambda169(dragStartSeek: androidx.compose.runtime.MutableLongState, v: Long) { dragStartSeek.longValue = v }
