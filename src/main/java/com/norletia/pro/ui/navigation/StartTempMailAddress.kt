/*
 * Creates a temporary mail box off the main thread, installs it in TempMailUi and reports its
 * address through done. When the feature is disabled or creation fails, done receives null.
 */
package com.norletia.pro.ui.navigation

import android.content.Context
import com.norletia.pro.tempmail.TempMail
import com.norletia.pro.tempmail.TempMailUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StartTempMailAddress(
    private val scope: CoroutineScope,
    private val context: Context,
) : Function1<(String?) -> Unit, Unit> {
    override fun invoke(done: (String?) -> Unit) {
        val ui = TempMailUi
        if (!ui.enabled) {
            done(null)
        } else {
            // The bubble is shown before the slow creation starts, and it stays set even on
            // failure.
            ui.bubble = true
            scope.launch {
                val box = withContext(Dispatchers.IO) {
                    runCatching { TempMail.createFast() }.getOrNull()
                }
                if (box != null) {
                    ui.box = box
                    ui.mails = emptyList()
                    ui.reading = null
                    // The box is saved only when persistence is on, and save errors are ignored.
                    if (ui.persistent()) runCatching { TempMail.save(context, box) }
                }
                // This runs back on the scope's dispatcher after the IO work.
                done(box?.address)
            }
        }
    }
}
