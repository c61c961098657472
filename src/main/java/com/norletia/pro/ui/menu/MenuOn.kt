package com.norletia.pro.ui.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.tor.Tor

/** Decides which menu tiles show an "on" badge. */
object MenuOn {
    /** Pending confirmation text, observable from Compose; null when nothing is pending. */
    var confirm: String? by mutableStateOf(null)

    @Composable
    fun badge(label: String): Boolean {
        val tor = Tor.status.collectAsState()
        // Any summary other than exactly "Off" counts as on, even when not running.
        val on = tor.value.running || tor.value.summary != "Off"
        return badgeFor(
            label,
            torOn = on,
            torrentOn = false
        )
    }

    /**
     * Same rule as badge, read once without observing later changes.
     */
    fun tor(): Boolean = Tor.status.value.run { running || summary != "Off" }

    /**
     * Only "Tor tab" can be badged; torrentOn has no effect.
     */
    fun badgeFor(label: String, torOn: Boolean, torrentOn: Boolean): Boolean = when (label) {
        "Tor tab" -> torOn
        else -> false
    }
}
