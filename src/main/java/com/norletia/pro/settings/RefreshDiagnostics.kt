package com.norletia.pro.settings

import androidx.compose.runtime.MutableState
import com.norletia.pro.torrent.Torrents
import kotlinx.coroutines.delay

/** 1Hz torrent diagnostics polling while the menu stays open. */
private suspend fun refreshDiagnostics(btHash: String, menu: MutableState<Boolean>, diag: MutableState<String>) {
    // Checked before each poll, so closing the menu stops polling within one second.
    while (menu.value) {
        diag.value = Torrents.diagnostics(btHash)
        delay(1000)
    }
}
