/*
 * Reads the saved tab backup through TabPersistence, using the view model's application as
 * context.
 */
package com.norletia.pro.browser

internal class BackupReader(
    private val model: BrowserViewModel,
) {
    suspend operator fun invoke(): String? {
        return TabPersistence.readBackup(model.getApplication())
    }
}
