/*
 * Drops the pending learn offer by setting HabitUi.learnOffer to null.
 */
package com.norletia.pro.smart

object HabitClearLearnOffer : Function0<Unit> {
    override fun invoke() {
        HabitUi.learnOffer = null
    }
}
