/*
 * Loads the incognito tabs stored by IncognitoVault, using the view model's application as
 * context, and suspends until they are read.
 */
package com.norletia.pro.browser

import com.norletia.pro.data.model.BrowserTab

internal class IncognitoDiskLoader(
    private val model: BrowserViewModel,
) {
    suspend operator fun invoke(): List<BrowserTab> {
        return IncognitoVault.load(model.getApplication())
    }
}
