package com.norletia.pro.tempmail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens a mail in the current slot: sets `reading` at once, then, if the
 * same mail is still open, replaces it with a copy holding the body read
 * on [Dispatchers.IO].
 */
internal class TempMailOpenMail(private val ui: TempMailUi, private val scope: CoroutineScope) :
    (TempMail.Mail) -> Unit {
    override fun invoke(m: TempMail.Mail) {
        val s = ui.slot()
        // Set before loading so the mail shows at once, still without its body.
        s.reading = m
        scope.launch {
            // Without a box nothing is loaded and reading keeps the unloaded mail.
            val box = s.box ?: return@launch

            val body = withContext(Dispatchers.IO) { TempMail.read(box, m.id) }

            // Another mail may have been opened during the read; a stale body is dropped.
            if (s.reading?.id == m.id) {
                val text =
                    when {
                        // Body first, then intro, then a note with TempMail.lastError.
                        body.isNotBlank() -> body
                        m.intro.isNotBlank() -> m.intro
                        else ->
                            "(couldn't load this message — ${TempMail.lastError.ifBlank { "empty body" }})"
                    }
                s.reading = m.copy(body = text)
            }
        }
    }
}
