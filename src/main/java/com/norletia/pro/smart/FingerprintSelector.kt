/*
 * Maps a HabitFlow step to its key() as a CharSequence.
 */
package com.norletia.pro.smart

object FingerprintSelector : (HabitFlow.Step) -> CharSequence { override fun invoke(s: HabitFlow.Step): CharSequence = s.key() }
