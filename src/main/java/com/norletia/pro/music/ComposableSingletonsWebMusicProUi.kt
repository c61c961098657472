/*
 * Holds composable content in mutable @JvmField properties, so Java and Kotlin callers reach each
 * lambda as a plain field. The first five take their values from MusicProOpenButtonLabel through
 * WebFxKaraokeChipLabel, and the last three render fixed text.
 */
package com.norletia.pro.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the web music UI; the last three are small option labels.
object ComposableSingletonsWebMusicProUiKt {
    /**
     * The first three carry a RowScope receiver, so they can only be invoked inside a row layout.
     */
    @JvmField var lambda_1: @Composable RowScope.() -> Unit =
        MusicProOpenButtonLabel

    @JvmField var lambda_2: @Composable RowScope.() -> Unit =
        MusicProRetryButtonLabel

    @JvmField var lambda_3: @Composable RowScope.() -> Unit =
        MusicProStopButtonLabel

    /**
     * These take no receiver and fit any composable slot.
     */
    @JvmField var lambda_4: @Composable () -> Unit =
        WebFx8dChipLabel

    @JvmField var lambda_5: @Composable () -> Unit =
        WebFxKaraokeChipLabel

    /**
     * Every label here uses the same 11 sp size.
     */
    @JvmField var lambda_6: @Composable () -> Unit =
        {
            Text(text = "Night", fontSize = 11.sp)
        }

    @JvmField var lambda_7: @Composable () -> Unit =
        {
            Text(text = "Auto-EQ", fontSize = 11.sp)
        }

    @JvmField var lambda_8: @Composable () -> Unit =
        {
            Text(text = "Crossfade", fontSize = 11.sp)
        }
}
