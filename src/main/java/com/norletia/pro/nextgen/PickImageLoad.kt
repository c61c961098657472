package com.norletia.pro.nextgen

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.norletia.pro.ai.GrokClient
import com.norletia.pro.browser.BrowserViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The Ask sheet's "Add image" path: reads the picked image off-main and
// turns it into a data URI for the request.
internal suspend fun pickImageLoad(
    vm: BrowserViewModel,
    uri: Uri,
    ctx: Context,
    imageUri: MutableState<String>,
    imageThumb: MutableState<Any?>,
) {
    // The read and the encoding run on IO. A URI that yields no stream, or any exception, leaves
    // data null.
    val data = withContext(Dispatchers.IO) {
        runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let(GrokClient::imageDataUri)
        }.getOrNull()
    }
    // Both fields change only on success, so a failed pick keeps the previous image.
    if (data == null) {
        vm.toast("Could not read that image")
    } else {
        imageUri.value = data
        imageThumb.value = uri
    }
}
