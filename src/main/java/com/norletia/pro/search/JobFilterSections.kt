/*
 * Renders a scrollable list of filter sections, one card per entry in JobFilters.sections, where
 * each entry pairs a section key with its built-in options. All selection state lives in the
 * caller's MutableState as a set of encoded strings. Checkbox rows and the free-text entry pass
 * sel.value to a JobFilters helper and replace it only when the helper returns non-null. Custom
 * options are not stored separately but read back from the selected set on each recomposition.
 */
package com.norletia.pro.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norletia.pro.search.engine.JobFilters

@Composable
internal fun FilterSections(sel: MutableState<Set<String>>) {
    LazyColumn {
        // Keying items by section key keeps each card's remembered draft text attached to its
        // section when the list changes.
        items(JobFilters.sections, key = { (sec, _) -> sec }) { (sec, builtIn) ->
            val custom = JobFilters.valuesOf(sel.value, sec).filter { it !in builtIn }
            // Keyed on sec, so the draft resets to empty if this slot is ever recomposed for a
            // different section.
            var search by remember(sec) { mutableStateOf("") }
            Column(
                Modifier.fillMaxWidth().padding(vertical = 6.dp)
                    .clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)
            ) {
                Text(JobFilters.sectionLabels[sec] ?: sec, color = Ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                (builtIn + custom).forEach { opt ->
                    val code = JobFilters.encode(sec, opt)
                    // Read at composition time; the click handlers below send !isOn, so a tap asks
                    // for the opposite of what is currently drawn.
                    val isOn = code in sel.value
                    Row(
                        Modifier.fillMaxWidth().clickable {
                            // The row click and the checkbox share this call, so tapping either
                            // the label or the box toggles the same code.
                            JobFilters.applyToggle(sel.value, code, !isOn)?.let { sel.value = it }
                        }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(checked = isOn, onCheckedChange = {
                            JobFilters.applyToggle(sel.value, code, !isOn)?.let { sel.value = it }
                        })
                        // Only options that come from the selection but not from the built-in list
                        // get the suffix.
                        Text(opt + if (opt in custom) "  (custom)" else "", color = Ink, fontSize = 14.sp)
                    }
                }
                // free-text entry for a value outside the built-in list
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        search, { search = it }, singleLine = true, modifier = Modifier.weight(1f),
                        label = { Text("Type your own, e.g. English Surrey", fontSize = 11.sp) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions {
                            // The text is added first, then the field clears whether or not
                            // addCustom returned a new set.
                            val s = search
                            JobFilters.addCustom(sel.value, sec, s)?.let { sel.value = it }
                            search = ""
                        },
                        textStyle = LocalTextStyle.current.copy(color = Ink),
                    )
                    // Repeats the keyboard Done action so a value can also be added by tapping the
                    // plus icon.
                    IconButton(onClick = {
                        val s = search
                        JobFilters.addCustom(sel.value, sec, s)?.let { sel.value = it }
                        search = ""
                    }) { Icon(Icons.Default.Add, "Add to filter") }
                }
            }
        }
    }
}
