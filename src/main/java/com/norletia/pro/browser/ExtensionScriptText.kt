package com.norletia.pro.browser

import com.norletia.pro.data.model.ExtensionItem

/** Maps an extension to the script text injected when a page finishes loading. */
internal object ExtensionScriptText : (ExtensionItem) -> CharSequence {
    /**
     * Returns the script as stored, with nothing wrapped or escaped here.
     */
    override fun invoke(it: ExtensionItem): CharSequence = it.script
}
