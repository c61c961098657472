/*
 * Runs the first-use flow as a Compose gate. Onboarding decides from remembered state whether to
 * show the Google sign-in screen, the language picker, or nothing once both are settled. Sign-in
 * state comes from NorletiaFirebase. The "later" choice comes from an AppLang session flag and a
 * private preferences file, and language completion comes from AppLang. Callbacks from
 * SignInScreen and AppLanguagePicker flip Onboarding's local state, which recomposes into the next
 * gate, and after each composition the result goes to OnboardState.finished. AppLanguagePicker can
 * also be shown as a dialog when firstRun is false.
 */
package com.norletia.pro.onboard

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.norletia.pro.account.AccountTheme
import com.norletia.pro.account.NorletiaFirebase
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import com.norletia.pro.ui.theme.NorletiaLogo

import kotlinx.coroutines.launch

// The onboarding gates, in order, until first use is complete:
//  1. SIGN IN – Google. Skipped when already signed in, when Firebase is unconfigured,
//     or once the user chose "later".
//  2. APP LANGUAGE – a searchable list of the languages in AppLang.LANGS.
// Finished flag = true once both steps are done. Nothing is shown while the intro runs.
@Composable
fun Onboarding(introRunning: Boolean) {
  if (introRunning) return
  val ctx = LocalContext.current
  // If the sign-in check throws, the user is treated as signed in, so a failing check skips the
  // sign-in gate instead of blocking onboarding.
  var signedIn by remember { mutableStateOf(runCatching { NorletiaFirebase.signedIn(ctx) }.getOrElse { true }) }
  val prefs = remember { ctx.getSharedPreferences("nxt_onboard", android.content.Context.MODE_PRIVATE) }
  // The session flag covers the current process and the stored preference keeps the choice across
  // restarts; either one alone suppresses the sign-in screen.
  var later by remember { mutableStateOf(AppLang.laterThisSession || prefs.getBoolean("signin_later", false)) }
  var langDone by remember { mutableStateOf(AppLang.chosen(ctx)) }

  // Sign-in comes first, and the language gate below is reached only when this is false. For
  // example, signed out with no "later" and Firebase configured gives sign-in, while "Not now"
  // with no chosen language gives the picker.
  val showSignIn = !signedIn && !later && NorletiaFirebase.configured
  val showLanguage = !langDone
  val stillOnboarding = showSignIn || showLanguage

  // SideEffect runs after every successful composition, so OnboardState.finished follows the
  // current gates and can turn back to false if a gate reappears. Because of the early return on
  // introRunning, it keeps its previous value while the intro runs.
  SideEffect { OnboardState.finished = !stillOnboarding }

  if (showSignIn) {
    // Setting the session flag, the stored preference and the local state together keeps all three
    // sources read for later in agreement; the local assignment is what triggers recomposition
    // into the next gate.
    SignInScreen(onSigned = { signedIn = true }, onLater = {
      AppLang.laterThisSession = true
      prefs.edit().putBoolean("signin_later", true).apply()
      later = true
    })
  } else if (showLanguage) {
    AppLanguagePicker(firstRun = true, onDone = { langDone = true })
  }
}

@Composable
fun SignInScreen(onSigned: () -> Unit, onLater: () -> Unit) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  var busy by remember { mutableStateOf(false) }
  var err by remember { mutableStateOf<String?>(null) }
  val pal = ActiveTrendingTheme.palette
  // The colors are rebuilt only when the active palette object changes.
  val T = remember(pal) { AccountTheme.colors(pal) }
  // System back acts the same as "Not now", so back always moves past this gate rather than
  // leaving it.
  BackHandler { onLater() }

  val bg = Brush.verticalGradient(listOf(Color(0xFF0E1324), Color(0xFF1B2440), Color(0xFF0E1324)))
  Box(
    Modifier
      .fillMaxSize()
      .background(bg)
      .clickable(enabled = false) { }
      .testTag("signin_screen"),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      Modifier
        .fillMaxWidth(0.88f)
        .widthIn(max = 420.dp)
        .systemBarsPadding(),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      NorletiaLogo("NxT PrO", Modifier.size(112.dp))
      Spacer(Modifier.height(14.dp))
      Text("Welcome to NxT PrO", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
      Text(
        "Sign in or create your account in one tap.",
        color = Color(0xFFB8C0DA), fontSize = 14.sp, textAlign = TextAlign.Center,
        modifier = Modifier.padding(top = 6.dp),
      )
      Spacer(Modifier.height(28.dp))

      // Sign-in needs an Activity; if the context is not one, the tap does nothing and busy stays
      // false.
      Button(
        onClick = {
          val activity = ctx as? Activity ?: return@Button
          busy = true; err = null
          scope.launch {
            // Success and failure both end by clearing busy on the next step. An exception without
            // a message leaves err null, so no error text appears.
            runCatching { NorletiaFirebase.googleSignIn(activity) }
              .onSuccess { onSigned() }
              .onFailure { err = it.message }
            busy = false
          }
        },
        enabled = !busy && NorletiaFirebase.googleSignInCapable,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF1F1F1F)),
        modifier = Modifier.fillMaxWidth().height(52.dp).testTag("signin_google"),
      ) { Text("Continue with Google", fontWeight = FontWeight.SemiBold) }

      if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 14.dp), color = T.accent)
      err?.let { Text(it, color = Color(0xFFFFB4A9), fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp)) }

      Spacer(Modifier.height(22.dp))
      Text(
        "By continuing you agree to the Privacy Policy.",
        color = Color(0xFF8E97B5), fontSize = 11.sp,
        modifier = Modifier.clickable {
          // Any failure to start the viewer, such as no app handling ACTION_VIEW, is swallowed.
          // NEW_TASK lets the start work from a non-Activity context.
          runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/privacy")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        },
      )

      Spacer(Modifier.height(36.dp))
      TextButton(onClick = onLater, modifier = Modifier.testTag("signin_later")) {
        Text("Not now", color = Color(0xFFB4AED2), fontSize = 14.sp)
      }
    }
  }
}

// ── Per-app language picker ──────────────────────────────────────────────────
// Lists every language from AppLang.LANGS plus searchable filtering. firstRun=true
// renders it inline (onboarding gate); false shows it in a full-width dialog.
@Composable
fun AppLanguagePicker(firstRun: Boolean, onDone: () -> Unit) {
  val ctx = LocalContext.current
  var query by remember { mutableStateOf("") }
  // This is read once when the picker enters composition and is not refreshed after AppLang.apply.
  // The check mark therefore shows the language that was active when the picker opened.
  val current = remember { AppLang.tag(ctx) }

  // This is recomputed only when query changes. A row matches when its name or secondary label
  // contains the query anywhere, or its tag starts with it, all ignoring case. A blank or
  // whitespace-only query shows the full list.
  val filtered = remember(query) {
    if (query.isBlank()) AppLang.LANGS
    else AppLang.LANGS.filter {
      it.second.contains(query, ignoreCase = true) ||
        it.third.contains(query, ignoreCase = true) ||
        it.first.startsWith(query, ignoreCase = true)
    }
  }

  // Only the dialog form handles back; the inline onboarding form registers no back handler of its
  // own.
  if (!firstRun) BackHandler { onDone() }

  val picker: @Composable () -> Unit = {
    Column(
      Modifier
        .fillMaxSize()
        .background(Color(0xFF0E1324))
        .systemBarsPadding()
        .padding(16.dp)
        .testTag("lang_picker"),
    ) {
      Text(
        "Choose your language",
        color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
      )
      Text(
        if (firstRun) "You can change it later in Settings." else "App language",
        color = Color(0xFFB8C0DA), fontSize = 13.sp,
      )
      Spacer(Modifier.height(10.dp))
      OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        placeholder = { Text("Search language") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
          focusedTextColor = Color.White, unfocusedTextColor = Color.White,
          cursorColor = Color.White,
        ),
      )
      Spacer(Modifier.height(8.dp))
      // The weight gives the list the height that is left over, keeping the button row below it on
      // screen.
      LazyColumn(Modifier.weight(1f)) {
        // Tags serve as item keys, so each first value in AppLang.LANGS must be unique.
        items(filtered, key = { it.first }) { row ->
          val selected = row.first == current
          Row(
            Modifier
              .fillMaxWidth()
              .clickable {
                // The tapped tag is applied before onDone, so the new language is already set when
                // the caller closes the picker.
                AppLang.apply(ctx, row.first)
                onDone()
              }
              .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Column(Modifier.weight(1f)) {
              Text(row.second, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
              Text(
                row.third,
                color = if (selected) Color.White else Color(0xFF8E87B0),
                fontSize = 12.sp,
              )
            }
            Icon(
              if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
              contentDescription = null,
              tint = if (selected) Color.White else Color(0xFF6E6692),
            )
          }
        }
      }
      if (!firstRun) {
        TextButton(onClick = onDone, modifier = Modifier.align(Alignment.End)) {
          Text("Done", color = Color.White)
        }
      } else {
        // Skip writes the already-active tag through the same apply path that a row tap uses, so
        // skipping finishes the step the same way a choice does.
        TextButton(
          onClick = {
            // Explicit "keep current app language".
            AppLang.apply(ctx, current)
            onDone()
          },
          modifier = Modifier.align(Alignment.End),
        ) { Text("Skip", color = Color(0xFFB4AED2)) }
      }
    }
  }

  // Onboarding renders the picker directly in its screen. Otherwise it sits in a Dialog with the
  // platform default width turned off, so fillMaxSize can span the window.
  if (firstRun) {
    picker()
  } else {
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) { picker() }
  }
}
