package com.norletia.pro.ui.menu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.norletia.pro.i18n.AppLang
import com.norletia.pro.ui.overlay.AlertDialog

/**
 * Dismissing or pressing the confirm button closes without changing the language.
 */
@Composable
fun LanguagePicker(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val lang = AppLang
    // remember keeps the list from the first composition, so later changes to AppLang.all() appear
    // only after the picker is recreated.
    val langs = remember { lang.all() }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone) { Text(lang.t("Closure")) } },
        title = { Text(lang.t("Choose language")) },
        text = {
            LazyColumn(modifier = Modifier.height(380.dp)) {
                items(langs) { (code, name) ->
                    Row(modifier = Modifier.fillMaxWidth().clickable {
                        // The language is applied before onDone closes the dialog, so a tap always
                        // selects before closing.
                        lang.select(ctx, code)
                        DebugLogger.i("SoulMenuSheet", "Language -> $code", fp = null)
                        onDone()
                    }.padding(vertical = 10.dp, horizontal = 4.dp)) {
                        // The entry matching lang.code is shown in the accent colour and bold.
                        Text(name, color = if (lang.code == code) RazinaColors.PrimaryCyanDark
                            else RazinaColors.OnSurface, fontWeight = if (lang.code == code) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        },
    )
}
