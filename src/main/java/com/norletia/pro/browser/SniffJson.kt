package com.norletia.pro.browser

/**
 * Decodes the raw evaluateJavascript result of the sniff script.
 */
suspend fun sniffJson(raw: String?): String? = TabWebViewManager.decodeJsString(raw)
