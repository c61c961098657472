/*
 * Reports private mode as off: every invocation returns false, with no state consulted.
 */
package com.norletia.pro.downloads

object PrivateModeProvider : () -> Boolean { override fun invoke() = false }
