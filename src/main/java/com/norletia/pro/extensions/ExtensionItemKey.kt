/*
 * Keys extension list items as "l" plus the id, which keeps them apart from "c" and "p" keys.
 */
package com.norletia.pro.extensions

import com.norletia.pro.data.model.ExtensionItem

private object ExtensionItemKey : (ExtensionItem) -> Any {
    override fun invoke(it: ExtensionItem): Any = "l${it.id}"
}
