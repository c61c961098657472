package com.norletia.pro.smart

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.norletia.pro.ui.components.FloatDismiss
import com.norletia.pro.ui.components.SmartBadge

/**
 * `onDragEnd = { ... }` callback for the floating habit tile.
 * Hides the tile if dropped on the dismiss zone, otherwise persists the
 * dropped position as fractions.
 */
internal class HabitFloatingDragEndLambda(
    private val dragState: MutableState<Boolean>,
    private val posState: MutableState<Pair<Float, Float>?>,
    private val w: Float,
    private val h: Float,
    private val maxW: Float,
    private val maxH: Float,
    private val key: String,
    private val prefs: SharedPreferences,
) : () -> Unit {
    override fun invoke() {
        dragState.value = false
        // The zone test uses the tile centre: a tile at (100, 200) with w=60 and h=40 is tested at
        // (130, 220).
        posState.value?.let { p ->
            if (FloatDismiss.inZone(p.first + w / 2, p.second + h / 2, maxW, maxH)) FloatDismiss.hide(
                "habit_" + key
            ) // just dropped on the Dismiss zone -> hide
        }
        // Nothing is saved when there is no position or the tile is hidden, so a drop onto the
        // dismiss zone keeps the previously stored fractions.
        val storedPair = posState.value.let {
            if (it != null && !FloatDismiss.isHidden("habit_" + key)) it else null
        }
        if (storedPair != null) {
            val (fx, fy) = SmartBadge.toFrac(storedPair.first, storedPair.second, w, h, maxW, maxH)
            // apply() writes in the background.
            prefs.edit()
                .putFloat("$key" + "x", fx)
                .putFloat("$key" + "y", fy)
                .apply()
        }
    }
}
