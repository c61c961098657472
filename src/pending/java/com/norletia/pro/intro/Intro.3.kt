package com.norletia.pro.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.license.Signature
import kotlin.math.cos
import kotlin.math.sin

// Timed intro overlay: the animated background, the scene captions, the logo reveal
// and the skip controls.
@Composable
fun IntroOverlayLegacy(onDone: () -> Unit) {
  val ctx = LocalContext.current
  val t = remember { Animatable(0f) }

  // The flag lives in a remembered array so it survives recomposition. Taps and the animation's
  // end can both call finish(), and this guard makes onDone run only once.
  val finished = remember { booleanArrayOf(false) }
  fun finish() {
    if (!finished[0]) {
      finished[0] = true
      Intro.doneInProcess = true
      onDone()
    }
  }

  // The sting is not cut off when the overlay leaves. A player that is still playing releases
  // itself on completion, and one that has stopped is released now.
  DisposableEffect(Unit) {
    val mp = Intro.playSting(ctx)
    onDispose {
      mp?.setOnCompletionListener { it.release() }
      if (mp != null && !mp.isPlaying) mp.release()
    }
  }

  LaunchedEffect(Unit) {
    // The animation runs linearly from 0 to 15000 over 15000 ms, so t.value is the elapsed time in
    // milliseconds.
    t.animateTo(15000f, tween(15000, easing = LinearEasing))
    finish()
  }

  val tv = t.value

  // Each spark: base x, base y, speed, tint index.
  val sparks = remember {
    // The values are fixed by the index, so the layout is the same on every run. For example, i =
    // 1 gives x 0.919 and y 0.729. Speed ranges from 0.4 to 1.4, and the tint index from 0 to 2.
    List(70) { i ->
      floatArrayOf(
        ((i * 7919) % 1000) / 1000f,
        ((i * 104729) % 1000) / 1000f,
        0.4f + (i % 5) * 0.25f,
        (i % 3).toFloat(),
      )
    }
  }

  // The whole overlay fades out over the last 380 ms, from 14620 to 15000.
  val bgFade = 1f - Intro.seg(tv, 14620f, 15000f)

  val si = Intro.sceneAt(tv)
  val sc = Intro.SCENES.getOrNull(si)
  // This is the time into the current scene. It assumes scene si starts at si * 1500 + 800 ms, so
  // scene 2 starts at 3800.
  val sl = if (sc != null) tv - (si * 1500f + 800f) else 0f

  // Tapping anywhere skips, with no ripple.
  Box(
    Modifier
      .fillMaxSize()
      .graphicsLayer { alpha = bgFade }
      .background(Color(0xFF07051A))
      .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { finish() }
  ) {
    Canvas(Modifier.fillMaxSize()) {
      val w = size.width
      val h = size.height

      val a = Color(sc?.c0 ?: 0xFF7C3AED)
      val b = Color(sc?.c1 ?: 0xFF22D3EE)
      val drift = if (sc != null) Intro.seg(sl, 0f, 260f) else Intro.seg(tv, 0f, 600f)
      val orbX = w * (0.3f + 0.4f * sin(tv / 700f))
      val orbY = h * (0.35f + 0.1f * cos(tv / 900f))
      drawRect(
        brush = Brush.radialGradient(
          listOf(a.copy(alpha = 0.75f * drift), Color.Transparent),
          center = Offset(orbX, orbY), radius = w * 0.95f
        )
      )
      drawRect(
        brush = Brush.radialGradient(
          listOf(b.copy(alpha = 0.6f * drift), Color.Transparent),
          center = Offset(w - orbX * 0.6f, h * 0.78f), radius = w * 0.8f
        )
      )

      // The band moves from -0.6w to 1.6w. With a half-width of 0.4w, it starts and ends fully off
      // screen.
      val sweepP = if (sc != null) Intro.seg(sl, 0f, 520f) else Intro.seg(tv, Intro.LOGO_AT, Intro.LOGO_AT + 900f)
      val sweepX = w * (-0.6f + 2.2f * sweepP)
      drawRect(
        brush = Brush.linearGradient(
          listOf(Color.Transparent, Color.White.copy(alpha = 0.16f * (1f - sweepP)), Color.Transparent),
          start = Offset(sweepX - w * 0.4f, 0f),
          end = Offset(sweepX + w * 0.4f, h)
        )
      )

      // Warp is 1 at each scene change and decays to 0 over 700 ms. While it lasts, sparks are
      // pushed outward from the centre and drawn larger.
      val warp = if (sc != null) 1f - Intro.seg(sl, 0f, 700f) else 0f
      sparks.forEach { s ->
        val y = ((s[1] - tv / 5000f * s[2]) % 1f + 1f) % 1f
        val cx = s[0] + (s[0] - 0.5f) * warp * 0.25f + sin(tv / 300f + s[1] * 10f) * 0.02f
        val cy = y + (y - 0.5f) * warp * 0.25f
        val tint = when (s[3].toInt()) {
          0 -> 0xFF7DF9FF
          1 -> 0xFFC084FC
          else -> 0xFFFF7AD9
        }
        drawCircle(
          color = Color(tint).copy(alpha = 0.3f + 0.45f * s[2] / 1.4f),
          radius = 1.5f + 2f * s[2] + 3f * warp,
          center = Offset(cx * w, cy * h)
        )
      }
    }

    // The caption fades in over 0–300 ms and out over 650–900 ms, and is dropped entirely after
    // 950 ms.
    if (tv < 950f) {
      val fin = Intro.seg(tv, 0f, 300f) * (1f - Intro.seg(tv, 650f, 900f))
      Text(
        "browse beyond",
        color = Color.White.copy(alpha = fin),
        fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp,
        modifier = Modifier.align(Alignment.Center).graphicsLayer {
          val s = 0.7f + 0.3f * easeOutBack(Intro.seg(tv, 0f, 450f))
          scaleX = s; scaleY = s
        }
      )
    }

    if (sc != null) {
      val enter = Intro.seg(sl, 0f, 280f)
      val exit = Intro.seg(sl, 1340f, 1500f)
      SceneCard(si, sl, tv, enter, exit)

      Column(
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
          .padding(start = 24.dp, end = 24.dp, bottom = 92.dp).graphicsLayer { alpha = 1f - exit },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(
          sc.kicker, color = Color(sc.c1).copy(alpha = Intro.seg(sl, 60f, 260f)),
          fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 5.sp
        )
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top) {
          // Words start 110 ms apart, and each takes 210 ms. The third word (wi = 2) animates from
          // 310 to 520 ms.
          sc.headline.split(' ').forEachIndexed { wi, word ->
            val s = Intro.seg(sl, 90f + wi * 110f, 300f + wi * 110f)
            Text(
              (if (wi > 0) " " else "") + word,
              style = TextStyle(
                fontSize = 34.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp,
                brush = Brush.linearGradient(listOf(Color.White, Color(sc.c1), Color(0xFFFF7AD9)))
              ),
              modifier = Modifier.graphicsLayer {
                alpha = s
                // The beat term is scaled by s, so a word does not pulse while it is hidden.
                val bs = 1.8f - 0.8f * easeOutBack(s) + 0.05f * Intro.beat(tv) * s
                scaleX = bs; scaleY = bs
                translationY = (1f - s) * -30f - 6f * Intro.beat(tv)
                rotationZ = (1f - s) * 8f
                // Later words slide farther on exit, which staggers the words as they leave.
                translationX = -exit * 260f * (1f + wi * 0.35f)
              }
            )
          }
        }
        val se = Intro.seg(sl, 330f, 560f)
        Text(
          sc.sub, color = Color.White.copy(alpha = 0.85f * se),
          fontSize = 15.sp, fontWeight = FontWeight.Medium,
          modifier = Modifier.padding(top = 8.dp).graphicsLayer {
            translationY = (1f - se) * 18f
          }
        )
      }

      Row(
        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 64.dp),
        verticalAlignment = Alignment.Top,
      ) {
        repeat(Intro.SCENES.size) { i ->
          Box(
            Modifier
              .padding(3.dp)
              .size(width = if (i == si) 18.dp else 6.dp, height = 6.dp)
              .clip(RoundedCornerShape(3.dp))
              .background(if (i == si) Color.White else Color.White.copy(alpha = 0.3f))
          )
        }
      }
    }

    Signature(
      modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
        .padding(bottom = 28.dp),
      onDark = true,
    )

    // LogoReveal is composed from 100 ms early, so it receives negative times first.
    if (tv >= Intro.LOGO_AT - 100f) LogoReveal(tv - Intro.LOGO_AT, Modifier.align(Alignment.Center))

    Box(
      Modifier
        .align(Alignment.TopEnd).statusBarsPadding().padding(top = 10.dp, end = 14.dp)
        .clip(RoundedCornerShape(50))
        .background(Color.White.copy(alpha = 0.16f))
        .clickable { finish() }.padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
      Text("Skip \u203A", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    Text(
      "Tap anywhere to skip",
      color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp,
      modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 24.dp)
    )
  }
}
