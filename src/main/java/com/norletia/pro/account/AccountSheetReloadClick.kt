/*
 * Click handler that passes the reload-and-verify check to runAccountAction along with setters for
 * the busy flag and the message.
 */
package com.norletia.pro.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

/** Tap to reload the user and check whether the email is verified. */
private class AccountSheetReloadClick(
    private val context: Context,
    private val userState: MutableState<FirebaseUser?>,
    private val verifiedState: MutableState<Boolean>,
    private val msgState: MutableState<String>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The message state here cannot hold null, so any null message from runAccountAction is
        // stored as an empty string.
        runAccountAction(scope, { busyState.value = it }, { msgState.value = it.orEmpty() }) { accountSheetReloadAction(context, userState, verifiedState, msgState) }
    }
}
