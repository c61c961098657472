/*
 * Writes an edited file name into shared Compose state, triggering recomposition of its readers.
 */
package com.norletia.pro.downloads

import androidx.compose.runtime.MutableState

/** Sets the file name state. */
private class NameSetter(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        name.value = it
    }
}
