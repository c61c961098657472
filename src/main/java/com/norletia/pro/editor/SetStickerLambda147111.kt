package com.norletia.pro.editor

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Selects the sticker string captured when this callback was created.
 */
private class SetStickerLambda147111(private val sticker: String, private val stickerState: MutableState<String>):Lambda<Unit>(0), () -> Unit{
    override fun invoke(){
        stickerState.value = sticker
    }
}
