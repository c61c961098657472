/*
 * Click handler that reports one fixed code to onPick on every call.
 */
package com.norletia.pro.livetv

internal class PickerPickAction(
    private val onPick: (String) -> Unit,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        onPick(code)
    }
}
