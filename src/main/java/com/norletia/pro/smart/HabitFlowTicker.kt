package com.norletia.pro.smart

// Reschedules itself every 5 s while the learner still has runs.
class HabitFlowTicker : Runnable {
        override fun run() {
            // Held while auto-sleep lasts; HabitFlow.sleep(false) starts it again.
            if (HabitFlow.asleep) { HabitFlow.ticking = false; return }
            // A finished habit is reported before the counts are saved.
            val h = HabitFlow.learner.tick(System.currentTimeMillis())
            if (h != null) HabitFlow.learned(h)
            HabitFlow.saveCounts()
            HabitFlow.currentUrl()?.let { HabitFlow.refreshBadge(HabitFlow.host(it)) }
            // Stops rescheduling once no runs remain and clears ticking to mark idle.
            if (HabitFlow.learner.run.isNotEmpty()) HabitFlow.main.postDelayed(this, 5_000) else HabitFlow.ticking = false
        }
    }
