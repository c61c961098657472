package com.norletia.pro.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope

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
     * Closes the dialog before deleteAccount is even called, because its result is built as an
     * argument to runAccountAction.
     */
    override fun invoke() {
        confirmDelete.value = false
        scope.runAccountAction(busy, msg, deleteAccount(context, user, msg))
    }
}
