/*
 * Accepts a JavaScript string and does nothing with it.
 */
package com.norletia.pro.smart

object RunJsCallback : (String) -> Unit { override fun invoke(js: String) {} }
