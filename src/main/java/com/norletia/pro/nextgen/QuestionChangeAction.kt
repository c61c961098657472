/*
 * Stores each edit of the question field.
 */
package com.norletia.pro.nextgen

import androidx.compose.runtime.MutableState

/** Question text field onValueChange. */
internal class QuestionChangeAction(private val question: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // AskKeyboardAction and AskTextButtonClick read this state for their blank check.
        question.value = it
    }
}
