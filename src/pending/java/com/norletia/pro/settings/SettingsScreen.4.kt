package com.norletia.pro.settings

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ai.GrokClient
import com.norletia.pro.ai.SecureKeyField
import com.norletia.pro.ui.overlay.GlassPopup
import com.norletia.pro.ui.theme.NorletiaColors
import kotlinx.coroutines.launch

/**
 * Key entry for one AI provider: shows where the key comes from, takes a new key and
 * offers saving, removing and testing it.
 */
@Composable
private fun AiKeyRow(
    name: String,
    hint: String,
    source: (Context) -> String,
    store: SecureKeyField,
    test: suspend (Context) -> GrokClient.Result,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The source is read only once per composition lifetime, so every action that changes the
    // stored key must assign src again to refresh the label and the button states.
    var src by remember { mutableStateOf(source(context)) }
    var input by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }

    // Any source value other than these two reads as not set.
    val label = when (src) {
        "custom" -> "your key (saved encrypted)"
        "built-in" -> "built-in key"
        else -> "not set"
    }
    Text("$name API key: $label", Modifier.padding(top = 6.dp), color = NorletiaColors.onCard, fontSize = 14.sp)

    OutlinedTextField(
        value = input,
        onValueChange = { input = it.trim() },
        placeholder = { Text(hint) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        colors = GlassPopup.fieldColors(),
    )
    Row {
        TextButton(
            onClick = {
                if (input.isNotBlank()) {
                    status = if (store.save(context, input)) "Saved." else "Could not save the key on this device."
                    // The field is cleared even when saving fails, so the key never stays on
                    // screen.
                    input = ""
                    src = source(context)
                }
            },
            enabled = input.isNotBlank(),
        ) { Text("Save") }
        // Removal saves an empty string, then reads the source again, because a built-in key may
        // still apply after the custom one is gone.
        TextButton(
            onClick = {
                store.save(context, "")
                src = source(context)
                status = if (src == "none") "Key removed." else "Using the built-in key."
            },
            enabled = src == "custom",
        ) { Text("Remove") }
        TextButton(
            onClick = {
                status = "Testing…"
                scope.launch {
                    // Only the first 60 characters of the reply are shown.
                    status = when (val r = test(context)) {
                        is GrokClient.Result.Ok -> "✓ Working. Grok replied: “${r.text.take(60)}”"
                        is GrokClient.Result.Fail -> "✗ ${r.message}"
                    }
                }
            },
            enabled = src != "none",
        ) { Text("Test") }
    }
    if (status.isNotBlank()) {
        Text(status, color = NorletiaColors.textMuted, fontSize = 12.sp)
    }
}
