package com.norletia.pro.ui.navigation

/** No-op action (lambda-hoist). */
object NoOpAction : () -> Unit {
    /**
     * A stateless singleton for slots that require a callback but need no action.
     */
    override fun invoke() {}
}
