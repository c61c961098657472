/*
 * A key function that maps every item, including null, to null.
 */
package com.norletia.pro.nextgen

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
