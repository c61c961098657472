package com.norletia.pro.account

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser

// Signs in with Google, then stores the user, their display name and a status message.
internal suspend fun accountSheetSignInAction(activity: Activity, userState: MutableState<FirebaseUser?>, nameState: MutableState<String>, msgState: MutableState<String>) {
    // A null result clears the user, so the name below becomes empty, not stale.
    userState.value = NorletiaFirebase.googleSignIn(activity)
    nameState.value = userState.value?.displayName ?: ""; msgState.value = "Signed in."
}
