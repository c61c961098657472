package com.norletia.pro.home

/** Callback that does nothing. */
internal object NoOpAction : () -> Unit { override fun invoke() = Unit }
