/*
 * Supplies the building blocks of the habit sheets: the accent colour, a card for one step with
 * edit, move and delete buttons, fixed callbacks that add steps to the recording, and the two
 * parts of the user-name dialog. The add callbacks and the save button work through HabitFlow.
 */
package com.norletia.pro.smart

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Accent of the habit panels. */
val DeepGreen = Color(0xFF047857)

/** One step of a flow: turn, title and detail, with edit / move / delete. */
@Composable
internal fun StepCard(
    i: Int,
    s: HabitFlow.Step,
    lit: Boolean,
    onEdit: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onDelete: () -> Unit,
) {
    // Tapping anywhere on the card opens the editor, and lit tints it green. The test tags use the
    // zero-based i while the text shows i + 1, so i = 0 reads "1.".
    Card(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable(onClick = onEdit).testTag("step_$i"),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = if (lit) Color(0xFFD1FAE5) else Color(0xFFF3F4F6)),
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The turn label is purple for user steps and green for computer steps.
                Text(HabitSteps.turnLabel(s), color = if (HabitSteps.isUser(s)) Color(0xFF7C3AED) else DeepGreen, fontSize = 9.sp)
                Text("${i + 1}. ${HabitSteps.title(s)}", fontSize = 13.sp, maxLines = 2)
                Text(HabitSteps.detail(s), color = Color.Gray, fontSize = 10.sp, maxLines = 1)
            }
            TextButton(onUp) { Text("↑") }
            TextButton(onDown) { Text("↓") }
            TextButton(onDelete, Modifier.testTag("step_del_$i")) { Text("✕", color = Color(0xFFDC2626)) }
        }
    }
}

/** "+ user": a user-turn step in the build. */
internal object HabitDrawSheetAddUser : () -> Unit {
    /**
     * Adds a user-turn step with this fixed prompt.
     */
    override fun invoke() { HabitFlow.addUser("Do your part, then tap Resume") }
}

/** "+ other": a computer step (a short wait) to edit afterwards. */
internal object HabitDrawSheetAddOther : () -> Unit {
    /**
     * Appends a computer step whose third field is "wait 2"; the step is meant to be edited
     * afterwards.
     */
    override fun invoke() { HabitFlow.editBuild { it.add(HabitFlow.Step("computer", "", "wait 2")) } }
}

/** Save of the user-name dialog. */
internal fun HabitDrawSheetNameDialogButtons(ctx: Context, nm: MutableState<String>, show: (Boolean) -> Unit): @Composable () -> Unit = {
    TextButton({ HabitFlow.setUserName(ctx, nm.value); show(false) }) { Text("Save", color = DeepGreen) }
}

/** Field of the user-name dialog. */
internal fun HabitDrawSheetNameDialogText(nm: MutableState<String>): @Composable () -> Unit = {
    NameTextField(nm).Content()
}
