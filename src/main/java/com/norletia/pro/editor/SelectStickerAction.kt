/*
 * Writes the sticker string captured at construction into the shared sticker state when invoked.
 */
package com.norletia.pro.editor

import androidx.compose.runtime.MutableState

internal class SelectStickerAction(private val sticker: String, private val stickerState: MutableState<String>): () -> Unit{
    override fun invoke(){
        stickerState.value = sticker
    }
}
