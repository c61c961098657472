/*
 * Signs out directly on tap, with no runAccountAction or busy flag.
 */
package com.norletia.pro.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser

/** Tap action that signs out and clears the user. */
private class AccountSheetSignOutClick(
    private val context: Context,
    private val userState: MutableState<FirebaseUser?>,
    private val msgState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        NorletiaFirebase.logOut(context)
        // Runs only after logOut returns; if it throws, the user stays set.
        userState.value = null
        msgState.value = "Signed out."
    }
}
