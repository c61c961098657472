/*
 * Function that maps each saved entry to its title.
 */
package com.norletia.pro.smart

internal object SavedTitleSelector : ((HabitFlow.Saved) -> Any) {
    override fun invoke(it: HabitFlow.Saved) = it.title
}
