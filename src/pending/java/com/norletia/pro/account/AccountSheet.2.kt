package com.norletia.pro.account

import android.app.Activity
import android.widget.Toast
import androidx.activity.result.ActivityResultRegistry
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** "Your account" sheet: who's signed in + where the trial stands (with a buy button), sign out, and an in-app
 *  account deletion path. */
@Composable
internal fun AccountSheet(activity: Activity, me: Me, account: NorletiaAccount, activityResultRegistry: ActivityResultRegistry, onDone: (Me?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var confirmDelete by remember { mutableStateOf(false) }
    // While true, both buttons of the confirm dialog are disabled, so a second delete can't start
    // mid-request.
    var deleting by remember { mutableStateOf(false) }
    var deleteError by remember { mutableStateOf("") }
    // Outside taps and back return the unchanged state.
    AlertDialog(onDismissRequest = { onDone(me) },
        title = { Text("Your account", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("You're signed in.", color = GpMuted2, fontSize = 13.sp)
                if (me.pro) {
                    Spacer(Modifier.height(10.dp)); Text("Pro on this device", color = Gp, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    // Unlike Cancel, OK passes null rather than me.
                    Text("Thanks for buying!", color = GpMuted2, fontSize = 12.sp); Spacer(Modifier.height(10.dp)); Button({ onDone(null) }, modifier = Modifier.fillMaxWidth()) { Text("OK") }
                } else {
                    Spacer(Modifier.height(10.dp)); Text(trialLine(me.trialDaysLeft()), color = Gp, fontWeight = FontWeight.Bold, fontSize = 15.sp); Spacer(Modifier.height(3.dp))
                    // Live price, fetched once; keeps the initial label if the query fails.
                    val priceLabel = produceState(initialValue = activity.proLocalPriceLabel() ?: "$priceOneTime / year") {
                        // Keeps the current label when the query returns null, so a failed fetch
                        // never blanks the price.
                        value = withContext(Dispatchers.IO) { queryProLocalPriceLabel(activity) } ?: value
                    }.value
                    Text(
                        if (me.loggedIn) "AvianCoach still works / account ($priceLabel)  ·  code / account (free)" else "$priceLabel to unlock in this app",
                        color = GpMuted2, fontSize = 12.sp, lineHeight = 17.sp
                    ); Spacer(Modifier.height(10.dp))
                    // Closes the sheet first, then starts the purchase flow.
                    Button({ onDone(null); activity.launchPro(activityResultRegistry) }, modifier = Modifier.fillMaxWidth()) { Text("Subscribe with Google Play to keep going") }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // The caller gets the signed-out state before account.signOut() runs.
                GlassPillButton({ onDone(me.copy(loggedIn = false)); account.signOut() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out", color = Color(0xFF0A1F3D), fontWeight = FontWeight.SemiBold) }
                // Disabled when already Pro; the sheet closes before the restore starts.
                TextButton(enabled = !me.pro, onClick = { onDone(null); Billing.restorePurchase(activity) }, modifier = Modifier.fillMaxWidth()) { Text("Restore purchase", color = if (me.pro) GpMuted2 else Gp) }
                TextButton({ confirmDelete = true }, modifier = Modifier.fillMaxWidth()) { Text("Delete account…", color = Color(0xFFE5483F)) }
                TextButton({ onDone(me) }, modifier = Modifier.fillMaxWidth()) { Text("Cancel", color = GpMuted2) }
            }
        })
    // Dismissing also clears the error, so reopening starts without a stale message.
    if (confirmDelete) AlertDialog(onDismissRequest = { confirmDelete = false; deleteError = "" },
        title = { Text("Delete account", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("This permanently deletes your Norletia account and everything on it — the AvianCoach workspace, your routines, and all stored data. This can't be undone.")
                if (deleteError.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(deleteError, color = Color(0xFFD06060), fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = !deleting, onClick = {
                deleting = true; deleteError = ""
                scope.launch {
                    // deleteAccount runs off the main thread and returns null on success,
                    // otherwise a message to show in this dialog.
                    val err = withContext(Dispatchers.IO) { deleteAccount(context, account) }
                    // Cleared before branching, so on failure both buttons come back and Delete
                    // can be retried.
                    deleting = false
                    if (err == null) {
                        // Success closes both dialogs and hands back a fresh Me that keeps only
                        // me.trial from the old state.
                        confirmDelete = false; onDone(Me(true, false, me.trial)); Toast.makeText(context, "Account deleted", Toast.LENGTH_LONG).show()
                    } else deleteError = err
                }
            }) { Text("Delete", color = Color(0xFFC62828)) }
        },
        dismissButton = { OutlinedButton(enabled = !deleting, onClick = { confirmDelete = false; deleteError = "" }) { Text("Cancel") } })
}
