package com.norletia.pro.smart

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.theme.Frost

/** Minimal Compose rendering of the Smart-Popouts layer — one mini-pop
 *  per picked vertical, soft depth animation (scale-in + fade), tap to
 *  open the per-vertical query URL. A close button dismisses the layer.
 *  A Smart OFF toggle flips the global preference. Elements carry
 *  testTags.
 *
 *  Lives next to [SmartPopouts]; the pops cycle through a small set of
 *  rounded and cut corner shapes. */
@Composable
fun SmartPopoutsLayer(
    incognito: Boolean,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val shown by SmartPopouts.shown.collectAsState()
    AnimatedVisibility(shown != null, modifier = modifier,
        enter = fadeIn() + scaleIn(initialScale = 0.85f), exit = fadeOut()) {
        // AnimatedVisibility keeps composing this content during the fade-out, when shown may
        // already be null, so the early return avoids dereferencing a missing layer.
        val s = shown ?: return@AnimatedVisibility
        Column(
            Modifier.padding(10.dp).testTag("smart_popouts"),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {

            // Top bar — current topic chip + Smart off + close
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("✦ Smart picks · " + s.topic,
                    Modifier.clip(RoundedCornerShape(50)).background(Frost.panel())
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color(0xFF0A1F3D), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                // Turns the global preference off through SmartPopouts, unlike the close button,
                // which only dismisses this layer.
                Text("Smart off", Modifier.clip(RoundedCornerShape(50)).background(Frost.panel())
                    .clickable { SmartPopouts.setOn(ctx, false) }
                    .padding(horizontal = 8.dp, vertical = 4.dp).testTag("smart_pop_off"),
                    color = Color(0xFF334155), fontSize = 10.sp)
                Spacer(Modifier.width(6.dp))
                Text("✕", Modifier.clip(RoundedCornerShape(50)).background(Frost.panel())
                    .clickable { SmartPopouts.dismiss() }
                    .padding(horizontal = 9.dp, vertical = 3.dp).testTag("smart_pop_close"),
                    color = Color(0xFF334155), fontSize = 12.sp)
            }

            // Headers — shapes cycle through SHAPES
            for ((i, pick) in s.picks.withIndex()) {
                // Shapes repeat by index modulo SHAPES.size, so with three shapes the fourth pick
                // reuses the first shape.
                val shape = SHAPES[i % SHAPES.size]
                Column(
                    Modifier.widthIn(max = 260.dp).clip(shape).background(Frost.panel())
                        .border(1.dp, Frost.border, shape).clickable {
                            // Records the open with the incognito flag before the URL is handed to
                            // onOpen.
                            SmartPopouts.opened(ctx, pick, incognito)
                            // Every pick uses the layer's single query, so only the site changes
                            // between pops.
                            onOpen(SmartPopouts.urlFor(pick.site, s.query))
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .testTag("smart_pop_$i")) {
                    // Badges are appended in a fixed order: the shield for privacy sites, then the
                    // brain for remembered picks.
                    Text(pick.site.emoji + " " + pick.site.name
                        + (if (pick.site.privacy) "  🛡" else "")
                        + (if (pick.remembered) "  🧠" else ""),
                        color = Color(0xFF0A1F3D), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    pick.matched.forEach { m ->
                        Text("★ " + m, Modifier.padding(top = 2.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0x3322D3EE))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                            color = Color(0xFF0369A1), fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold)
                    }
                    // Caps the secondary lines so each pop stays short: one extra when any match
                    // is listed, two when none is. Example: two matches and four others gives two
                    // ★ lines plus one · line.
                    val others = pick.others.take(if (pick.matched.isNotEmpty()) 1 else 2)
                    others.forEach { o ->
                        Text("· " + o, color = Color(0xFF475569), fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * Order sets which shape each pick index gets; adding or removing entries changes the cycle.
 */
private val SHAPES = listOf(
    RoundedCornerShape(22.dp),
    RoundedCornerShape(26.dp, 8.dp, 26.dp, 8.dp),
    CutCornerShape(topEnd = 14.dp, bottomStart = 14.dp),
)
