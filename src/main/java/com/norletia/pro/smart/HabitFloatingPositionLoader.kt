/*
 * Restores a floating tile's position by reading saved x and y fractions from prefs under key+"x"
 * and key+"y", falling back to defFx and defFy. It turns them into pixels with SmartBadge.fromFrac
 * and stores the result in posState, gated on sizeState.
 */
package com.norletia.pro.smart

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

import com.norletia.pro.ui.components.SmartBadge

import kotlinx.coroutines.CoroutineScope

/**
 * Restore a tile's saved position (fractions -> px) once its size is known.
 */
internal class HabitFloatingPositionLoader(
    private val prefs: SharedPreferences,
    private val key: String,
    private val defFx: Float,
    private val defFy: Float,
    private val w: Float,
    private val h: Float,
    private val maxW: Float,
    private val maxH: Float,
    private val sizeState: MutableState<IntSize>,
    private val posState: MutableState<Pair<Float, Float>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // While sizeState is still IntSize(0, 0), posState is left as it was.
        if (sizeState.value != IntSize(0, 0)) {
            posState.value = SmartBadge.fromFrac(
                prefs.getFloat("$key" + "x", defFx),
                prefs.getFloat("$key" + "y", defFy),
                w, h, maxW, maxH
            ) // Pair(x,y)
        }
    }
}
