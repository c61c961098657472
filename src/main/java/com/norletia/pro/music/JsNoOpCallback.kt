/*
 * Drops a JavaScript result when the caller does not need the reply.
 */
package com.norletia.pro.music

internal object JsNoOpCallback : (String?) -> Unit {
    override fun invoke(s: String?) = Unit
}
