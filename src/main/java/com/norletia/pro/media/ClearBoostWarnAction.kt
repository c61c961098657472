/*
 * Dismisses the pending boost warning by clearing its stored percent.
 */
package com.norletia.pro.media

internal class ClearBoostWarnAction(
    private val boostWarn: androidx.compose.runtime.MutableState<Int?>
) : () -> Unit {
    override fun invoke() { boostWarn.value = null }
}
