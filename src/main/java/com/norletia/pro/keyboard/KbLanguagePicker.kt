/*
 * Shows a dialog for choosing which keyboard languages are enabled, with a search box that filters
 * the list. The picks live in a local state list seeded from KbLangs.enabled. They are saved
 * through NxtKb.setLanguages when the dialog closes, whether by Done or by dismissal. Each row
 * toggles one language code, and kindNote labels the row with how that language is typed.
 */
package com.norletia.pro.keyboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.overlay.AlertDialog

/** Choose which languages are on the \uD83C\uDF10 key. */
@Composable
fun KbLanguagePicker(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Seeded once from the enabled codes; as a snapshot state list, every add or remove recomposes
    // the rows that read it.
    val chosen = remember { mutableStateListOf<String>().apply { addAll(KbLangs.enabled.map { it.code }) } }
    var q by remember { mutableStateOf("") }
    // Keyed on q, so the search reruns only when the query text changes, not on every toggle.
    val shown = remember(q) { KbLangs.search(q) }

    // Dismissal saves too, so closing the dialog by tapping outside keeps the picks; toList passes
    // a plain copy rather than the live state list.
    AlertDialog(onDismissRequest = { NxtKb.setLanguages(ctx, chosen.toList()); onDone() },
        confirmButton = { TextButton(onClick = { NxtKb.setLanguages(ctx, chosen.toList()); onDone() }, modifier = Modifier.testTag("kblang_done")) { Text("Done") } },
        title = { Text("\uD83C\uDF10 Languages on the key") },
        text = {
            Column {
                OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().testTag("kblang_search"),
                    placeholder = { Text("Search ${KbLangs.ALL.size} languages…") }, singleLine = true)
                Text("${chosen.size} on the \uD83C\uDF10 key \u00b7 ${KbLangs.ALL.size} languages", fontSize = 11.sp, modifier = Modifier.padding(vertical = 4.dp))
                LazyColumn(Modifier.height(360.dp)) {
                    // Keying rows by code keeps each row's identity stable as the filtered list
                    // shrinks or grows.
                    items(shown, key = { it.code }) { l ->
                        val on = chosen.contains(l.code)
                        // Removal is refused while only one language is chosen, so at least one
                        // always stays; with chosen = [en], tapping en does nothing.
                        Row(Modifier.fillMaxWidth().clickable { if (on) { if (chosen.size > 1) chosen.remove(l.code) } else chosen.add(l.code) }
                            .testTag("kblang_" + l.code).padding(vertical = 6.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            Text("${l.label}  ${l.englishName}", fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
                            Text(kindNote(l), fontSize = 10.sp)
                            // Repeats the row's click logic, so both must change together.
                            Switch(on, { if (on) { if (chosen.size > 1) chosen.remove(l.code) } else chosen.add(l.code) }, Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        })
}

fun kindNote(l: KbLang): String = when (l.kind) {
    KbLang.Kind.AVRO_BN, KbLang.Kind.AVRO_HI, KbLang.Kind.INDIC -> "phonetic (type in Latin letters)"
    KbLang.Kind.PINYIN -> "pinyin \u2192 characters"
    KbLang.Kind.KANA -> "romaji \u2192 kana (no kanji)"
    KbLang.Kind.HANGUL -> "2-set Hangul"
    KbLang.Kind.ETHIOPIC -> "phonetic (SERA)"
    // Which note DIRECT gets depends only on whether the layout defines shiftRows.
    KbLang.Kind.DIRECT -> if (l.layout.shiftRows != null) "own letters (\u21e7 = more letters)" else "own layout \u00b7 long-press for accents"
}
