package com.norletia.pro.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.overlay.ModalBottomSheet
import com.norletia.pro.ui.theme.NorletiaLogo
import kotlin.math.roundToInt

private val InkDark = Color(0xFF0A1F3D)

/** Premium bottom sheet — every feature unlocked (no paywall, no subscription). */
@Composable
private fun ProSheet(state: MusicEngine.State, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val pro = state.pro
    var showEq by remember { mutableStateOf(false) }
    var warn by remember { mutableStateOf<Int?>(null) } // high-boost confirm target

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState()),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NorletiaLogo("NorleTia", Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)))
                Spacer(Modifier.width(8.dp))
                Text(
                    "NorleTia Music Pro", Modifier.weight(1f),
                    color = InkDark, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                )
                Text("All unlocked", color = Color(0xFF2E7D32), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }

            ProHeader("Premium Theme Pack")
            Row(Modifier.horizontalScrollCompat(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A negative theme index means the default look. Theme indices 0 and up select
                // entries of MusicPro.THEMES.
                FilterChip(selected = pro.theme < 0, onClick = { MusicPro.setTheme(ctx, -1) }, label = { lab("Soundcore") })
                MusicPro.THEMES.forEachIndexed { i, t ->
                    FilterChip(
                        selected = pro.theme == i,
                        onClick = { MusicPro.setTheme(ctx, i) },
                        label = { lab(t.name) },
                        leadingIcon = { Box(Modifier.size(12.dp).clip(CircleShape).background(t.accent)) },
                    )
                }
            }

            ProHeader("Custom Player Layouts")
            Row(Modifier.horizontalScrollCompat(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MusicPro.Layout.values().forEach { p ->
                    FilterChip(selected = pro.layout == p, onClick = { MusicPro.setLayout(ctx, p) }, label = { lab(lname(p)) })
                }
            }

            ProHeader("Premium Widgets")
            Text("Home-screen widget with album art, title and play/pause, next, previous.",
                color = Color(0xFF4F5D6E), fontSize = 13.sp)
            TextButton(onClick = { MusicWidgetProvider.requestPin(ctx) }) { lab("Add widget to home screen") }

            ProHeader("Ad-Free Playback")
            Text("✓ Active — the music player never shows ads.", color = Color(0xFF2E7D32), fontSize = 13.sp)

            ProHeader("Immersive 3D Surround")
            // Note when the device can't run surround, and when reverb is missing but the virtualizer works.
            val surroundMsg = MusicEngine.unsupportedMessage("surround").ifEmpty { null }
            if (surroundMsg != null) {
                Text(surroundMsg, color = Color(0xFFC62828), fontSize = 12.sp)
            }
            val srCap = state.caps
            // The reverb note waits for the probe. It shows only when the virtualizer works
            // without reverb, so surround still partly applies.
            if (srCap.probed && !srCap.reverb && srCap.virtualizer) {
                Text(MusicEngine.unsupportedMessage("reverb"), color = Color(0xFF8D6E00), fontSize = 12.sp)
            }
            Row(Modifier.horizontalScrollCompat(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MusicPro.SURROUND.forEachIndexed { i, s ->
                    FilterChip(selected = pro.surround == i, onClick = { MusicPro.setSurround(ctx, i) }, label = { lab(s.name) })
                }
            }

            ProHeader("Exclusive Equalizer Presets · 10-Band Advanced Equalizer")
            // The count and the names both come from PRESETS, so the text follows any change to
            // that list.
            Text("${MusicPro.PRESETS.size} presets: " +
                MusicPro.PRESETS.joinToString(", ") { it.name }, color = Color(0xFF4F5D6E), fontSize = 12.sp)
            TextButton(onClick = { showEq = true }) { lab("Open 10-band equalizer") }

            ProHeader("Max Volume Booster")
            val boostMsg = MusicEngine.unsupportedMessage("boost").ifEmpty { null }
            if (boostMsg != null) {
                Text(boostMsg, color = Color(0xFFC62828), fontSize = 12.sp)
            }
            val boostCaps = state.caps
            val boostDj = state.dj
            // clarityPlan() takes no arguments, so these keys are what make it recompute. It is
            // rebuilt only when pro, caps or dj change.
            val clarPlan = remember(pro, boostCaps, boostDj) { MusicEngine.clarityPlan() }
            val limiterOk = MusicEngine.limiterLikely()
            // The booster ceiling depends on limiter support. The slider range and the subtitle
            // text both use it.
            val clarityCap = ClarityMax.maxPct(limiterOk)

            // Clarity Max: limiter/headroom toggle for the booster.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Clarity Max", color = InkDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (limiterOk) "Limiter + headroom · volume up to 300 %, no clipping"
                        else "Needs Android 9+ (limiter) — booster capped at $clarityCap %",
                        color = Color(0xFF4F5D6E), fontSize = 12.sp,
                    )
                }
                // The switch cannot be changed when the limiter is unlikely to be available. It
                // still shows the stored value.
                Switch(checked = pro.clarityMax, enabled = limiterOk, onCheckedChange = { MusicPro.setClarityMax(ctx, it) })
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Any stored value of 100 or less reads as no boost. Only values above 100 show a
                // dB gain.
                val lineText = if (pro.boostPct <= 100) "Volume 100 % (no boost)"
                else "Volume ${pro.boostPct} % (+${"%.1f".format(ClarityMax.pctToDb(pro.boostPct))} dB)"
                Text(
                    lineText,
                    Modifier.weight(1f).testTag("music_boost_label"), color = InkDark, fontSize = 13.sp,
                )
                // Both whens over Clip are exhaustive. A new Clip value needs a colour pair here
                // and a label below.
                val (cl, tone) = when (clarPlan.clip) {
                    ClarityMax.Clip.RISK -> Color(0xFFFFEBEE) to Color(0xFFC62828)
                    ClarityMax.Clip.LIMITING -> Color(0xFFFFF8E1) to Color(0xFF8D6E00)
                    ClarityMax.Clip.CLEAN -> Color(0xFFE8F5E9) to Color(0xFF2E7D32)
                    ClarityMax.Clip.OFF -> Color(0xFFEFF2F7) to Color(0xFF4F5D6E)
                }
                Text(
                    when (clarPlan.clip) {
                        ClarityMax.Clip.RISK -> "● CLIP RISK"
                        ClarityMax.Clip.LIMITING -> "● LIMITER −${"%.0f".format(clarPlan.reductionDb)} dB"
                        ClarityMax.Clip.CLEAN -> "● CLEAN"
                        ClarityMax.Clip.OFF -> "● OFF"
                    },
                    Modifier.clip(RoundedCornerShape(8.dp)).background(cl).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = tone, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
            // The slider never shows or sends a value outside 100..clarityCap, even if the stored
            // boostPct lies outside it. A move from 100 % or below to anything higher is not
            // applied. It is held in warn until the dialog confirms it. Moves that start above 100
            // % apply at once.
            Slider(
                // Enforce the 100 % floor: never display/offer below 100.
                value = pro.boostPct.coerceIn(100, clarityCap).toFloat(),
                onValueChange = { v ->
                    val pct = v.roundToInt().coerceIn(100, clarityCap)
                    // Going above 100 % from no boost asks for confirmation first.
                    if (pct > 100 && pro.boostPct <= 100) warn = pct else MusicPro.setBoost(ctx, pct)
                },
                enabled = MusicEngine.unsupportedMessage("boost").isEmpty() || !state.caps.probed,
                modifier = Modifier.testTag("music_boost_slider"),
                valueRange = 100f..clarityCap.toFloat(),
                steps = ((clarityCap - 100) / 10 - 1).coerceAtLeast(0),
            )
            Text(ClarityMax.label(clarPlan), color = Color(0xFF4F5D6E), fontSize = 12.sp)

            ProHeader("All Future Pro Features")
            MusicPro.FEATURES.forEach { f ->
                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                    Text("✓ ", color = Color(0xFF2E7D32), fontSize = 13.sp)
                    Text("${f.title} — ${f.detail}", color = InkDark, fontSize = 13.sp)
                }
            }
            Text("Included free — no paywall, no subscription.",
                Modifier.padding(top = 4.dp, bottom = 16.dp), color = Color(0xFF4F5D6E), fontSize = 12.sp)
        }
    }

    // The confirmation is drawn outside the sheet so it sits above it. Cancel and outside taps
    // clear warn and leave the boost unchanged. Only the confirm button applies the held target.
    warn?.let { target ->
        AlertDialog(
            onDismissRequest = { warn = null },
            confirmButton = {
                TextButton(onClick = {
                    MusicPro.setBoost(ctx, target)
                    warn = null
                }) { lab("Boost to $target %") }
            },
            dismissButton = { TextButton(onClick = { warn = null }) { lab("Cancel") } },
            title = { lab("High volume") },
            text = { lab("Loud playback can damage hearing and speakers.") },
        )
    }
    // The equalizer opens as its own sheet while this one stays. Its dismiss only clears showEq.
    if (showEq) EqSheet(state, { showEq = false })
}
