package com.norletia.pro.account

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.norletia.pro.license.Billing
import com.norletia.pro.license.Licensing
import com.norletia.pro.settings.Prefs360
import com.norletia.pro.ui.overlay.AlertDialog
import com.norletia.pro.ui.overlay.Dialog
import com.norletia.pro.ui.overlay.GlassPillButton
import com.norletia.pro.ui.overlay.GlassPopup
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.NorletiaLogo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Optional account sheet: one-tap Google sign-in / sign-up, email log-in / sign-up / password reset,
 * profile, email verification,
 * sign-out and account deletion.
 */
// The account panel renders as a glass card.
@Composable
fun AccountSheet(onDismiss: () -> Unit, onSync: ((String) -> Unit) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Anonymous users count as signed out, and a failure reading the user also falls back to the
    // signed-out view instead of breaking the sheet.
    var user by remember { mutableStateOf(try { NorletiaFirebase.user(ctx)?.takeIf { !it.isAnonymous } } catch (e: Throwable) { null }) }
    var mode by remember { mutableStateOf("login") }
    var draftEmail by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Taken again from each user signed in; while the same user stays, only the refresh button
    // changes it.
    var verified by remember(user) { mutableStateOf(user?.isEmailVerified == true) }
    var cloudSync by remember { mutableStateOf(Prefs360.get(ctx, "cloud_sync")) }
    var updatePush by remember { mutableStateOf(Prefs360.get(ctx, "update_push")) }

    // Notification permission launcher; a denial is reported in the message line.
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) msg = "Notifications are blocked in Android settings."
    }

    // Theme-aware glass tokens.
    val c = ActiveTrendingTheme.palette
    // Keyed on the palette, so a theme change rebuilds the tokens, and they are not rebuilt on
    // every recomposition.
    val tt = remember(c) { AccountTheme.colors(c) }
    val signInBrush = remember(c) { AccountTheme.signInBrush(c) }
    val signInInk = remember(c) { AccountTheme.signInInk(c) }
    val fieldCol = GlassPopup.fieldColors()
    val roundBtn = androidx.compose.material3.ButtonDefaults.buttonColors(
        containerColor = tt.accent, contentColor = tt.onAccent,
        disabledContainerColor = tt.accent.copy(alpha = .35f),
        disabledContentColor = tt.onAccent.copy(alpha = .7f)
    )
    val chipCol = androidx.compose.material3.FilterChipDefaults.filterChipColors(
        labelColor = tt.ink, selectedContainerColor = tt.accent, selectedLabelColor = tt.onAccent
    )
    val switchCol = androidx.compose.material3.SwitchDefaults.colors(
        checkedThumbColor = Color.White, checkedTrackColor = tt.accent,
        uncheckedThumbColor = Color.White, uncheckedTrackColor = Color(0xFFCFE3EA),
        uncheckedBorderColor = Color(0x996CC9D5)
    )

    // Without usePlatformDefaultWidth = false, the platform width cap would override the 0.94
    // fraction below.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .then(with(AccountTheme) { Modifier.accountGlass(p = c, shape = RoundedCornerShape(28.dp)) })
                .testTag("account_panel")
                .verticalScroll(rememberScrollState()).padding(16.dp).imePadding()
        ) {
            // Logo and title badge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
                    .shadow(8.dp, RoundedCornerShape(22.dp))
                    .clip(RoundedCornerShape(22.dp))
                    .background(signInBrush)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                NorletiaLogo("NxT PrO", modifier = Modifier.size(44.dp).clip(CircleShape))
                Spacer(Modifier.width(12.dp))
                Column {
                    Text("NxT PrO account", color = signInInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Optional · one-tap Google sign-in · your free period stays on this phone", color = signInInk.copy(alpha = .85f), fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(12.dp))

            // Where the free period of this phone stands; Restore asks Google Play again.
            val lic = Licensing.state
            val pro = lic.kind == Licensing.Kind.SUBSCRIBED
            if (pro) {
                Text("Pro on this device", color = tt.accent, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            } else if (lic.kind == Licensing.Kind.TRIAL) {
                Text("Free period · ${lic.daysLeft} day${if (lic.daysLeft == 1) "" else "s"} left", color = tt.accent, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
            // Disabled when already Pro.
            TextButton(enabled = !pro, onClick = { Billing.restore() }, modifier = Modifier.fillMaxWidth()) { Text("Restore purchase", color = if (pro) tt.inkMuted else tt.accent) }

            // Update news: subscribes to the push topic (notification permission asked first).
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Update news", modifier = Modifier.weight(1f), color = tt.ink)
                androidx.compose.material3.Switch(
                    checked = updatePush,
                    onCheckedChange = { on ->
                        updatePush = on; Prefs360.set(ctx, Prefs360.UPDATE_PUSH, on)
                        if (on) {
                            if (android.os.Build.VERSION.SDK_INT >= 33) notifPerm.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                            Push.setupLater(ctx)
                        }
                    },
                    colors = switchCol,
                    modifier = Modifier.testTag("account_update_push"),
                )
            }

            // The configured check comes first, so an unconfigured build never shows the profile
            // or the sign-in row.
            if (!NorletiaFirebase.configured) {
                Text("Accounts aren't configured in this build.", color = tt.ink)
            } else if (user != null) {
                // Read once into u so the whole branch renders from one snapshot of the delegated
                // state.
                val u = user!!
                val photo = u.photoUrl
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (photo != null) {
                        AsyncImage(
                            model = photo.toString(), contentDescription = "Profile photo",
                            modifier = Modifier.size(48.dp).clip(CircleShape).testTag("account_photo")
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    Column {
                        Text(u.displayName?.takeIf { it.isNotBlank() } ?: "Signed in", color = tt.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(u.email ?: "", color = tt.inkMuted, fontSize = 13.sp)
                    }
                }
                // Only accounts with the "password" provider get the verification row; Google-only
                // accounts skip it.
                val isEmailUser = u.providerData.any { it.providerId == "password" }
                if (isEmailUser) {
                    if (!verified) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Email not verified", modifier = Modifier.weight(1f), color = Color(0xFFC62828), fontSize = 13.sp)
                            TextButton(onClick = {
                                runAccountAction(scope, { busy = it }, { msg = it }) { NorletiaFirebase.resendVerification(ctx); msg = "Verification email sent" }
                            }, enabled = !busy) { Text("Resend", color = tt.accent) }
                            TextButton(onClick = {
                                runAccountAction(scope, { busy = it }, { msg = it }) {
                                    NorletiaFirebase.reload(ctx)
                                    // Reads the flag from the user object held in state; the user
                                    // is not fetched again here.
                                    verified = user?.isEmailVerified == true
                                    msg = if (verified) "Email verified" else "Still not verified"
                                }
                            }, enabled = !busy) { Text("I've verified — refresh", color = tt.accent) }
                        }
                    } else {
                        Text("✓ Email verified", modifier = Modifier.padding(top = 8.dp), color = Color(0xFF2E7D32), fontSize = 13.sp)
                    }
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = tt.inkMuted.copy(alpha = .25f))
                GlassPillButton(
                    onClick = {
                        msg = null
                        try {
                            // Runs synchronously outside runAccountAction, so no busy indicator is
                            // shown. user is cleared only if signOut returns.
                            NorletiaFirebase.logOut(ctx); user = null; msg = "Signed out"
                        } catch (e: Throwable) {
                            msg = NorletiaFirebase.message(e)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("account_signout")
                ) { Text("Sign out") }
                TextButton(onClick = { confirmDelete = true }) { Text("Delete account") }
            } else {
                // Google sign-in / sign-up; dimmed and not clickable while busy or when unavailable.
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(6.dp, RoundedCornerShape(999.dp))
                        .clip(RoundedCornerShape(999.dp))
                        .background(signInBrush)
                        .border(1.dp, Color.White.copy(alpha = .55f), RoundedCornerShape(999.dp))
                        .then(
                            if (!busy && NorletiaFirebase.googleSignInCapable)
                                Modifier.clickable {
                                    runAccountAction(scope, { busy = it }, { msg = it }) {
                                        // Google sign-in needs the Activity the sheet runs in.
                                        NorletiaFirebase.googleSignIn(com.norletia.pro.keyboard.NxtVoice.activityOf(ctx)!!)
                                        val signInMsg = "Signed in"
                                        // Same anonymous filter as the initial read, so an
                                        // anonymous result keeps the sign-in view.
                                        user = NorletiaFirebase.user(ctx)?.takeIf { u2 -> !u2.isAnonymous }
                                        name = user?.displayName ?: ""
                                        msg = signInMsg
                                    }
                                }
                            else Modifier.alpha(0.5f)
                        )
                        .padding(vertical = 14.dp)
                        .testTag("account_google")
                ) {
                    Text("Sign in / Sign up with Google", color = signInInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                if (!NorletiaFirebase.googleSignInCapable) {
                    Text("Google sign-in isn't set up in this build.", color = tt.inkMuted, fontSize = 12.sp)
                }
                // Email and password: log in, or sign up with a name; the reset mail needs the email alone.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 12.dp)) {
                    androidx.compose.material3.FilterChip(selected = mode == "login", onClick = { mode = "login" }, label = { Text("Log in") }, colors = chipCol)
                    androidx.compose.material3.FilterChip(selected = mode == "signup", onClick = { mode = "signup" }, label = { Text("Sign up") }, colors = chipCol)
                }
                if (mode == "signup") OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true, colors = fieldCol, modifier = Modifier.fillMaxWidth().testTag("account_name"))
                OutlinedTextField(draftEmail, { draftEmail = it }, label = { Text("Email") }, singleLine = true, colors = fieldCol, modifier = Modifier.fillMaxWidth().testTag("account_email"))
                OutlinedTextField(pass, { pass = it }, label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    colors = fieldCol, modifier = Modifier.fillMaxWidth().testTag("account_pass"))
                androidx.compose.material3.Button(
                    enabled = !busy,
                    onClick = {
                        runAccountAction(scope, { busy = it }, { msg = it }) {
                            user = if (mode == "signup") NorletiaFirebase.signUp(ctx, draftEmail, pass, name) else NorletiaFirebase.logIn(ctx, draftEmail, pass)
                            pass = ""
                            msg = if (mode == "signup") "Account created — open the link in the email to verify it" else "Signed in"
                        }
                    },
                    colors = roundBtn,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("account_email_go"),
                ) { Text(if (mode == "signup") "Create account" else "Log in with email") }
                TextButton(enabled = !busy, onClick = {
                    runAccountAction(scope, { busy = it }, { msg = it }) { NorletiaFirebase.resetPassword(ctx, draftEmail); msg = "Password reset email sent" }
                }) { Text("Forgot password?", color = tt.accent) }
            }

            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = tt.accent)
            msg?.let { Text(it, color = tt.ink, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Close", color = tt.ink) }
        }
    }

    // Drawn after the sheet's Dialog so it appears above it; closing it leaves the sheet open.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    runAccountAction(scope, { busy = it }, { msg = it }) {
                        // Order matters: the cloud backup is removed first, so a failure there
                        // leaves the account in place. A failure in deleteAccount after that
                        // leaves the account without its backup. Either failure ends up in the
                        // message line, and user stays set.
                        NorletiaFirebase.deleteCloudBackup(ctx)
                        NorletiaFirebase.deleteAccount(ctx)
                        // Cleared only when both calls return, which switches the sheet to the
                        // sign-in view.
                        user = null
                        msg = "Account deleted"
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel", color = tt.ink) } },
            title = { Text("Delete your account?", color = tt.ink) },
            text = { Text("Your account, its profile and its synced bookmarks/settings in the cloud are deleted permanently. Bookmarks on this phone stay. The free-period record of this phone is kept, so deleting the account does not restart it.", color = tt.ink) },
            containerColor = tt.panel
        )
    }
}

// Marks the sheet busy, clears the message and runs the block; a failure becomes the message.
internal fun runAccountAction(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setMsg: (String?) -> Unit,
    block: suspend () -> Unit
) {
    setBusy(true)
    setMsg(null)
    // busy is set before the coroutine starts, so controls are disabled in the same frame as the
    // tap, before the block runs.
    scope.launch {
        try {
            block()
        } catch (e: Throwable) {
            setMsg(NorletiaFirebase.message(e))
        }
        setBusy(false)
    }
}
