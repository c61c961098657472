package com.norletia.pro.music

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/**
 * Only forwards to startVoice; launcher and context are fixed at construction.
 */
private class VoiceSearch(private val voice: ManagedActivityResultLauncher<Intent, ActivityResult>, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        startVoice(voice, ctx)
    }
}
