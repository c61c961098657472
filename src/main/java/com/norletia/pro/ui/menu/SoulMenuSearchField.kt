/*
 * Renders the menu's single-line search text field, bound to the shared query state. Typing goes
 * through SoulMenuQueryChange, and focus changes go through SoulMenuFocusChange along with
 * searchFocused. The keyboard's Go key runs SoulMenuSubmit over the current results. searchFocus
 * lets other code move focus into the field.
 */
package com.norletia.pro.ui.menu

import android.app.Application
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import com.norletia.pro.browser.BrowserViewModel

/** Поле поиска меню. */
internal class SoulMenuSearchField(
    private val searchFocus: FocusRequester,
    private val query: MutableState<String>,
    private val results: List<Triple<ImageVector, String, () -> Unit>>,
    private val ctxU: Application,
    private val recent: MutableState<List<String>>,
    private val vm: BrowserViewModel,
    private val searchFocused: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading query.value here makes the field recompose and show the new text whenever the
        // query changes.
        val q = query.value
        val style = androidx.compose.ui.text.TextStyle(color = menuInk(), fontSize = 14.sp)
        val kbOpts = KeyboardOptions(imeAction = ImeAction.Go)
        // This is rebuilt on every composition, so Go acts on the results passed this time rather
        // than an earlier list.
        val kbActions = KeyboardActions(onGo = SoulMenuSubmit(results, query, ctxU, recent, vm))
        // The focus and query handlers are remembered. One instance of each is kept across
        // recompositions, created from the states given on the first composition.
        val mod = Modifier
            .fillMaxWidth()
            .onFocusChanged(remember { SoulMenuFocusChange(searchFocused) })
            .focusRequester(searchFocus)
            .testTag("menu_search")
        BasicTextField(
            value = q,
            onValueChange = remember { SoulMenuQueryChange(query) },
            modifier = mod,
            textStyle = style,
            singleLine = true,
            keyboardOptions = kbOpts,
            keyboardActions = kbActions,
            cursorBrush = SolidColor(menuInk()),
        )
    }
}
