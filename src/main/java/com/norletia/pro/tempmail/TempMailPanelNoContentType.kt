/*
 * Returns null for every value, so no content type is assigned.
 */
package com.norletia.pro.tempmail

private object TempMailPanelNoContentType : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
