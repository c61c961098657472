/*
 * Renders one build-plan step in a lazy list: a down-arrow separator before every step except the
 * first, then a StepCard wired to four actions. Tapping the card sets the shared edit index to
 * this position. Move-up, move-down and delete change the list through HabitFlow.editBuild, and
 * each checks the position against the list it is given, so an out-of-range position leaves the
 * list unchanged.
 */
package com.norletia.pro.smart

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One step card in the build plan. */
internal class HabitDrawSheetStepItem(
    private val steps: List<HabitFlow.Step>,
    private val edit: MutableState<Int>,
) {
    @Composable
    fun LazyItemScope.Item(i: Int) {
        val s = steps[i]
        if (i > 0) Text(
            "↓", color = DeepGreen, fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp)
        )
        // Highlights the card whose position equals HabitFlow.lastCaptured.
        val lit = i == HabitFlow.lastCaptured
        StepCard(
            i, s, lit,
            { edit.value = i },
            // Swap with the previous step.
            { HabitFlow.editBuild { l -> if (i in 1..<l.size) { val step = l[i]; l[i] = l[i - 1]; l[i - 1] = step } } },
            // Swap with the next step.
            { HabitFlow.editBuild { l -> if (i < l.size - 1) { val step = l[i]; l[i] = l[i + 1]; l[i + 1] = step } } },
            { HabitFlow.editBuild { l -> if (i < l.size) l.removeAt(i) } }
        )
    }
}
