/*
 * Text-change callback that writes each new string into the shared query state, without any
 * filtering.
 */
package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableState

/** نظام تحديث نص الاستعلام. */
class FindQueryUpdater(private val qDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        qDelegate.value = it
    }
}
