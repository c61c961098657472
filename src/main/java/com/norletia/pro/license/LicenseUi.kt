/*
 * Compose screens that gate the app on licence state and sell subscriptions through Billing.
 * LicenseGate re-runs Licensing.start on every resume and reads Licensing.state. While access
 * isn't allowed it covers the screen with a message chosen by state kind, falling back to the
 * Paywall. Paywall and SubscriptionDialog start purchases through the Activity found for the
 * current context, and show prices and messages from Billing. SubscriptionDialog also shows status
 * text, a Play management link and a usage-statistics switch backed by Usage; PrivacyPolicyDialog
 * hosts the privacy web view.
 */
package com.norletia.pro.license

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.norletia.pro.ui.theme.NorletiaLogo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Accent colour shared by the Retry button, the monthly purchase button and the paywall offer
 * text; Ink is the dark text and secondary button colour.
 */
private val DarkRed = Color(0xFF8B0F14)
private val Ink = Color(0xFF16181D)

@Composable
fun Signature(modifier: Modifier = Modifier, onDark: Boolean = false) {
    Row(
        modifier = modifier.testTag("nxt_signature"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NorletiaLogo("", Modifier.size(18.dp), rotate = true)
        Spacer(Modifier.width(6.dp))
        Text(
            "Crafted by NxT PrO",
            color = if (onDark) Color.White.copy(alpha = .8f) else Color(0xFF5B5F66),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = .6.sp,
        )
    }
}

/** Opens the Play subscription-management screen for this package. */
fun openPlaySubscriptions(ctx: Context) {
    // runCatching drops any failure to start the activity, such as no app able to open the link.
    // FLAG_ACTIVITY_NEW_TASK lets the call work from a non-Activity context.
    runCatching {
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "https://play.google.com/store/account/subscriptions" +
                        "?package=${ctx.packageName}",
                ),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Full-screen gate shown while access isn't allowed. Back sends the task to the
 * background and all touches are consumed by the gate surface.
 */
@Composable
fun LicenseGate() {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on lifecycleOwner, so a new owner gets a fresh observer and the old one is removed. A
    // newly added observer is brought up to the current lifecycle state, so it also sees ON_RESUME
    // right away if the owner is already resumed.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                runCatching { Licensing.start(ctx) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // The effect above is set up before this early exit, so the resume re-check stays registered
    // even while access is allowed.
    val st = Licensing.state

    // Returning here emits no UI and registers no BackHandler, so an allowed state leaves the
    // screen underneath fully usable.
    if (st.allowed) return

    // Back moves the whole task to the background instead of revealing the app. If the context
    // isn't an Activity, the safe cast gives null and back is consumed with no effect.
    BackHandler { (ctx as? Activity)?.moveTaskToBack(true) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFFDF7F7), Color(0xFFF1F3F6))))
            .pointerInput(Unit) { // swallow all touches so nothing behind reacts
                awaitPointerEventScope { while (true) awaitPointerEvent() }
            }
            .testTag("license_gate"),
        contentAlignment = Alignment.Center,
    ) {
        // verticalScroll comes before the inset and content padding, so the padding scrolls with
        // the content, and long text on small screens stays reachable.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            NorletiaLogo("NxT PrO", Modifier.size(86.dp), rotate = true)
            Spacer(Modifier.height(14.dp))
            // Only BLOCKED, TAMPERED and OFFLINE get their own text; any other not-allowed kind
            // lands on the Paywall in its expired wording.
            when (st.kind) {
                Licensing.Kind.BLOCKED -> GateText(
                    "NxT PrO is not available on this device",
                    "Access was turned off by NxT PrO. Contact support@app.example " +
                        "with the Google account you use here.",
                )
                Licensing.Kind.TAMPERED -> GateText(
                    "This copy of NxT PrO was modified",
                    "For your safety it can't run. Please install NxT PrO from Google Play.",
                )
                Licensing.Kind.OFFLINE -> {
                    GateText(
                        "Connect to the internet",
                        "NxT PrO needs to check your access online at least once every 3 days. " +
                            "Turn on Wi-Fi or mobile data, then tap Retry.",
                    )
                    Spacer(Modifier.height(16.dp))
                    // The scope belongs to this OFFLINE branch, so its jobs are cancelled once the
                    // kind changes and the branch leaves composition. Each tap launches a new job,
                    // so quick repeated taps can run several refreshes at once.
                    val scope = rememberCoroutineScope()
                    Button(
                        onClick = { scope.launchRetry(ctx) },
                        colors = ButtonDefaults.buttonColors(containerColor = DarkRed),
                    ) { Text("Retry") }
                }
                else -> Paywall(expired = true)
            }
            Spacer(Modifier.height(26.dp))
            Signature()
        }
    }
}

/** Re-checks the licence on the IO dispatcher, ignoring failures. */
private fun CoroutineScope.launchRetry(ctx: Context): Job = launch(Dispatchers.IO) {
    runCatching { Licensing.refresh(ctx.applicationContext) }
}

@Composable
private fun GateText(title: String, body: String) {
    Text(title, color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    Text(body, color = Color(0xFF454A52), fontSize = 15.sp, textAlign = TextAlign.Center)
}

@Composable
fun Paywall(expired: Boolean) {
    val ctx = LocalContext.current
    // The Activity under the dialog's own context; without one, the purchase buttons do nothing.
    val act = com.norletia.pro.keyboard.NxtVoice.activityOf(ctx)
    GateText(
        if (expired) "Your free period has ended" else "NxT PrO subscription",
        if (expired) "Subscribe to keep using NxT PrO on this phone."
        else "Keep NxT PrO running after your free period.",
    )
    Spacer(Modifier.height(12.dp))
    // This offer text is fixed and does not use Billing.prices, so it can differ from the store
    // prices shown on the buttons below.
    Text(
        "Free for your first 28 days, then ₹12/month or ₹99/year. " +
            "Cancel anytime in Google Play.",
        modifier = Modifier
            .background(Color(0x148B0F14), RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("paywall_offer"),
        color = DarkRed, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(16.dp))

    // prices is looked up by product id. A missing or blank entry falls back to the fixed amount,
    // e.g. no "nxtpro_yearly" entry gives "Subscribe Yearly · ₹99/year".
    val prices = Billing.prices
    Button(
        onClick = { act?.let { Billing.buy(it, "nxtpro_monthly") } },
        modifier = Modifier.fillMaxWidth().testTag("sub_monthly"),
        colors = ButtonDefaults.buttonColors(containerColor = DarkRed),
    ) { Text("Subscribe Monthly · ${prices["nxtpro_monthly"].orEmpty().ifBlank { "₹12" }}/month") }
    Spacer(Modifier.height(8.dp))
    Button(
        onClick = { act?.let { Billing.buy(it, "nxtpro_yearly") } },
        modifier = Modifier.fillMaxWidth().testTag("sub_yearly"),
        colors = ButtonDefaults.buttonColors(containerColor = Ink),
    ) { Text("Subscribe Yearly · ${prices["nxtpro_yearly"].orEmpty().ifBlank { "₹99" }}/year") }
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
        onClick = { act?.let { Billing.buyCoffee(it) } },
        modifier = Modifier.fillMaxWidth().testTag("buy_coffee"),
    ) { Text("☕ Buy me a coffee · ${prices["nxtpro_coffee"].orEmpty().ifBlank { "₹49" }}", color = Ink) }
    // Restore does not need the Activity, so it is the one purchase action that still does
    // something when act is null.
    TextButton(
        onClick = { Billing.restore() },
        modifier = Modifier.testTag("sub_restore"),
    ) { Text("Restore purchases") }
    Text(
        "Payment is handled by Google Play. Subscriptions renew automatically " +
            "until you cancel in Google Play.",
        color = Color(0xFF6B7078), fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
    // The spacer and message appear only while Billing.message is non-null.
    Billing.message?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Ink, fontSize = 13.sp, textAlign = TextAlign.Center) }
}

/** Subscription status and management dialog. */
@Composable
fun SubscriptionDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Runs once each time the dialog enters composition, on the composition's coroutine context
    // rather than the IO dispatcher used by launchRetry.
    LaunchedEffect(Unit) { Licensing.start(ctx) }
    val st = Licensing.state
    // usePlatformDefaultWidth = false makes the 0.94 width fraction below apply to the window
    // width instead of the platform's narrower default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .background(Color.White, RoundedCornerShape(24.dp))
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .testTag("subscription_panel"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Examples: TRIAL with daysLeft 1 gives "Free period · 1 day left", and 3 gives "3
            // days left". For SUBSCRIBED, playProduct "nxtpro_yearly" adds " · Yearly", any other
            // non-empty id adds " · Monthly", and an empty one adds nothing.
            val status = when (st.kind) {
                Licensing.Kind.GRANT -> "Free access · ${st.daysLeft} days left"
                Licensing.Kind.TRIAL -> "Free period · ${st.daysLeft} day${if (st.daysLeft == 1) "" else "s"} left"
                Licensing.Kind.SUBSCRIBED -> "Subscribed${Licensing.playProduct.takeIf { it.isNotEmpty() }?.let { p -> " · " + (if (p == "nxtpro_yearly") "Yearly" else "Monthly") } ?: ""}"
                Licensing.Kind.FREE -> "NxT PrO is free for everyone"
                Licensing.Kind.CHECKING -> "Checking…"
                Licensing.Kind.OFFLINE -> "Connect to the internet to check"
                else -> "Free period ended"
            }
            Text(status, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("sub_status"))

            Spacer(Modifier.height(12.dp))
            // FREE and CHECKING show only the coffee offer. Every other kind shows the Paywall, or
            // the plain offer text when SUBSCRIBED, followed by the Play management link.
            if (st.kind == Licensing.Kind.FREE || st.kind == Licensing.Kind.CHECKING) {
                Text(
                    "Enjoying NxT PrO? You can support it with a coffee.",
                    color = Color(0xFF6B7078), fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { com.norletia.pro.keyboard.NxtVoice.activityOf(ctx)?.let { Billing.buyCoffee(it) } },
                    modifier = Modifier.fillMaxWidth().testTag("buy_coffee"),
                ) { Text("☕ Buy me a coffee", color = Ink) }
                Billing.message?.let { Spacer(Modifier.height(8.dp)); Text(it, color = Ink, fontSize = 13.sp, textAlign = TextAlign.Center) }
            } else {
                if (st.kind != Licensing.Kind.SUBSCRIBED) {
                    Paywall(expired = false)
                } else {
                    Text(
                        "Free for your first 28 days, then ₹12/month or ₹99/year. " +
                            "Cancel anytime in Google Play.",
                        color = Color(0xFF6B7078), fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // This link opens the general subscriptions page without a package parameter,
                // unlike openPlaySubscriptions; runCatching drops any launch failure.
                TextButton(onClick = {
                    runCatching {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }) { Text("Manage in Google Play") }
            }

            // ── Privacy ──────────────────────────────────────────────
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            // remember has no key, so Usage.enabled is read once per dialog appearance. Changes
            // made elsewhere while the dialog is open are not shown.
            val usageEnabled = remember { mutableStateOf(Usage.enabled(ctx)) }
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text("Usage statistics", color = Ink)
                    Text("Daily counts of which features are opened. Never URLs or what you type.",
                        color = Color(0xFF6B7078), fontSize = 11.sp)
                }
                // On toggle the preference is saved first, then the switch state updates.
                // Usage.disable runs only when turning the switch off.
                Switch(
                    checked = usageEnabled.value,
                    onCheckedChange = {
                        Usage.setEnabled(ctx, it); usageEnabled.value = it
                        if (!it) Usage.disable(ctx)
                    },
                    modifier = Modifier.testTag("usage_switch"),
                )
            }

            Spacer(Modifier.height(10.dp))
            Signature()
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Done") }
        }
    }
}

/** In-app privacy policy dialog. */
@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .fillMaxHeight(0.9f)
                .background(Color.White, RoundedCornerShape(20.dp))
                .padding(8.dp)
                .testTag("privacy_panel"),
        ) {
            // AndroidView calls the PrivacyPolicyWebView factory once to create the view.
            // weight(1f) gives it all the height left after the Done button, so the button stays
            // on screen.
            AndroidView(
                factory = PrivacyPolicyWebView,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Done") }
        }
    }
}
