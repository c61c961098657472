/*
 * Confirming the age prompt records approval through LiveTvUi, hides the prompt, then narrows the
 * shared filter to the adult "xxx" category.
 */
package com.norletia.pro.livetv

import android.content.Context
import androidx.compose.runtime.MutableState

internal class AdultAgeConfirm(
    private val ctx: Context,
    private val ageAsk: MutableState<Boolean>,
    private val filter: MutableState<LiveTv.Filter>,
) : () -> Unit {
    override fun invoke() {
        LiveTvUi.setAgeOk(ctx); ageAsk.value = false; filter.value = filter.value.copy(category = "xxx", adult = true)
    }
}
