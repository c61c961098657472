/*
 * Asks Firebase to resend the verification email, then tells the user to open the link.
 */
package com.norletia.pro.account

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun accountSheetResendAction(context: Context, msgState: MutableState<String>) {
    NorletiaFirebase.resendVerification(context)
    msgState.value = "Verification email sent — open the link, then tap “I verified”."
}
