/*
 * Renders the panel from state holders the caller passes in; the class reads and writes those
 * MutableState objects but does not own them. Each edit goes straight into queryState. The Go
 * button, the keyboard search action and Retry all call the same run callback, so starting a query
 * and retrying follow one path. The progress bar shows only while runningState is true, and the
 * error block only while errorState is non-null. The result rows come entirely from the caller's
 * resultsContent lambda.
 */
package com.norletia.pro.nextgen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the research panel: header, query field, progress, error with retry and the result list.
class ResearchPanel3Content(
    private val queryState: MutableState<String>,
    private val runningState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val run: () -> Unit,
    private val resultsContent: LazyListScope.() -> Unit,
) {

    /**
     * As an operator, an instance is called like a function inside another composable, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        // The status and navigation bar paddings are applied before the 14 dp inset, so the
        // content stays clear of both system bars.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the title all the width the button leaves, which pushes the
                // button to the end of the row.
                Text(
                    "\uD83E\uDDE0 Lumen Research",
                    Modifier.weight(1f),
                    color = PanelInk,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                TextButton(onClick = {}) {
                    Text("?")
                }
            }
            // The field is controlled: it shows queryState.value and writes each edit back, so
            // without that write it would not change as the user types.
            OutlinedTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Research question") },
                trailingIcon = {
                    TextButton(onClick = { run() }) {
                        Text("Go")
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { run() }),
                singleLine = true,
            )
            // No progress value is passed, so the bar is indeterminate for as long as runningState
            // stays true.
            if (runningState.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 6.dp))
            }
            // The message is copied into a local first, because MutableState.value cannot be
            // smart-cast to a non-null String.
            val error = errorState.value
            if (error != null) {
                Text(error, Modifier.padding(8.dp), color = Color(0xFFC62828))
                TextButton(onClick = { run() }) {
                    Text("Retry")
                }
            }
            // Weight 1f gives the list the height left below the header, field, progress bar and
            // error, so it scrolls within that space.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = resultsContent,
            )
        }
    }
}
