/*
 * Stores the given text in HabitUi.runStep, ignoring any thrown error.
 */
package com.norletia.pro.smart

object RunInfoUiCallback : (String?) -> Unit { override fun invoke(i: String?) { try { HabitUi.runStep = i } catch (_: Throwable) {} } }
