package com.norletia.pro.ai

/** Одно сообщение в чате «Ответа». */
data class AnswerMsg(
    val user: Boolean,
    val text: String,
    val model: String = "",
    val error: Boolean = false,
    /** Текст для передачи в API-контекст, а в [text]
     *  остаётся то, что видит пользователь. По умолчанию = text. */
    val apiText: String = text
)
