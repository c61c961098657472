/*
 * Gives every item a null content type, whatever the item is.
 */
package com.norletia.pro.livetv

internal object PickerNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
