/*
 * Click handler that runs the resend through runAccountAction with setters for the busy flag and
 * the message.
 */
package com.norletia.pro.account

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Tap to resend the verification email. */
private class AccountSheetResendClick(
    private val context: Context,
    private val msgState: MutableState<String>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Null messages become empty strings because msgState is non-nullable.
        runAccountAction(scope, { busyState.value = it }, { msgState.value = it.orEmpty() }) { accountSheetResendAction(context, msgState) }
    }
}
