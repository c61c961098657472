package com.norletia.pro.ui.menu

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.components.MenuStack
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Центральное меню Soul: тело меню и диалог «Выключить Soul».
 */
@Composable
fun SoulMenuSheet(
    state: BrowserUiState,
    vm: BrowserViewModel,
    onHistory: () -> Unit,
    onSettings: () -> Unit,
    onDownloads: () -> Unit,
    onBookmarks: () -> Unit,
    onTranslator: () -> Unit,
    onTts: () -> Unit,
    onShare: (url: String, title: String) -> Unit,
    onCloseApp: () -> Unit
) {
    if (!state.showMenu) return
    // Пока поверх меню открыт лист из MenuStack, само меню не рендерим.
    if (MenuStack.anyOpen()) return

    // A new ref is made only when vm changes; ShieldBadge keys its flow and initial count on it,
    // so it resubscribes then.
    val ref = remember(vm) { MenuVmRef(vm) }
    // Колбэки обновляются на каждой рекомпозиции, сам объект запоминается один раз.
    val cb = remember { MenuCallbacks() }.apply {
        this.onHistory = onHistory
        this.onSettings = onSettings
        this.onDownloads = onDownloads
        this.onBookmarks = onBookmarks
        this.onTranslator = onTranslator
        this.onTts = onTts
        this.onShare = onShare
        this.onCloseApp = onCloseApp
    }

    SoulMenuBody(
        ref,
        cb,
        state.virtualMouse,
        state.desktopMode
    )

    // Диалог подтверждения «Выключить Soul».
    MenuTurnOffDialog(vm)
}

@Composable
private fun ShieldBadge(ref: MenuVmRef, content: @Composable () -> Unit) {
    // Подписываемся только на число заблокированной рекламы, а не на весь BrowserUiState.
    val countFlow = remember(ref) {
        val source = ref.vm.state
            .map { it.blockedAds.coerceAtMost(99) }
            .distinctUntilChanged()
        source
    }
    // Read synchronously so the first frame shows the current count instead of waiting for the
    // flow; it applies the same cap as the flow.
    val initialCount = remember(ref) { ref.vm.state.value.blockedAds.coerceAtMost(99) }
    val countState = countFlow.collectAsState(initial = initialCount)
    BadgedBox(
        badge = {
            if (countState.value > 0) {
                Badge(containerColor = Color.Red) {
                    Text(text = countState.value.toString())
                }
            }
        },
        content = { content() }
    )
}
