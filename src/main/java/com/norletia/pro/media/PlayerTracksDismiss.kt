package com.norletia.pro.media

// Closes the tracks dialog without a message.
internal class PlayerTracksDismiss(
    private val onDone: (String) -> Unit,
) : () -> Unit { override fun invoke() { onDone("") } }
