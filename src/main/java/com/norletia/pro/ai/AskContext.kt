package com.norletia.pro.ai

/** Единый блок контекста для «Задать вопрос» по всем источникам. */
data class AskContext(
    val kind: Kind = Kind.GENERAL,
    val title: String = "",
    val url: String = "",
    val text: String = "",
    val channel: String = "",
    val description: String = "",
    val imageDataUri: String? = null
) {
    enum class Kind { GENERAL, PAGE, VIDEO, IMAGE, DIGEST }
}
