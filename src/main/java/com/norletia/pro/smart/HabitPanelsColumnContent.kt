/*
 * Fills a lazy list from five MutableState holders that the caller creates and passes in, so the
 * caller and this content share the same state. The two text fields write their edits directly
 * into t and d. The step cards replace st.value with a new list produced by HabitSteps. The add
 * buttons and the edit callbacks only change stEdit and stTurn. Nothing here adds a step.
 */
package com.norletia.pro.smart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.VisualTransformation

// LazyColumn content of the flow editor: title and description fields, one card per step,
// and the buttons that start adding a computer or user step.
internal class HabitPanelsColumnContent(
    private val t: MutableState<String>,
    private val d: MutableState<String>,
    private val st: MutableState<List<HabitFlow.Step>>,
    private val stEdit: MutableState<Int>,
    private val stTurn: MutableState<String>,
) : Function1<LazyListScope, Unit> {
    /**
     * The step count is read from st.value when this runs, so the number of card slots matches the
     * list as it was at that moment.
     */
    override fun invoke(scope: LazyListScope) {
        // Both text fields go inside one list item, so they scroll as a single block above the
        // steps.
        scope.item {
            OutlinedTextField(
                value = t.value,
                onValueChange = { t.value = it },
                modifier = Modifier,
                enabled = true,
                readOnly = false,
                textStyle = LocalTextStyle.current,
                label = { Text("Title") },
                placeholder = null,
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = false,
                visualTransformation = VisualTransformation.None,
                keyboardOptions = KeyboardOptions.Default,
                keyboardActions = KeyboardActions(),
                singleLine = true,
                maxLines = 1,
                minLines = 1
            )
            // Unlike the single-line title, the description may wrap and show up to two lines.
            OutlinedTextField(
                value = d.value,
                onValueChange = { d.value = it },
                modifier = Modifier,
                enabled = true,
                readOnly = false,
                textStyle = LocalTextStyle.current,
                label = { Text("Description") },
                placeholder = null,
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = false,
                visualTransformation = VisualTransformation.None,
                keyboardOptions = KeyboardOptions.Default,
                keyboardActions = KeyboardActions(),
                singleLine = false,
                maxLines = 2,
                minLines = 1
            )
        }
        // Each card looks up st.value[i] by position, so the indices only line up with the list
        // whose size was used for count.
        scope.items(
            count = st.value.size,
        ) { i ->
            val step = st.value[i]
            // Arguments are positional: index, step, a fixed false flag, then edit, move up, move
            // down and delete. Edit stores the card's index in stEdit. The moves pass an offset to
            // HabitSteps.move, for example offset -1 for the step at index 2. Each move or delete
            // assigns a whole new list to st instead of changing the old one.
            StepCard(
                i,
                step,
                false,
                { stEdit.value = i },
                { st.value = HabitSteps.move(st.value, i, -1) },
                { st.value = HabitSteps.move(st.value, i, 1) },
                { st.value = HabitSteps.delete(st.value, i) }
            )
        }
        // The add buttons form the last item, so they appear after every step card.
        scope.item {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // stEdit is set to -1, which is never a valid list index, so no existing card
                // counts as being edited. stTurn is then set to "computer".
                TextButton(
                    onClick = {
                        stEdit.value = -1
                        stTurn.value = "computer"
                    },
                    modifier = Modifier.testTag("flow_add_computer"),
                    enabled = true,
                    elevation = null,
                    border = null
                ) {
                    Text("Add computer step")
                }
                // Same as the computer button, except that stTurn is set to "user" and the test
                // tag is different.
                TextButton(
                    onClick = {
                        stEdit.value = -1
                        stTurn.value = "user"
                    },
                    modifier = Modifier.testTag("flow_add_user"),
                    enabled = true,
                    elevation = null,
                    border = null
                ) {
                    Text("Add user step")
                }
            }
        }
    }
}
