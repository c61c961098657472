/*
 * Holds composable content in mutable @JvmField properties, so Java and Kotlin callers reach each
 * lambda as a plain field. The first five take their values from WebMusicProUiLambda1 through
 * WebMusicProUiLambda5, and the last three render fixed text.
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
        WebMusicProUiLambda1

    @JvmField var lambda_2: @Composable RowScope.() -> Unit =
        WebMusicProUiLambda2

    @JvmField var lambda_3: @Composable RowScope.() -> Unit =
        WebMusicProUiLambda3

    /**
     * These take no receiver and fit any composable slot.
     */
    @JvmField var lambda_4: @Composable () -> Unit =
        WebMusicProUiLambda4

    @JvmField var lambda_5: @Composable () -> Unit =
        WebMusicProUiLambda5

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
