/*
 * Draws two Compose panes: a tappable list of past calculations read from CalcHistory, and a unit
 * converter with one tab per Units category plus weight-to-volume and currency tabs. The converter
 * keeps its category, input text and chosen units in remembered state. It parses the input and
 * builds the result string on every recomposition, so the output follows each keystroke. A private
 * Picker pairs a button with SolidDropdownMenu to pick an id from id/label pairs. Currency rates
 * are fetched the first time the currency tab opens and reused after that.
 */
package com.norletia.pro.calc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.SolidDropdownMenu
import com.norletia.pro.ui.theme.Glass

/** Compose parts of the unit converter and calculation history. */

@Composable
fun CalcHistoryPane(onPick: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().heightIn(max = 360.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // The empty message and the clear button exclude each other, so the pane shows exactly one
        // of them.
        if (CalcHistory.items.isEmpty())
            Text("No calculations yet.", color = Glass.inkMuted, fontSize = 13.sp)
        // Only the first 50 entries are listed. A tap passes onPick the text after the last " = ",
        // so "2 + 3 = 5" yields "5". An entry without " = " is passed whole.
        for (item in CalcHistory.items.take(50)) {
            Text(
                item,
                color = Glass.ink,
                fontSize = 14.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPick(item.substringAfterLast(" = ")) }
                    .padding(vertical = 6.dp)
            )
        }
        if (CalcHistory.items.isNotEmpty()) {
            TextButton(onClick = { CalcHistory.clear() }) {
                Text("Clear history")
            }
        }
    }
}

@Composable
private fun Picker(
    label: String,
    options: List<Pair<String, String>>, // id to label
    sel: String,
    onSel: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // When sel matches no id, for example the empty from/to of the density tab, the button
            // falls back to the placeholder label.
            Text(options.firstOrNull { it.first == sel }?.second ?: label,
                color = Glass.ink, fontSize = 12.sp, maxLines = 1)
        }
        SolidDropdownMenu(open, { open = false }) {
            for ((id, lab) in options)
                // The id is reported before the menu closes, so the caller sees the choice in the
                // same click.
                DropdownMenuItem(text = { Text(lab) }, onClick = { onSel(id); open = false })
        }
    }
}

@Composable
fun UnitConverterPane() {
    val ctx = LocalContext.current
    var cat by remember { mutableStateOf("area") }
    var input by remember { mutableStateOf("1") }
    // Currency codes act as both id and label. Density has no unit list because it uses the
    // substance picker instead.
    val catUnits: List<Pair<String, String>> =
        when (cat) {
            "currency" -> Currency.common.map { it to it }
            "density" -> emptyList()
            else -> Units.category(cat).units.map { it.id to it.name }
        }
    // Keyed on cat, so from and to reset to defaults on each tab change: area uses bigha_wb to
    // sqft, currency uses USD to INR, and others take the first two units. A category with a
    // single unit leaves to as "".
    var from by remember(cat) { mutableStateOf(
        when (cat) { "currency" -> "USD"; "area" -> "bigha_wb"; "density" -> ""; else -> catUnits.firstOrNull()?.first ?: "" } ) }
    var to by remember(cat) { mutableStateOf(
        when (cat) { "currency" -> "INR"; "area" -> "sqft"; "density" -> ""; else -> catUnits.getOrNull(1)?.first ?: "" } ) }
    // Index into Units.densities. It is not keyed on cat, so the chosen substance survives tab
    // switches.
    var dens by remember { mutableStateOf(0) }
    var kgToL by remember { mutableStateOf(true) }

    // live currency rates, loaded once when the currency tab is opened
    var rates by remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    var ratesNote by remember { mutableStateOf("") }
    // Runs on every tab change, but the isEmpty guard limits the fetch to the first visit. If the
    // fetch returns an empty map, the next visit to the tab tries again.
    LaunchedEffect(cat) {
        if (cat == "currency" && rates.isEmpty()) {
            val (r, note) = com.norletia.pro.calc.Currency.rates(ctx)
            rates = r; ratesNote = note
        }
    }

    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            val tabs = Units.categories.map { it.id to it.name } + listOf("density" to "Weight ↔ volume", "currency" to "Currency")
            for ((id, name) in tabs) {
                FilterChip(
                    selected = cat == id,
                    onClick = { cat = id },
                    label = { Text(name, fontSize = 12.sp) },
                    modifier = Modifier.padding(end = 6.dp)
                )
            }
        }
        // The base tab needs letters for digits above 9, so it gets an ASCII keyboard instead of a
        // decimal one.
        OutlinedTextField(
            value = input,
            onValueChange = { input = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Value") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (cat == "base") KeyboardType.Ascii else KeyboardType.Decimal
            )
        )
        // Commas are stripped so "1,000" parses as 1000.0. Text that won't parse gives null, which
        // shows as "—".
        val n = input.replace(",", "").toDoubleOrNull()
        val out: String = when {
            cat == "density" -> {
                // Picker ids are list indices as strings, converted back with toInt.
                Picker("Substance", Units.densities.mapIndexed { i, p -> i.toString() to "${p.first} (${p.second} kg/L)" }, dens.toString(), { dens = it.toInt() }, Modifier.fillMaxWidth().padding(top = 6.dp))
                Row { FilterChip(kgToL, { kgToL = true }, { Text("kg → L") }); Spacer(Modifier.width(6.dp)); FilterChip(!kgToL, { kgToL = false }, { Text("L → kg") }) }
                val d = Units.densities[dens].second
                if (n == null) "—" else if (kgToL) "${Units.fmt(n)} kg = ${Units.fmt(Units.kgToLitres(n, d))} L"
                else "${Units.fmt(n)} L = ${Units.fmt(Units.litresToKg(n, d))} kg"
            }
            else -> {
                Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Picker("From", catUnits, from, { from = it }, Modifier.weight(1f))
                    TextButton(onClick = { val t = from; from = to; to = t }) {
                        Text("⇄") }
                    Picker("To", catUnits, to, { to = it }, Modifier.weight(1f))
                }
                when {
                    // Base conversion works on the raw text rather than n, since digits may be
                    // letters. The unit ids are treated as radixes, and a null result shows
                    // "invalid number".
                    cat == "base" -> Units.base(input, from.toInt(), to.toInt()) ?: "invalid number"
                    // With rates ready, 1234.5 to INR shows "1,234.50 INR  (note)". While convert
                    // returns null, the note is shown, or "loading rates…" if the note is blank.
                    cat == "currency" && n != null ->
                        com.norletia.pro.calc.Currency.convert(rates, n, from, to)
                            ?.let { "%,.2f %s".format(it, to) + "  (" + ratesNote + ")" }
                            ?: ratesNote.ifBlank { "loading rates…" }
                    // Any other category formats the converted number and appends the target
                    // unit's display name.
                    n == null -> "—"
                    else -> Units.fmt(Units.convert(cat, n, from, to)) + " " + catUnits.firstOrNull { it.first == to }?.second.orEmpty()
                }
            }
        }
        Text(out, color = Glass.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 10.dp))
    }
}
