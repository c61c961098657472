/*
 * Confirms a pending move of the captured ids to the tree Uri t by closing the prompt first, then
 * calling doMove with every captured value.
 */
package com.norletia.pro.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel
import kotlinx.coroutines.CoroutineScope

internal class ConfirmMoveAction(
    private val ids: List<String>,
    private val t: Uri,
    private val moveAsk: MutableState<List<String>?>,
    private val ctx: Context,
    private val vm: BrowserViewModel,
    private val moveScope: CoroutineScope,
    private val lastTreeState: MutableState<Uri?>,
    private val moving: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        moveAsk.value = null
        // moveAsk is passed to doMove as well, and it is already null at this point.
        doMove(ctx, vm, moveScope, lastTreeState, moveAsk, moving, ids, t)
    }
}
