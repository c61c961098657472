/*
 * Supplies view-model creation extras from the given producer when one is set, and falls back to
 * the activity's default extras otherwise.
 */
package com.norletia.pro

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasGetter(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : (() -> CreationExtras) {
    override fun invoke() =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
