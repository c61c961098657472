package com.norletia.pro.media

// Switches to another source and reports its label.
internal class PlayerQualitySourcePick(
    private val onPickSource: (PlayerQuality.Source) -> Unit,
    private val src: PlayerQuality.Source,
    private val onDone: (String) -> Unit,
) : () -> Unit { override fun invoke() { onPickSource(src); onDone("Quality: " + src.label) } }
