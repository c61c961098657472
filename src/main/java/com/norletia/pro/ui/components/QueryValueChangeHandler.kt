package com.norletia.pro.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** onValueChange do campo de pesquisa flutuante: guarda o valor e espelha o texto em queryState. */
internal class QueryValueChangeHandler(
    private val queryValueState: MutableState<TextFieldValue>,
    private val queryState: MutableState<String>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        queryValueState.value = value
        // Only the text is mirrored. Selection and composition stay in queryValueState alone.
        queryState.value = value.text
    }
}
