package com.norletia.pro.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Double-tap-to-clear detector: a second DOWN counts as a double-tap
 * only when it lands inside [WINDOW_MS] / [SLOP_PX] of the previous UP.
 */
object DoubleTapClear {
    /** Max gap (ms) between two taps for intent to count as a double. */
    const val WINDOW_MS = 320L

    /** Max pointer travel (px) between the two taps. */
    const val SLOP_PX = 40f

    /**
     * Pure double-tap predicate: a DOWN at [downMs] located ([dx],[dy])
     * from the previous UP at [prevUpMs] completes a double-tap iff it
     * arrives within [WINDOW_MS] AND within [SLOP_PX]. Returns false
     * when [prevUpMs] is 0 (no priming UP yet).
     */
    fun isDouble(prevUpMs: Long, downMs: Long, dx: Float, dy: Float): Boolean =
        prevUpMs > 0 &&
                (downMs - prevUpMs) in 0..WINDOW_MS &&
                (dx * dx + dy * dy) <= SLOP_PX * SLOP_PX
}

/**
 * Adiciona o gesto de **duplo tap** para limpar o conteúdo.
 *
 * - Usa eventos na fase [PointerEventPass.Initial] para NÃO consumir o gesto:
 *   o tap simples continua chegando normalmente ao componente.
 * - O duplo tap só vale se o segundo toque for curto (soltura em < 250 ms);
 *   caso contrário o toque passa a ser a nova referência para o próximo.
 * - [onClear] só é chamado quando [enabled] devolve true.
 */
fun Modifier.doubleTapClear(
    enabled: () -> Boolean,
    onClear: () -> Unit,
): Modifier = pointerInput(Unit) {
    // Momento em que o último toque foi SOLTO + posição desse toque.
    var lastUp = 0L
    var lx = 0f
    var ly = 0f
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val isDouble = DoubleTapClear.isDouble(
            prevUpMs = lastUp,
            downMs = down.uptimeMillis,
            dx = down.position.x - lx,
            dy = down.position.y - ly,
        )
        // Aguarda soltar na fase Initial (não consome eventos); o instante da
        // soltura vem do timestamp do próprio evento do ponteiro.
        var upTime = down.uptimeMillis
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id }
            // A missing change means the pointer left this event stream, so upTime keeps the down
            // time and the tap counts as quick.
            if (change == null || !change.pressed) {
                change?.let { upTime = it.uptimeMillis }
                break
            }
        }
        // Only the second tap's own press length is checked, e.g. down at 1000 ms and up at 1180
        // ms gives 180 ms, which is quick.
        val quickTap = (upTime - down.uptimeMillis) < 250L
        if (isDouble && quickTap) {
            // Resetting the reference stops a third tap from pairing with the second and clearing
            // again.
            lastUp = 0L
            if (enabled()) {
                onClear()
            }
        } else {
            // A single or slow tap becomes the reference that the next down is compared against.
            lastUp = upTime
            lx = down.position.x
            ly = down.position.y
        }
    }
}
