package com.norletia.pro.downloads

/** Click action that does nothing. */
private object NoOpAction : () -> Unit {
    /**
     * Does nothing, so any click slot given this stays inert.
     */
    override fun invoke() {
    }
}
