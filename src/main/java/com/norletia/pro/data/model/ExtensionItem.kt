package com.norletia.pro.data.model

/**
 * A user script that runs on pages while [enabled]. [js] is the script text, injected as stored.
 */
data class ExtensionItem(
    val id: String,
    val name: String,
    val description: String = "",
    val enabled: Boolean = false,
    val js: String = "",
) {
    /** The text injected when a page finishes loading. */
    val script: String get() = js
}
