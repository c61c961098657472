package com.norletia.pro.smart

/** Cancels the current build. */
private object CancelBuildAction : () -> Unit {
    /**
     * Holds no state, so one shared object serves every caller.
     */
    override fun invoke() {
        HabitFlow.cancelBuild()
    }
}
