package com.norletia.pro.place

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Tiny UI-state holder shared between the activity and the compose top bar.
// No logic here.
object PlaceUi {
    /** Language code of the page, "en" by default. */
    var lang by mutableStateOf("en")

    /** Weather line to show; null ⇒ no temperature shown. */
    var weatherLine by mutableStateOf<String?>(null)

    /** Opens a URL; does nothing until set. */
    var onOpenUrl: (String) -> Unit = {}
}
