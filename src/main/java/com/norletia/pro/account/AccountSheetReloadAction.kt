/*
 * Refreshes the Firebase user and sets the shared user, verified flag and status message from the
 * result.
 */
package com.norletia.pro.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser

// Reloads the user and reports whether the email address has been verified.
internal suspend fun accountSheetReloadAction(context: Context, userState: MutableState<FirebaseUser?>, verifiedState: MutableState<Boolean>, msgState: MutableState<String>) {
    // A null user counts as unverified, because the safe call yields null, which is not equal to
    // true.
    val u = NorletiaFirebase.reload(context); userState.value = u; verifiedState.value = u?.isEmailVerified == true
    msgState.value = if (verifiedState.value) "Email verified — thank you." else "Not verified yet — open the link in the email first, then tap “I verified” again."
}
