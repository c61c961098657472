/*
 * Asks TabStateStore to clear all stored tab state, discarding any exception it throws.
 */
package com.norletia.pro.browser

internal class TabStateClearer(
    private val model: BrowserViewModel,
) {
    suspend operator fun invoke() {
        runCatching {
            TabStateStore.clearAll(model.getApplication())
        }
    }
}
