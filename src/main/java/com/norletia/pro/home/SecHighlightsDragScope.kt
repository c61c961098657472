package com.norletia.pro.home

import com.norletia.pro.browser.nextHighlightPage
import com.norletia.pro.browser.setHighlightPage
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.norletia.pro.browser.BrowserViewModel

/**
 * Horizontal swipe on the highlights strip: a drag of more than 40px to the
 * left goes to the next page, one to the right goes back a page.
 */
class SecHighlightsDragScope(
    private val vm: BrowserViewModel,
    private val page: Int
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // The drag total sums one gesture and resets in onDragEnd or onDragCancel; negative means leftward. A
        // total within ±40px changes no page.
        var drag = 0f
        scope.detectHorizontalDragGestures(
            onHorizontalDrag = { _, dragAmount ->
                drag += dragAmount
            },
            onDragEnd = {
                if (drag < -40f) vm.nextHighlightPage()
                else if (drag > 40f) vm.setHighlightPage(page - 1)
                drag = 0f
            },
            onDragCancel = {
                drag = 0f
            }
        )
    }
}
