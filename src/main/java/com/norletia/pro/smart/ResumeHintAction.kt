package com.norletia.pro.smart

/** Posts a hint telling the user to do their part before tapping Resume. */
private object ResumeHintAction : () -> Unit {
    /**
     * Only posts a message to the user; it does not resume anything.
     */
    override fun invoke() {
        HabitFlow.addUser("Do your part, then tap Resume")
    }
}
