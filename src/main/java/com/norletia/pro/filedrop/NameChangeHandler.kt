package com.norletia.pro.filedrop

// typing a name selects the matching file in this folder, unless a multiple selection already exists
class NameChangeHandler(
    private val shown: List<FileDrop.Item>,
    private val nameTextState: androidx.compose.runtime.MutableState<String>,
    private val multiple: Boolean,
    private val selState: androidx.compose.runtime.MutableState<List<String>>
) : (String) -> Unit {
    override fun invoke(name: String) {
        nameTextState.value = name
        val match = FileDrop.byName(shown, name)
        // With multiple on, a match replaces the selection only while nothing is selected. The
        // text is stored even without a match.
        if (match != null && (!multiple || selState.value.isEmpty())) selState.value = listOf(FileDrop.key(match))
    }
}
