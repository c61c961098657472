package com.norletia.pro.home

import com.norletia.pro.browser.openNewsPrefs
import com.norletia.pro.browser.updateNewsPrefs
import androidx.compose.runtime.MutableState
import com.norletia.pro.browser.BrowserViewModel

/** "Apply" button handler. Empty language, country and category picks
 *  fall back to "en", "IN" and "top" before the prefs are saved. */
internal class NewsSettingsApplyAction(
    private val vm: BrowserViewModel,
    private val langs: MutableState<Set<String>>,
    private val countries: MutableState<Set<String>>,
    private val world: MutableState<Boolean>,
    private val cats: MutableState<Set<String>>,
    private val sources: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Fallbacks go only into the saved prefs, and the dialog's sets stay empty. Sources pass
        // through unchanged because an empty set already means every source.
        vm.updateNewsPrefs(
            NewsPrefs(
                langs.value.ifEmpty { setOf("en") },
                countries.value.ifEmpty { setOf("IN") },
                world.value,
                cats.value.ifEmpty { setOf("top") },
                sources.value,
            ),
        )
        vm.openNewsPrefs(false)
    }
}
