/*
 * Renders the home header's account control and derives the initials it shows. HomeAccountButton
 * keeps three pieces of Compose state: the loaded initials, a flag for whether the sheet is open,
 * and a reload counter. A LaunchedEffect keyed on the counter calls loadInitials off the main
 * thread. Closing AccountSheet bumps the counter, so the user is read again. loadInitials passes
 * the current non-anonymous user's name and email to accountInitials, which falls back from name
 * words, to the email's first character, to "?".
 */
package com.norletia.pro.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Home-header entry point: shows your initials once signed in, a "Sign in" pill when not.
 * Opens [AccountSheet].
 */
@Composable
fun HomeAccountButton(
    onSync: ((String) -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    var initials by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf(false) }
    // Effect key for the initials load. Each dismiss increments it, which restarts the
    // LaunchedEffect, and 0 marks the very first run.
    var gen by remember { mutableStateOf(0) }
    val context = LocalContext.current

    // Reloads the initials each time the sheet closes; the first load waits briefly.
    LaunchedEffect(gen) {
        if (gen == 0) delay(1500)
        // The load runs on Dispatchers.Default. If gen changes before it finishes, that coroutine
        // is cancelled and its result is never assigned.
        initials = withContext(Dispatchers.Default) { loadInitials(context) }
    }

    // Copies the delegated state into a local so the null check below can smart-cast it.
    val current = initials
    val p = ActiveTrendingTheme.palette
    val signInInk = AccountTheme.signInInk(p)
    // Null means signed out, anonymous, or not loaded yet, so the pill also shows during the first
    // 1.5 s delay.
    if (current != null) {
        Box(
            modifier = modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(AccountTheme.signInBrush(p))
                .border(1.5.dp, Color.White.copy(alpha = 0.8f), CircleShape)
                .clickable { open = true }
                .semantics { contentDescription = "Account"; role = Role.Button },
            contentAlignment = Alignment.Center,
        ) {
            Text(current, color = signInInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    } else {
        Row(
            modifier = modifier
                .clip(RoundedCornerShape(18.dp))
                .background(p.primary.copy(alpha = 0.12f))
                .background(Color.White.copy(alpha = 0.10f))
                .border(0.8.dp, p.primary.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .clickable { open = true }
                .padding(horizontal = 10.dp, vertical = 5.dp)
                .semantics { contentDescription = "Sign in to Active Trending"; role = Role.Button }
                .testTag("home_sign_in"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Icon(Icons.Default.AccountCircle, null, Modifier.size(17.dp), p.primary.copy(alpha = 0.85f))
            Text("Sign in", color = p.primary.copy(alpha = 0.92f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }

    // The sheet exists only while open is true. Its dismiss both hides it and bumps gen to trigger
    // a reload.
    if (open) {
        AccountSheet(
            onDismiss = { open = false; gen++ },
            onSync = onSync,
        )
    }
}

/** Initials of the signed-in (not anonymous) user, or null when signed out. */
internal fun loadInitials(ctx: android.content.Context): String? =
    NorletiaFirebase.user(ctx)?.takeIf { !it.isAnonymous }?.let { accountInitials(it.displayName, it.email) }

fun accountInitials(name: String?, email: String?): String {
    // Trims the name, splits on runs of whitespace and drops empty pieces, so a null or blank name
    // yields no parts. For example, "  ada  lovelace byron" becomes [ada, lovelace, byron].
    val parts = (name?.trim() ?: "").split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Uses the first letter of at most two words, uppercased, so the example gives "AL" and a
    // single-word name gives one letter.
    if (parts.isNotEmpty()) return parts.take(2).joinToString("") { it.first().uppercase() }
    val e = email?.trim().orEmpty()
    if (e.isNotEmpty()) return e.take(1).uppercase()
    // Both name and email are null or blank.
    return "?"
}
