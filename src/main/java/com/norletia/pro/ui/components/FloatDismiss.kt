package com.norletia.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Descarte arrastável de overlays flutuantes: estado de ocultação por
//     chave, alvo "✕" e zona de descarte. ─────────────────────────────────
object FloatDismiss {
    /**
     * Snapshot state map, so composables that read isHidden recompose when a key is hidden or
     * shown; only hidden keys are stored.
     */
    private val hidden = mutableStateMapOf<String, Boolean>()
    /**
     * A key never hidden, or shown again, reads as not hidden.
     */
    fun isHidden(key: String): Boolean = hidden[key] == true
    fun hide(key: String) { hidden[key] = true }
    /**
     * Removing instead of storing false keeps shown keys out of the map.
     */
    fun show(key: String) { hidden.remove(key) }

    /** Alvo visual "✕" embaixo — cresce quando [armed]. */
    @Composable
    fun Target(scope: BoxScope, visible: Boolean, armed: Boolean) {
        // Emits nothing when not visible, so the target neither draws nor occupies the box.
        if (!visible) return
        Box(
            with(scope) { Modifier.align(Alignment.BottomCenter) }
                .padding(bottom = 24.dp)
                .size(if (armed) 64.dp else 52.dp)
                .background(if (armed) Color(0xEEE53935) else Color(0xCC263238), CircleShape)
                .testTag("float_dismiss_x"),
            contentAlignment = Alignment.Center,
        ) {
            Text("✕", color = Color.White, fontSize = 22.sp)
        }
    }

    /** Zona de descarte: faixa inferior central da tela. */
    fun inZone(cx: Float, cy: Float, maxW: Float, maxH: Float): Boolean =
        cy > maxH * 0.78f && cx > maxW * 0.25f && cx < maxW * 0.75f

    /** Popup "perto" da zona — abaixo de 55% da altura da tela. */
    fun near(cy: Float, maxH: Float): Boolean = cy > maxH * 0.55f
}
