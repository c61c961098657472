package com.norletia.pro.ui.components

import android.content.Context
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Updates the popup root window's flags so it lays out under the IME, and dismisses the popup on
 * outside touches that [SuggestLayout.outsideTapDismisses] accepts. The touch listener is removed
 * on dispose.
 */
internal class SuggestionPopupAttach(
    private val popupView: View,
    private val onDismiss: () -> Unit,
) : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
    val root = popupView.rootView
    // A failed flag update is swallowed, so the touch listener below is still installed.
    runCatching {
      val lp = root.layoutParams as? WindowManager.LayoutParams ?: return@runCatching
      val next = SuggestLayout.underImeFlags(lp.flags)
      // updateViewLayout runs only when the flags actually change, so repeated effect runs cause
      // no relayout.
      if (lp.flags != next) {
        lp.flags = next
        val wm = root.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.updateViewLayout(root, lp)
      }
    }
    root.setOnTouchListener { _, ev ->
      if (ev.actionMasked == android.view.MotionEvent.ACTION_OUTSIDE) {
        if (SuggestLayout.outsideTapDismisses(ev.x, ev.y)) onDismiss()
        // Outside touches are consumed even when they don't dismiss.
        true
      } else {
        false
      }
    }
    return object : DisposableEffectResult {
      override fun dispose() {
        runCatching { root.setOnTouchListener(null) }
      }
    }
  }
}
