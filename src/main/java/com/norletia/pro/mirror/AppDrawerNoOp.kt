package com.norletia.pro.mirror

/** Empty callback for the app drawer. */
internal object AppDrawerNoOp : () -> Unit {
    /**
     * As an object it is one shared instance with no state and no effect.
     */
    override fun invoke() = Unit
}
