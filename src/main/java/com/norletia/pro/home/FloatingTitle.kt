/*
 * Renders the home screen's idle title and moves it slightly on screen. An accelerometer listener
 * writes smoothed tilt offsets into two float states. An infinite transition supplies a slow
 * back-and-forth drift. A graphics layer adds the two together and converts the sum from dp to
 * pixels. Sensor registration follows the host lifecycle and is undone when the composable leaves.
 */
package com.norletia.pro.home

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.norletia.pro.ui.theme.AdaptiveLogo
import com.norletia.pro.ui.theme.ChromeWordmark

/**
 * Idle wordmark floats on two layers: an accelerometer tilt parallax
 * (smoothed via [FloatMath.lowPass], scaled via [FloatMath.tiltDp]; does nothing
 * when the sensor is absent), plus a looping idle float added on top.
 * When the context is a [LifecycleOwner], the listener is registered only while resumed.
 */
@Composable
fun FloatingTitle(
    text: String,
    liveColor: Color?,
    fallback: Color,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Tilt offsets in dp, written only by the sensor listener and read inside the graphics layer
    // block.
    val tx = remember { mutableFloatStateOf(0f) }
    val ty = remember { mutableFloatStateOf(0f) }
    val underTest = AdaptiveLogo.underTest
    if (!underTest) {
        // Keyed on Unit, so the effect runs once per entry into composition; the listener, gx/gy
        // and the registered flag live until dispose.
        DisposableEffect(Unit) {
            val mgr = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val acc = mgr?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            var gx = 0f; var gy = 0f
            // Tracks whether the listener is currently registered, so reg can ignore repeated
            // requests for the same state.
            var registered = false
            val listener = object : SensorEventListener {
                override fun onSensorChanged(e: SensorEvent) {
                    // Smoothed accelerometer tilt: x is negated, y is measured
                    // against a resting reading of 6.867 m/s².
                    gx = FloatMath.lowPass(gx, -e.values[0])
                    gy = FloatMath.lowPass(gy, e.values[1] - 6.867f)
                    tx.floatValue = FloatMath.tiltDp(gx)
                    ty.floatValue = FloatMath.tiltDp(gy, 4f)
                }
                override fun onAccuracyChanged(s: Sensor?, a: Int) {}
            }
            fun reg(on: Boolean) {
                // Returns early without an accelerometer, or when the request matches the current
                // state; a second ON_RESUME therefore never registers the listener twice.
                if (acc == null || on == registered) return
                // Exceptions from registering or unregistering are dropped, and the flag still
                // follows the request.
                runCatching {
                    if (on) mgr?.registerListener(listener, acc, SensorManager.SENSOR_DELAY_UI)
                    else mgr?.unregisterListener(listener)
                }
                registered = on
            }
            val owner = ctx as? LifecycleOwner
            val obs = LifecycleEventObserver { _, e ->
                when (e) {
                    Lifecycle.Event.ON_RESUME -> reg(true)
                    Lifecycle.Event.ON_PAUSE -> reg(false)
                    else -> Unit
                }
            }
            // Without a lifecycle owner, the listener stays on until dispose. addObserver replays
            // events up to the current state, so a resumed owner also sends ON_RESUME after the
            // direct reg(true); the guard in reg absorbs this.
            if (owner == null) reg(true) else {
                if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) reg(true)
                owner.lifecycle.addObserver(obs)
            }
            // Removes the observer before unregistering, so no late lifecycle event can register
            // the listener again.
            onDispose { owner?.lifecycle?.removeObserver(obs); reg(false) }
        }
    }
    // Under test there is no transition, fx and fy are null, and only the tilt offsets remain,
    // which stay 0 because no listener exists.
    val t = if (underTest) null
             else rememberInfiniteTransition(label = "titleFloat")
    // Each sweep takes 5200 ms one way, so a full cycle lasts 10.4 s; fy's cycle lasts 7.4 s, so
    // the two axes drift out of phase.
    val fx = t?.animateFloat(
        -3f, 3f,
        infiniteRepeatable(tween(5200, easing = LinearEasing), RepeatMode.Reverse),
        label = "fx",
    )
    val fy = t?.animateFloat(
        -2.5f, 2.5f,
        infiniteRepeatable(tween(3700, easing = LinearEasing), RepeatMode.Reverse),
        label = "fy",
    )
    val col = liveColor ?: fallback
    // The block reads state when the layer is drawn, so tilt and float changes update the layer
    // without recomposing. For example, fx at 2, tx at 1.5 and density 3 give translationX = 10.5
    // px.
    val layer: GraphicsLayerScope.() -> Unit = remember(fx, fy) {
        {
            val d = density
            translationX = ((fx?.value ?: 0f) + tx.floatValue) * d
            translationY = ((fy?.value ?: 0f) + ty.floatValue) * d
        }
    }
    val base = modifier
        .fillMaxWidth()
        .testTag("home_idle_wordmark")
        .graphicsLayer(layer)
    // Matches "nxt pro" in any case, and also spaced forms such as "N x T P r O" once spaces are
    // removed.
    if (text.equals("NxT PrO", ignoreCase = true)
        || text.replace(" ", "").equals("NxTPrO", ignoreCase = true)
    ) {
        Box(base, contentAlignment = Alignment.Center) {
            ChromeWordmark(30)
        }
    } else {
        // Any other text is drawn on a single line in col, the live color when present, otherwise
        // the fallback.
        Text(
            text = text,
            modifier = base,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = TextStyle(
                color = col,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            ),
        )
    }
}
