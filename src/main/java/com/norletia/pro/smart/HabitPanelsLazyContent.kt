/*
 * Builds one lazy-list entry for each saved flow in shown, serving as the LazyListScope builder
 * that a lazy column calls while it composes. Each entry is a clickable column whose tap runs
 * EditSavedAction with the flow and edDelegate. It holds a header row of buttons, an optional
 * this-page note and a numbered step list. Which buttons appear depends on HabitFlow's shared
 * runningTitle and running values, and Delete hands lDelegate to its action.
 */
package com.norletia.pro.smart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HabitPanelsLazyContent(
    private val shown: List<HabitFlow.Saved>,
    private val edDelegate: MutableState<HabitFlow.Saved?>,
    private val here: String,
    private val lDelegate: MutableState<List<HabitFlow.Saved>>
) : (LazyListScope) -> Unit {

    override operator fun invoke(lazyColumn: LazyListScope) {
        // Items are keyed by title, so titles in shown must be distinct, or the list gets two
        // equal keys.
        lazyColumn.items(shown, key = { it.title }) { sv ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = EditSavedAction(sv, edDelegate))
                    .padding(horizontal = 0.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The weight lets the label fill the width left after the buttons, so the
                    // buttons sit at the row's end.
                    Text(
                        text = "${sv.title} · ${sv.steps.size} steps",
                        modifier = Modifier.weight(1.0f),
                        fontSize = 14.sp
                    )
                    // Stop appears only when this flow's title matches the running title and a run
                    // is active. A matching title with running null still shows Start and
                    // Continue.
                    if (HabitFlow.runningTitle == sv.title && HabitFlow.running != null) {
                        Button(
                            onClick = StopFlowAction,
                            modifier = Modifier.testTag("flow_stop"),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(4291176488L)),
                            content = { Text("Stop") }
                        )
                    } else {
                        // Start and Continue pass the same saved flow to two different restart
                        // actions.
                        Button(
                            onClick = RestartWithoutLoopAction(sv),
                            modifier = Modifier.testTag("flow_start"),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(4282622023L)),
                            content = { Text("Start") }
                        )
                        TextButton(
                            onClick = RestartWithLoopAction(sv),
                            modifier = Modifier.testTag("flow_continue"),
                            content = { Text("Continue") }
                        )
                    }
                    TextButton(
                        onClick = DeleteSavedAction(sv, lDelegate),
                        modifier = Modifier.testTag("flow_delete"),
                        content = { Text("Delete") }
                    )
                }
                // The note appears only for flows whose host equals the current page. The blank
                // check stops a blank here from matching flows that also have a blank host.
                if (sv.host == here && here.isNotBlank()) {
                    Text("This page · tap to edit", color = DeepGreen, fontSize = 10.sp)
                }
                // Steps are numbered from 1, so index 0 shows as "1. ", and maxLines caps each
                // step at two lines.
                sv.steps.forEachIndexed { i, st ->
                    // Person icon for user steps, computer icon for automated ones
                    val line =
                        "${i + 1}. " + (if (HabitSteps.isUser(st)) "👤 " else "💻 ") + HabitFlow.stepLabel(st)
                    Text(line, color = Color.Gray, fontSize = 11.sp, maxLines = 2)
                }
            }
        }
    }
}
