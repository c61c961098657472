package com.norletia.pro.browser

import android.app.Application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [block] with the app and [target], then shows its message (or the failure) on the main thread;
 *  a null message dismisses the status. */
internal suspend fun runImageTask(
    model: BrowserViewModel,
    target: ImageMenuTarget,
    block: suspend (Application, ImageMenuTarget) -> String?,
) {
    // Any throwable from block becomes a message, using the class name when it has none.
    val msg = try { block(model.getApplication<Application>(), target) }
        catch (e: Throwable) { "Image action failed: ${e.message ?: e.javaClass.simpleName}" }
    // The toast or dismissal runs on Main whatever dispatcher block ran on.
    withContext(Dispatchers.Main) { showImageTaskMessage(msg, model) }
}
