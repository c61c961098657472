package com.norletia.pro.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser

private suspend fun accountSheetDeleteAction(context: Context, userState: MutableState<FirebaseUser?>, msgState: MutableState<String>) {
    // The user is cleared only after deleteAccount returns without throwing.
    NorletiaFirebase.deleteAccount(context); userState.value = null; msgState.value = "Account deleted."
}
