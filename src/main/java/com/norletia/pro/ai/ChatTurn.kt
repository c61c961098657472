package com.norletia.pro.ai

/** Пара реплик для контекста модели. */
data class ChatTurn(val user: Boolean, val text: String)
