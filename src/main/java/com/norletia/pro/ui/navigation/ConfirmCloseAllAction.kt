/*
 * Zero-argument action that sets the shared confirm-close-all flag to true.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

private class ConfirmCloseAllAction(
    private val confirmCloseAll: MutableState<Boolean>,
) : () -> Unit by ({ confirmCloseAll.value = true })
