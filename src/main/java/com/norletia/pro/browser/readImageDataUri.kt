package com.norletia.pro.browser

import android.app.Application
import android.net.Uri

import com.norletia.pro.ai.GrokClient

/** Reads the image at [uri] and encodes it as a data URI. Null when reading or encoding fails. */
private fun readImageDataUri(ctx: Application, uri: Uri): String? = runCatching {
    // A null stream yields null; the whole image is read into memory.
    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let(GrokClient::imageDataUri)
}.getOrNull()
