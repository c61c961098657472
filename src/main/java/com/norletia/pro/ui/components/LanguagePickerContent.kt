/*
 * Builds the body of the language picker: a header with the number of offered languages, a field
 * for the text to translate or speak, a filter field, and a lazy list of matching languages. Both
 * fields write straight into MutableState holders that the caller owns. Reading those values here
 * makes each keystroke recompose this content and refilter the list. When translateTypedText is
 * false, only languages whose codes LangCodes.translatable accepts are offered, in both the count
 * and the list. The rows come from LanguageListBuilder, which gets the filtered list, the selected
 * code, onSelect and the typed state.
 */
package com.norletia.pro.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.norletia.pro.data.model.WorldLanguages
import com.norletia.pro.lang.LangCodes
import com.norletia.pro.ui.theme.NorletiaColors

/**
 * Card body of [LanguagePickerDialog]: title row with the language count,
 * the typed-text and filter fields, and the filtered language list.
 */
@Composable
internal fun ColumnScope.LanguagePickerContent(
    translateTypedText: Boolean,
    onDismiss: () -> Unit,
    typed: MutableState<String>,
    langFilter: MutableState<String>,
    selectedCode: String,
    onSelect: (String, String) -> Unit,
) {
    // Remembered value-change callbacks for the two text fields.
    val typedFieldOnValueChange = remember { { value: String -> typed.value = value } }
    val filterFieldOnValueChange = remember { { value: String -> langFilter.value = value } }

    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title counts every offered language; the filter query is not applied.
            val languagePickerCount = if (translateTypedText) {
                // With typed-text translation on, every entry in WorldLanguages.all counts; for
                // example, 200 entries give "Languages (200)".
                WorldLanguages.all.size
            } else {
                // Otherwise only codes that LangCodes.translatable accepts are counted, which is
                // the same rule as the first filter on the list below.
                WorldLanguages.all.count { LangCodes.translatable(it.code) }
            }
            // Giving the title weight(1f) makes it take the spare width, which pushes the close
            // button to the end of the row.
            Text(
                "Languages (${languagePickerCount})",
                modifier = Modifier.weight(1f),
                color = NorletiaColors.onCard,
                fontWeight = FontWeight.Bold,
            )
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) }
        }

        // Field 1 — typed-text field.
        OutlinedTextField(
            value = typed.value,
            onValueChange = typedFieldOnValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Text to translate / speak") },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(onAny = {}),
            singleLine = true,
            colors = fieldColors(),
        )

        Spacer(Modifier.height(6.dp))

        // Field 2 — language filter.
        OutlinedTextField(
            value = langFilter.value,
            onValueChange = filterFieldOnValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Filter (e.g. pt, Brazil)") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(onAny = {}),
            singleLine = true,
            colors = fieldColors(),
        )

        Spacer(Modifier.height(8.dp))

        // The filter value is read once, so every predicate in the chain checks the same query. A
        // blank query, whether empty or only spaces, lets every offered language through. Matching
        // is a case-insensitive substring test, so "bra" matches a language whose countries
        // include "Brazil", and "pt" matches code "pt" and also any name that contains "pt".
        val filterQuery = langFilter.value
        // Offered languages matching the filter by name, native name, code or country.
        val langList = WorldLanguages.all
            .filter { translateTypedText || LangCodes.translatable(it.code) }
            .filter { c ->
                filterQuery.isBlank() ||
                    c.name.contains(filterQuery, ignoreCase = true) ||
                    c.nativeName.contains(filterQuery, ignoreCase = true) ||
                    c.code.contains(filterQuery, ignoreCase = true) ||
                    c.countries.any { it.contains(filterQuery, ignoreCase = true) }
            }
            .sortedBy { it.name }

        // weight(1f) gives the list only the height left after the header and fields, so long
        // results scroll inside it and do not push the fields away.
        LazyColumn(
            modifier = Modifier.weight(1f),
            content = LanguageListBuilder(langList, selectedCode, onSelect, translateTypedText, typed),
        )
    }   // end Column
}
