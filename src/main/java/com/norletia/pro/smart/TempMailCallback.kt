package com.norletia.pro.smart

// Continues the run after the temp mailbox step, or stops it when no mailbox was obtained.
class TempMailCallback(private val habit: HabitFlow.Habit, private val index: Int) : (String?) -> Unit {
    override fun invoke(session: String?) {
        // Ignores late results after the habit was replaced or cancelled; otherwise continues at
        // the next index.
        if (HabitFlow.running === habit && !HabitFlow.cancelled) {
            if (session == null) HabitFlow.stop("Auto stopped: Temp Mail failed") else HabitFlow.resume(index + 1)
        }
    }
}
