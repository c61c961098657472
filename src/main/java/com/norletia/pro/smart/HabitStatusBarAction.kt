/*
 * A status-bar tap stops any running flow with a message, or otherwise clears HabitUi.msg.
 */
package com.norletia.pro.smart

internal object HabitStatusBarAction : () -> Unit {
    override operator fun invoke() {
        if (HabitFlow.running != null) HabitFlow.stop("Auto stopped — you're in control") else HabitUi.msg =
            null
    }
}
