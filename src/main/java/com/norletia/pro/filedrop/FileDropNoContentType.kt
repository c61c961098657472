/*
 * Content-type selector that returns null for any input, so no cell gets a distinct type.
 */
package com.norletia.pro.filedrop

internal object FileDropNoContentType : (Any?) -> Nothing? { override fun invoke(p: Any?): Nothing? = null }
