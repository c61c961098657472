/*
 * A keyboard-action handler for the menu search field that runs the top result as if it had been
 * tapped. Results are (icon, code, action) triples, and an empty list does nothing.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.diagnostics.SafeEntry
import com.norletia.pro.license.Usage
import java.util.concurrent.CancellationException

internal class SoulMenuSubmit(private val results: List<Triple<ImageVector, String, () -> Unit>>, private val query: MutableState<String>, private val ctxU: Application, private val recent: MutableState<List<String>>, private val vm: BrowserViewModel) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        // the keyboard action runs the first search result
        val triple = this.results.firstOrNull()
        if (triple != null) {
            // The query is emptied and MenuSearch released before the action runs, and the
            // result's code is passed to markUsed along with recent.
            this.query.value = ""
            MenuSearch.release()
            markUsed(this.ctxU, this.recent, triple.second)
            val code = triple.second
            val onError = SoulMenuToast(this.vm)
            // The hit is counted before the action runs. CancellationException is rethrown so
            // coroutine cancellation still propagates, while any other exception goes to
            // SafeEntry.failed with a toast callback.
            try {
                Usage.hit(SafeEntry.appContext, code)
                triple.third.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SafeEntry.failed(code, e, onError)
            }
        }
    }
}
