/*
 * Starts Google sign-in through runAccountAction with setters for the busy flag and message.
 */
package com.norletia.pro.account

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

/** Tap action for "Sign in with Google"; only works when the context is an [Activity]. */
private class AccountSheetSignInClick(
    private val context: Context,
    private val userState: MutableState<FirebaseUser?>,
    private val nameState: MutableState<String>,
    private val msgState: MutableState<String>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Without an Activity the tap returns at once, setting neither the busy flag nor a
        // message.
        val activity = context as? Activity ?: return
        // Null messages are stored as empty strings since msgState is non-nullable.
        runAccountAction(scope, { busyState.value = it }, { msgState.value = it.orEmpty() }) {
            accountSheetSignInAction(activity, userState, nameState, msgState)
        }
    }
}
