package com.norletia.pro.ui.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.TextFieldValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.data.model.BrowserTab
import com.norletia.pro.ui.components.MenuStack

val PRIMARY_ROUTES: Set<String> = setOf("downloads", "bookmarks", "history", "settings")

private fun readTabSwitcherMode(state: MutableIntState): Int = state.intValue

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readFlag133(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag134(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag136(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag137(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag142(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag143(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag145(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag146(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Mode 3 is the Tor mode: its tabs are closed by turning Tor off.
private fun closeAllInMode(
    model: BrowserViewModel,
    tabs: List<BrowserTab>,
    tabMode: MutableIntState
) {
    if (readTabSwitcherMode(tabMode) == 3) {
        model.turnOffTor()
    } else {
        // Iterates over a copy, so tabs removed by closeTab during the loop don't disturb the
        // iteration.
        tabs.toList().forEach { tab -> model.closeTab(tab.id) }
    }
}

fun NavHostController.safePop(): Boolean =
    try {
        // Pops only when an entry sits below the current one, so the start destination is never
        // popped; any exception reports false.
        if (previousBackStackEntry != null) popBackStack() else false
    } catch (_: Throwable) {
        false
    }

fun NavHostController.resetToBrowser() {
    runCatching {
        // Returns false when "browser" is not on the stack; only then is it navigated to.
        if (!popBackStack("browser", inclusive = false)) {
            navigate("browser") {
                launchSingleTop = true
                restoreState = true
            }
        }
    }
}

fun NavHostController.goBrowser() {
    runCatching {
        // Already showing the browser, so nothing is popped or pushed.
        if (currentDestination?.route == "browser") return@runCatching
        if (!popBackStack("browser", inclusive = false)) {
            navigate("browser") {
                restoreState = true
                launchSingleTop = true
            }
        }
    }
}

// Primary screens are stacked directly above the browser; other routes already on the
// stack are popped back to instead of being pushed again.
fun NavController.go(route: String) {
    val existsInStack = try {
        getBackStackEntry(route); true
    } catch (_: Throwable) { false }

    val isPrimary = route in PRIMARY_ROUTES

    // Menus are closed before a primary screen opens.
    if (isPrimary) MenuStack.closeAll()

    val browserInStack = try {
        getBackStackEntry("browser"); true
    } catch (_: Throwable) { false }

    navigate(route) {
        launchSingleTop = true
        // Keeps "browser" and drops everything above it, saving the dropped state. Example:
        // browser, history, settings, then go("downloads") gives browser, downloads.
        if (isPrimary && browserInStack) {
            popUpTo("browser") {
                saveState = true
            }
        } else if (existsInStack) {
            // Pops the entries above the existing copy of the route; launchSingleTop then reuses
            // that copy instead of stacking a second one.
            popUpTo(route) {
                inclusive = false
                saveState = true
            }
        }
    }
}

private fun readBrowserUiState(
    state: State<BrowserUiState>
): BrowserUiState = state.value

private fun Modifier.homeBarObserver(): Modifier =
    then(
        Modifier.pointerInput("homeBar") {
            awaitPointerEventScope {
                // Keeps reading events until no pointer is pressed, so the wait ends only once the
                // whole gesture is released.
                do {
                    val event = awaitPointerEvent()
                } while (event.changes.any { it.pressed })
            }
        }
    )

private fun readBackStackEntry(
    state: State<NavBackStackEntry?>
): NavBackStackEntry? = state.value

private fun readBrowserUiStateForScreen(
    state: State<BrowserUiState>
): BrowserUiState = state.value

private fun readExtAsk(
    state: State<BrowserViewModel.ExtAsk?>
): BrowserViewModel.ExtAsk? = state.value

private fun writeSearchText64(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeSearchText70(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeSearchText77(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readSearchTextForScreen(
    state: State<String>
): String = state.value

private fun writeTextFieldValue102(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    state.value = value
}

private fun writeTabSwitcherMode127(
    state: MutableIntState,
    value: Int
) {
    state.intValue = value
}

private fun writeSearchText131(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}
