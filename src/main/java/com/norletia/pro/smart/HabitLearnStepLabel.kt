/*
 * Turns a step into its label through HabitFlow.stepLabel; it fits as a joinToString transform.
 */
package com.norletia.pro.smart

object HabitLearnStepLabel : Function1<HabitFlow.Step, CharSequence> {
    override fun invoke(it: HabitFlow.Step): CharSequence {
        return HabitFlow.stepLabel(it)
    }
}
