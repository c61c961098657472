/*
 * On each call, ignores the list argument and runs the view model's ensureVisibleActive.
 */
package com.norletia.pro.browser

private class EnsureVisibleHandler(private val viewModel: BrowserViewModel) :
    suspend (List<Any?>) -> Unit {
    override suspend fun invoke(p1: List<Any?>) {
        viewModel.ensureVisibleActive()
    }
}
