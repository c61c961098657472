/*
 * Deletes the signed-in account: the click closes the confirm flag, then hands the deletion to
 * runAccountAction with setters for the busy flag and message.
 */
package com.norletia.pro.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

/**
 * User and message change only after the Firebase deletion returns; if it throws, this function
 * leaves both untouched.
 */
private suspend fun deleteAccount(context: Context, userState: MutableState<FirebaseUser?>, msgState: MutableState<String?>) {
    NorletiaFirebase.deleteAccount(context); userState.value = null; msgState.value = "Account deleted."
}

/** "Delete" in the delete-account confirm dialog. */
internal class AccountSheetDeleteAction(
    private val confirmDelete: MutableState<Boolean>,
    private val context: Context,
    private val user: MutableState<FirebaseUser?>,
    private val msg: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Closes the dialog before the deletion starts.
     */
    override fun invoke() {
        confirmDelete.value = false
        runAccountAction(scope, { busy.value = it }, { msg.value = it }) { deleteAccount(context, user, msg) }
    }
}
