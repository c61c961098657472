package com.norletia.pro.media

// Closes the quality dialog without a message.
internal class PlayerQualityDismiss(
    private val onDone: (String) -> Unit,
) : () -> Unit { override fun invoke() { onDone("") } }
