/*
 * Builds the browser's settings page as one long vertically scrolling column of sections, each
 * opened by a translated Group heading and filled with ToggleRow, LinkRow, chips and sliders.
 * Values come from three places: BrowserUiState, app-wide objects such as NextGen, GlassTint,
 * NxtKb, Licensing, SecureDns and DataSaver, and the Prefs360 store. Changes go back through
 * BrowserViewModel extension functions, those objects' setters or Prefs360, so this screen keeps
 * no settings of its own. Dialogs and sheets open and close through remembered Boolean flags that
 * are local to this composition. WorldStyleGallery and StyleCell supply the searchable style
 * picker, and AiModeRow and AiKeyRow are self-contained AI controls built the same way.
 */
package com.norletia.pro.settings

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletia.pro.ai.AiRouter
import com.norletia.pro.ai.GrokClient
import com.norletia.pro.ai.SecureKeyField
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.clearSearchMemory
import com.norletia.pro.browser.cloudSync
import com.norletia.pro.browser.newTorTab
import com.norletia.pro.browser.openAdBlockSheet
import com.norletia.pro.browser.openAddPageSheet
import com.norletia.pro.browser.openSafeModePanel
import com.norletia.pro.browser.resetPersonalization
import com.norletia.pro.browser.selectPremiumTheme
import com.norletia.pro.browser.setAdBlock
import com.norletia.pro.browser.setDesktopMode
import com.norletia.pro.browser.setSecureDns
import com.norletia.pro.browser.toggleEnginePicker
import com.norletia.pro.datasaver.DataSaver
import com.norletia.pro.i18n.AppLang
import com.norletia.pro.license.PrivacyPolicyDialog
import com.norletia.pro.license.SubscriptionDialog
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.ui.overlay.Dialog
import com.norletia.pro.ui.overlay.GlassPopup
import com.norletia.pro.ui.theme.NorletiaColors
import com.norletia.pro.ui.theme.WorldStyles
import kotlinx.coroutines.launch

/**
 * Draws every settings section in a fixed top-to-bottom order. Each row reads its current value on
 * every recomposition and writes through a vm call, an object setter or Prefs360. Toggles that
 * copy their value into remember state show the flip at once and only read the stored value again
 * when this screen is composed anew.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable fun SettingsScreen(state: BrowserUiState, vm: BrowserViewModel,
    onOpenExtensions: () -> Unit, onOpenBookmarks: () -> Unit, onOpenHistory: () -> Unit,
    onOpenDownloads: () -> Unit = {}, onOpenTranslator: () -> Unit = {},
    onOpenTts: () -> Unit = {}) {
    // Falls back to null when no tab has the active id, and inIncognito is then false.
    val cur = state.tabs.find { it.id == state.activeTabId }
    val inIncognito = cur?.isIncognito == true
    // Counts only the bookmarks whose incognito flag matches the active tab. With 3 private and 5
    // normal bookmarks, an incognito tab shows "Private Bookmarks (3)" and a normal tab shows
    // "Bookmarks (5)".
    val sessionBookmarks = state.bookmarks.count { it.isIncognito == inIncognito }
    // The gradient comes before verticalScroll, so it fills the visible viewport and stays still.
    // The padding comes after it, so the padding belongs to the scrolled content.
    Column(Modifier.fillMaxSize()
        .background(androidx.compose.ui.graphics.Brush.verticalGradient(
            listOf(androidx.compose.ui.graphics.Color(0xFFF4FBFD),
                androidx.compose.ui.graphics.Color(0xFFE3F4F8),
                androidx.compose.ui.graphics.Color(0xFFF7FBFF))))
        .verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Settings", color = NorletiaColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        val gen = NextGen
        // Live Data Saver snapshot for the saved-data totals below.
        val saverSnap by DataSaver.snapshot.collectAsState()
        // Declared outside the Appearance block because the weather link and its dialog at the end
        // of that block share it.
        var showWxMenu by remember { mutableStateOf(false) }

        if (true) {
            Group("Appearance")
            // Dynamic Background, theme typography and app-like mode are independent toggles.
            ToggleRow("Dynamic Background (new photo on every Home open)", gen.dynamicBackground) { gen.updateDynamicBackground(it) }
            ToggleRow("Theme typography for the NxT PrO wordmark", gen.brandFonts) { gen.updateBrandFonts(it) }
            ToggleRow("App-like mode", gen.appLike) { gen.updateAppLike(it) }
            // Shows the current premium theme; tapping opens the themes picker.
            var themePickerOpen by remember { mutableStateOf(false) }
            // The label shows the active theme's display name and the size of premiumCycle. With
            // 12 entries it reads "choose from 12".
            LinkRow("Themes — ${com.norletia.pro.ui.theme.TrendingPalettes
                .displayName(state.trendingThemeId)} (choose from ${com.norletia.pro.ui.theme.TrendingPalettes.premiumCycle.size})") { themePickerOpen = true }
            // Only onDismiss clears the flag. Picking a theme calls selectPremiumTheme but leaves
            // the dialog open.
            if (themePickerOpen) {
                com.norletia.pro.ui.theme.ThemePickerDialog(
                    currentId = state.trendingThemeId,
                    onPick = { vm.selectPremiumTheme(it) },
                    onDismiss = { themePickerOpen = false })
            }
            // World styles gallery; Classic when no style is active.
            val sctx = androidx.compose.ui.platform.LocalContext.current
            var worldOpen by remember { mutableStateOf(false) }
            val activeStyle = com.norletia.pro.ui.theme.WorldStyles.active
            // Builds the label from the first three glyphs of the active style, joined with no
            // separator, plus its name. With no active style the label is "Classic".
            val worldLabel = activeStyle?.let { st ->
                st.glyphs.take(3).joinToString("") + " " + st.name
            } ?: "Classic"
            LinkRow("🎨 Themes (Jungle, Desert, Ocean, Iceland…) — $worldLabel" +
                " (${com.norletia.pro.ui.theme.WorldStyles.all.size} styles)") { worldOpen = true }
            if (worldOpen) {
                WorldStyleGallery(
                    onPickPalette = { vm.selectPremiumTheme(it) },
                    onDismiss = {
                        worldOpen = false
                        // Hardware back must also return to Settings, not close the app.
                        com.norletia.pro.ui.components.MenuStack.backToMenu()
                    })
            }
            // Popout / menu background: mode chips, colour presets, textures or an image
            // from the system photo picker.
            val gtCtx = androidx.compose.ui.platform.LocalContext.current
            val glassTint = com.norletia.pro.ui.theme.GlassTint
            // PickVisualMedia returns null when the user cancels, and nothing happens then. The
            // toast appears only when setImage reports that it failed for a real uri.
            val imagePicker = androidx.activity.compose.rememberLauncherForActivityResult(
                androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia()) { uri ->
                if (uri != null && !glassTint.setImage(gtCtx, uri))
                    android.widget.Toast.makeText(gtCtx, "Couldn't load that image", android.widget.Toast.LENGTH_SHORT).show()
            }
            Text("Popout / Menu background — ${glassTint.mode.label}",
                color = NorletiaColors.textPrimary, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
            FlowRow(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                // Shows one chip per GlassBgMode. Choosing IMAGE while no image is stored opens
                // the photo picker instead of calling setMode, so the picker callback and setImage
                // decide what happens next.
                com.norletia.pro.ui.theme.GlassBgMode.entries.forEach { m ->
                    FilterChip(selected = glassTint.mode == m, onClick = {
                        if (m == com.norletia.pro.ui.theme.GlassBgMode.IMAGE && glassTint.image == null)
                            imagePicker.launch(androidx.activity.result.PickVisualMediaRequest(
                                androidx.activity.result.contract.ActivityResultContracts
                                    .PickVisualMedia.ImageOnly))
                        else glassTint.setMode(gtCtx, m)
                    },
                        label = { Text(m.label) },
                        modifier = Modifier.padding(end = 6.dp).testTag("bg_mode_${m.name.lowercase()}"))
                }
            }
            // Per-mode details.
            if (glassTint.mode == com.norletia.pro.ui.theme.GlassBgMode.BLUR) {
                // realBlur picks the message. Both texts are plain labels and change nothing.
                Text(if (glassTint.realBlur)
                        "Real backdrop blur (Android 12+)."
                    else
                        "Real blur needs Android 12+ with blur enabled (battery saver off) — showing frosted smoke instead.",
                    color = NorletiaColors.textMuted, fontSize = 12.sp)
            } else if (glassTint.mode == com.norletia.pro.ui.theme.GlassBgMode.COLOR ||
                glassTint.mode == com.norletia.pro.ui.theme.GlassBgMode.TEXTURE) {
                // Preset tint swatches.
                FlowRow(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // A preset shows as selected only while no custom colour is stored (custom ==
                    // 0L). Once any mixed or solid colour is chosen, no preset ring is drawn even
                    // if current still equals it.
                    for (opt in com.norletia.pro.ui.theme.GlassTintOption.entries) {
                        val sel = glassTint.custom == 0L && glassTint.current == opt
                        // Solid colours show at FULL strength; glass tints keep their translucency.
                        val swatch = if (opt.alpha == 0f) androidx.compose.ui.graphics.Color(0x22FFFFFF)
                            else androidx.compose.ui.graphics.Color(opt.rgb).copy(
                                alpha = if (glassTint.mode == com.norletia.pro.ui.theme.GlassBgMode.COLOR) 1f else 0.55f)
                        // The selected swatch gets a 3 dp cyan ring and every other swatch a 1 dp
                        // translucent white ring. set stores the option through gtCtx.
                        Box(Modifier.padding(4.dp).size(34.dp)
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .background(swatch)
                            .border(if (sel) 3.dp else 1.dp,
                                androidx.compose.ui.graphics.Color(if (sel) 0xFF00F5FF else 0x88FFFFFF),
                                androidx.compose.foundation.shape.CircleShape)
                            .clickable {
                                glassTint.set(gtCtx, opt)
                            }
                            .testTag("glass_tint_${opt.name.lowercase()}"))
                    }
                }
                if (glassTint.mode == com.norletia.pro.ui.theme.GlassBgMode.COLOR) {
                    // Solid mode: extra solid-colour presets.
                    Text("Solid colour fills Menu, Bookmarks, Downloads, TempMail and every popout. Pick a preset or mix your own:",
                        color = NorletiaColors.textMuted, fontSize = 12.sp)
                    // Holds twenty fixed ARGB values as Longs with full alpha. They use the same
                    // unsigned 32-bit form as the masked mixer output, so a mixed colour equal to
                    // a preset lights up that preset.
                    val swatches = listOf(0xFF000000, 0xFF1B2230, 0xFF263238, 0xFF0D47A1,
                        0xFF1565C0, 0xFF00695C, 0xFF2E7D32, 0xFF4A148C, 0xFF6A1B9A, 0xFFAD1457,
                        0xFFE91E63, 0xFFB71C1C, 0xFFE65100, 0xFFF9A825, 0xFF5D4037, 0xFF616161,
                        0xFFFFFFFF, 0xFFFFF8E1, 0xFFFCE4EC, 0xFFE3F2FD)
                    FlowRow(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        for (c in swatches) {
                            // Selection is exact equality with the stored custom value, so only
                            // one swatch can be ringed at a time.
                            val sel = glassTint.custom == c
                            Box(Modifier.padding(4.dp).size(30.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(androidx.compose.ui.graphics.Color(c))
                                .border(if (sel) 3.dp else 1.dp,
                                    androidx.compose.ui.graphics.Color(if (sel) 0xFF00F5FF else 0x88FFFFFF),
                                    androidx.compose.foundation.shape.CircleShape)
                                .clickable {
                                    glassTint.setCustom(gtCtx, c)
                                }
                                .testTag("solid_%08x".format(c)))
                        }
                    }
                }
                // Hue / saturation / brightness mixer.
                var hue by remember { mutableStateOf(200f) }
                var sat by remember { mutableStateOf(0.55f) }
                var bri by remember { mutableStateOf(0.9f) }
                // Updates live while a slider is dragged, so each mix is visible instantly.
                val mix = {
                    val argb = android.graphics.Color.HSVToColor(floatArrayOf(hue, sat, bri))
                    glassTint.setCustom(gtCtx, argb.toLong() and 0xFFFFFFFFL)
                }
                Text("Any colour — hue", color = NorletiaColors.textPrimary, fontSize = 12.sp)
                // Each slider updates its remember value and then calls mix at once. The hue thumb
                // is tinted with the current mix so it previews the colour.
                Slider(hue, { hue = it; mix() }, valueRange = 0f..360f,
                    colors = SliderDefaults.colors(thumbColor = androidx.compose.ui.graphics.Color(
                        android.graphics.Color.HSVToColor(floatArrayOf(hue, sat, bri)))))
                Text("Saturation", color = NorletiaColors.textPrimary, fontSize = 12.sp)
                Slider(sat, { sat = it; mix() }, valueRange = 0f..1f)
                Text("Brightness", color = NorletiaColors.textPrimary, fontSize = 12.sp)
                Slider(bri, { bri = it; mix() }, valueRange = 0f..1f)
                // The preview bar shows only in COLOR mode and reads solidColor from glassTint,
                // not the local sliders.
                if (glassTint.mode == com.norletia.pro.ui.theme.GlassBgMode.COLOR) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(28.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(glassTint.solidColor()))
                }
                // Shows one chip per GlassTexture, and only in TEXTURE mode. setTexture stores the
                // choice through gtCtx.
                if (glassTint.mode == com.norletia.pro.ui.theme.GlassBgMode.TEXTURE) {
                    FlowRow(Modifier.fillMaxWidth()) {
                        for (tex in com.norletia.pro.ui.theme.GlassTexture.entries) {
                            FilterChip(selected = glassTint.texture == tex,
                                onClick = { glassTint.setTexture(gtCtx, tex) },
                                label = { Text(tex.label) },
                                modifier = Modifier.padding(end = 6.dp))
                        }
                    }
                }
            } else if (glassTint.mode == com.norletia.pro.ui.theme.GlassBgMode.IMAGE) {
                // The label depends on whether an image is already stored. The action is the same
                // picker launch either way.
                LinkRow(if (glassTint.image == null) "Choose image…" else "Change image…") {
                    imagePicker.launch(androidx.activity.result.PickVisualMediaRequest(
                        androidx.activity.result.contract.ActivityResultContracts
                            .PickVisualMedia.ImageOnly))
                }
            }
            // Strength / blur intensity (not meaningful for fully transparent or solid colour).
            if (glassTint.mode != com.norletia.pro.ui.theme.GlassBgMode.TRANSPARENT &&
                glassTint.mode != com.norletia.pro.ui.theme.GlassBgMode.COLOR) {
                // The percentage is strength times 100, cut to an integer. Strength 1.25 shows
                // "125%" and the range shows as 50% to 200%.
                Text((if (glassTint.mode == com.norletia.pro.ui.theme.GlassBgMode.BLUR) "Blur intensity " else "Strength ") +
                    "${(glassTint.strength * 100).toInt()}%",
                    color = NorletiaColors.textPrimary, fontSize = 12.sp)
                Slider(glassTint.strength, { glassTint.setStrength(gtCtx, it) },
                    valueRange = 0.5f..2f)
            }
            ToggleRow("Animations", gen.animations) { gen.updateAnimations(it) }

            // NxT keyboard: on/off, languages, haptics and height.
            val kbCtx = androidx.compose.ui.platform.LocalContext.current
            // The toggle reflects NxtKb.enabled directly, and setEnabled persists through kbCtx.
            ToggleRow("NxT keyboard (built-in, compact) — ${com.norletia.pro.keyboard.KbLangs.ALL.size} languages",
                com.norletia.pro.keyboard.NxtKb.enabled) { com.norletia.pro.keyboard.NxtKb.setEnabled(kbCtx, it) }
            // Keyboard languages picker.
            var kbLangOpen by remember { mutableStateOf(false) }
            // Read so this section recomposes on keyboard changes.
            com.norletia.pro.keyboard.NxtKb.tick
            // Lists each enabled language code joined by " · ". The picker opens through
            // kbLangOpen.
            LinkRow("Keyboard languages: " +
                com.norletia.pro.keyboard.KbLangs.enabled.joinToString(" · ") { it.code } + "…") {
                kbLangOpen = true
            }
            if (kbLangOpen) com.norletia.pro.keyboard.KbLanguagePicker { kbLangOpen = false }
            // The vibration toggle and height slider appear only while the built-in keyboard is
            // enabled.
            if (com.norletia.pro.keyboard.NxtKb.enabled) {
                ToggleRow("NxT keyboard: vibrate on key press", com.norletia.pro.keyboard.NxtKb.haptic) {
                    com.norletia.pro.keyboard.NxtKb.setHaptic(kbCtx, it) }
                Text("NxT keyboard height ${(com.norletia.pro.keyboard.NxtKb.heightScale * 100).toInt()}% (or drag the bar on top of the keyboard)",
                    color = NorletiaColors.textPrimary, fontSize = 12.sp)
                // While dragging, each value goes to setHeightScale with false as the third
                // argument. On release, the current heightScale is passed again with the default
                // third argument. The range 0.7 to 1.8 shows as 70% to 180%.
                Slider(com.norletia.pro.keyboard.NxtKb.heightScale,
                    { com.norletia.pro.keyboard.NxtKb.setHeightScale(kbCtx, it, false) }, valueRange = 0.7f..1.8f,
                    modifier = Modifier.testTag("kb_height"),
                    onValueChangeFinished = {
                        com.norletia.pro.keyboard.NxtKb.setHeightScale(kbCtx, com.norletia.pro.keyboard.NxtKb.heightScale)
                    })
            }
            // Space above the system keyboard; the keyboard's own height is set in the
            // phone's settings.
            Text("Space above phone keyboard: ${com.norletia.pro.keyboard.NxtKb.systemGapDp.toInt()} dp (phone's own keyboard size is set in its own settings)",
                color = NorletiaColors.textPrimary, fontSize = 12.sp)
            // steps = 7 adds seven stops between 0 and 160, which gives nine positions 20 dp
            // apart: 0, 20, … 160.
            Slider(com.norletia.pro.keyboard.NxtKb.systemGapDp,
                { com.norletia.pro.keyboard.NxtKb.setSystemGap(kbCtx, it) }, valueRange = 0f..160f,
                steps = 7, modifier = Modifier.testTag("kb_sys_gap"))

            val introCtx = androidx.compose.ui.platform.LocalContext.current
            // Seeded once from Intro.isEnabled. The click updates the local flag first so the
            // switch flips at once, then persists the value.
            var introOn by remember { mutableStateOf(com.norletia.pro.intro.Intro.isEnabled(introCtx)) }
            ToggleRow("Intro animation on app launch", introOn) { introOn = it
                com.norletia.pro.intro.Intro.setEnabled(introCtx, it) }
            // Tor: on/off, plus a shortcut to open a new Tor tab.
            val torCtx = androidx.compose.ui.platform.LocalContext.current
            // Tor follows the same seed-then-persist pattern. The New Tor tab button follows the
            // local flag, so it appears as soon as the switch turns on.
            var torOn by remember { mutableStateOf(com.norletia.pro.tor.Tor.enabled(torCtx)) }
            ToggleRow("Enable Tor", torOn) { torOn = it
                com.norletia.pro.tor.Tor.setEnabled(torCtx, it) }
            if (torOn) TextButton(onClick = { vm.newTorTab() }) { Text("New Tor tab") }
            // App language picker.
            val langCtx = androidx.compose.ui.platform.LocalContext.current
            var langPicker by remember { mutableStateOf(false) }
            TextButton(onClick = { langPicker = true }) {
                // currentName is read with langCtx on every recomposition, so the label follows
                // the picker's choice once the screen recomposes.
                Text("App language: ${com.norletia.pro.onboard.AppLang.currentName(langCtx)}")
            }
            if (langPicker) com.norletia.pro.onboard.AppLanguagePicker(false, { langPicker = false })
            // Default browser status and request.
            val dbCtx = androidx.compose.ui.platform.LocalContext.current
            // Seeded from DefaultBrowser.isDefault. The lifecycle observer below updates it on
            // every ON_RESUME, for example after the user returns from the system chooser.
            var isDefault by remember { mutableStateOf(DefaultBrowser.isDefault(dbCtx)) }
            val dbOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
            // Keyed by the lifecycle owner, so a new owner removes the old observer and adds a new
            // one. onDispose removes it so no observer outlives this screen.
            androidx.compose.runtime.DisposableEffect(dbOwner) {
                // Re-check when the user returns from the system sheet/settings.
                val obs = androidx.lifecycle.LifecycleEventObserver { _, e ->
                    if (e == androidx.lifecycle.Lifecycle.Event.ON_RESUME)
                        isDefault = DefaultBrowser.isDefault(dbCtx)
                }
                dbOwner.lifecycle.addObserver(obs)
                onDispose {
                    dbOwner.lifecycle.removeObserver(obs)
                }
            }
            var extMode by remember { mutableStateOf(com.norletia.pro.browser.ExternalLinkMode.get(dbCtx)) }
            Group("Default Browser & Web Handling")
            Text(
                if (isDefault) "Status: NxT PrO is your default browser (Android setting)"
                else "Status: another app is your default browser",
                modifier = Modifier.testTag("defbrowser_status"),
                color = NorletiaColors.textPrimary, fontSize = 13.sp)
            // The request runs only when the context is an Activity. With any other context the
            // tap does nothing.
            LinkRow(if (isDefault) "Change default browser (Android settings)"
                    else "Set NxT PrO as default browser") {
                (dbCtx as? android.app.Activity)?.let { DefaultBrowser.request(it) }
            }

            // Where links from other apps open; unchecking falls back to a new tab.
            fun pickExt(m: String) { extMode = m
                com.norletia.pro.browser.ExternalLinkMode.set(dbCtx, m) }
            // Unchecking "new" does nothing, so that toggle cannot be turned off directly.
            // Unchecking either of the other two falls back to "new". For example, with extMode
            // "current", unchecking the current-tab toggle stores "new".
            ToggleRow("Open links from other apps in a new tab", extMode == "new") {
                if (it) pickExt("new")
            }
            ToggleRow("Open links from other apps in the current tab", extMode == "current") {
                pickExt(if (it) "current" else "new")
            }
            ToggleRow("Open links from other apps in a background tab", extMode == "background") {
                pickExt(if (it) "background" else "new")
            }
            // Static explanatory text only. The 50-minute rule and the app-link prompt are not
            // enforced here.
            Text("External apps: links to other apps (WhatsApp, Telegram, Play Store, maps…) always ask “Open in app?” first; otherwise the page stays in NxT PrO.\nSession: back within 50 minutes = the same page. After more than 50 minutes, after closing NxT PrO, a force-stop or when Android stops it, NxT PrO opens on Home and your tabs are kept in Tabs.\nWeb searches from other apps use your selected search engine (below).",
                color = NorletiaColors.textPrimary.copy(alpha = 0.75f), fontSize = 12.sp)
            // Home screen layout picker.
            var homeLayoutOpen by remember { mutableStateOf(false) }
            // The label reads the title of HomeLayouts.current. HomeLayoutPicker closes only
            // through onDismiss.
            LinkRow("Home layout — ${com.norletia.pro.home.HomeLayouts.current.title}…") { homeLayoutOpen = true }
            if (homeLayoutOpen) {
                com.norletia.pro.home.HomeLayoutPicker(onDismiss = { homeLayoutOpen = false })
            }
            // Each clock toggle reads a NextGen field and writes through the matching update call.
            ToggleRow("Home clock", gen.showClock) { gen.updateShowClock(it) }
            ToggleRow("24-hour clock", gen.clock24) { gen.updateClock24(it) }
            ToggleRow("Show day name", gen.showDayName) { gen.updateShowDayName(it) }
            // The label depends only on weatherEnabled. Both states open the same
            // WeatherSetupDialog.
            val wxLabel = if (gen.weatherEnabled) "Weather on Home: on — change…"
            else "Weather on Home: off — set up…"
            LinkRow(wxLabel) { showWxMenu = true }
            // Quick actions, like several Tools entries below, go through NextGen.open with a
            // Panel value rather than a local dialog.
            LinkRow("Customize quick actions…") { gen.open(NextGen.Panel.QUICK_ACTIONS) }
            if (showWxMenu) com.norletia.pro.nextgen.WeatherSetupDialog { showWxMenu = false }
        }
        // The sections from here on are always composed.
        Group("Browsing")
        ToggleRow("Desktop site mode", state.desktopMode) { vm.setDesktopMode(it) }
        // Bookmarks, history and extensions use the navigation callbacks passed in by the caller.
        LinkRow((if (inIncognito) "Private Bookmarks (" else "Bookmarks (") + sessionBookmarks + ")", onOpenBookmarks)
        LinkRow("History (${state.history.size})", onOpenHistory)
        LinkRow("Extensions (userscript shell)", onOpenExtensions)
        Group("Search")
        // Declared in the Search section but used by the Shorts reset confirmation further down.
        var confirmReset by remember { mutableStateOf(false) }
        LinkRow("Search sources…") { vm.toggleEnginePicker(true) }
        val smartCtx = androidx.compose.ui.platform.LocalContext.current
        // Smart mode uses the same seed-once, persist-on-change pattern as the other
        // context-backed toggles.
        var smartOn by remember { mutableStateOf(com.norletia.pro.smart.SmartPopouts.isOn(smartCtx)) }
        ToggleRow("Smart mode", smartOn) { smartOn = it
            com.norletia.pro.smart.SmartPopouts.setOn(smartCtx, it) }
        // Search memory: follow-ups like "its camera" inherit the last question's subject.
        ToggleRow("Search Memory (understands follow-ups like “its camera”)",
            gen.searchMemory) { gen.updateSearchMemory(it) }
        Text("Remembered only on this device.",
            color = NorletiaColors.textMuted, fontSize = 12.sp)
        // Clears through the view model. Unlike the Shorts reset, it asks for no confirmation.
        LinkRow("Clear search memory") { vm.clearSearchMemory() }

        // ── Shorts: learned interests + reset.
        val interests = state.interestSummary.take(4)
        Text(
            if (interests.isEmpty()) "Shorts personalization: no interests learned yet (stored only on this device)."
            else "Shorts interests: " + interests.joinToString(" · "),
            color = NorletiaColors.textMuted, fontSize = 12.sp,
            modifier = Modifier.padding(vertical = 4.dp))
        LinkRow("Reset personalization") { confirmReset = true }
        // Only the Reset button calls resetPersonalization. Cancel, dismiss and the reset itself
        // all clear the flag.
        if (confirmReset) {
            com.norletia.pro.ui.overlay.AlertDialog(
                onDismissRequest = { confirmReset = false },
                confirmButton = { TextButton(onClick = {
                    vm.resetPersonalization(); confirmReset = false }) { Text("Reset") } },
                dismissButton = { TextButton(onClick = { confirmReset = false })
                    { Text("Cancel") } },
                title = { Text("Reset Shorts personalization?") },
                text = { Text("Clears everything the Shorts feed has learned about you on this device. It starts learning again as you watch.") },
                containerColor = com.norletia.pro.ui.theme.Glass.container)
        }
        var showAccount by remember { mutableStateOf(false) }
        Group("Account")
        // Account, subscription and privacy policy each open an in-app dialog.
        TextButton({ showAccount = true }, Modifier.testTag("settings_account")) { Text("Account") }
        var showSubscription by remember { mutableStateOf(false) }
        var showPrivacyPolicy by remember { mutableStateOf(false) }
        // Read once per composition, and the subscription label is derived from it.
        val lic = com.norletia.pro.license.Licensing.state
        // Maps the licence kind to a label. For example, TRIAL or GRANT with daysLeft 5 gives
        // "Subscription · 5 days left". Any kind not listed falls to "Subscription".
        val subTxt = when (lic.kind) {
            com.norletia.pro.license.Licensing.Kind.SUBSCRIBED -> "Subscription · active"
            com.norletia.pro.license.Licensing.Kind.TRIAL, com.norletia.pro.license.Licensing.Kind.GRANT ->
                "Subscription · ${lic.daysLeft} days left"
            com.norletia.pro.license.Licensing.Kind.FREE,
            com.norletia.pro.license.Licensing.Kind.CHECKING -> "NxT PrO · free · Buy me a coffee"
            else -> "Subscription"
        }
        TextButton({ showSubscription = true },
            Modifier.testTag("settings_subscription")) {
            Text(subTxt, color = NorletiaColors.textPrimary)
        }
        TextButton({ showPrivacyPolicy = true },
            Modifier.testTag("settings_privacy_policy")) { Text("Privacy Policy") }
        if (showSubscription) SubscriptionDialog { showSubscription = false }
        if (showPrivacyPolicy) PrivacyPolicyDialog { showPrivacyPolicy = false }
        // The account sheet's sync request is forwarded to vm.cloudSync along with its callback.
        if (showAccount) com.norletia.pro.account.AccountSheet(
            onDismiss = { showAccount = false },
            onSync = { cb -> vm.cloudSync(cb) })
        // Floating-video diagnostics log, shared as plain text.
        val pictx = androidx.compose.ui.platform.LocalContext.current
        // Wraps the PipDiag text in a plain-text send intent inside a chooser. Any Throwable, such
        // as a failed startActivity, is swallowed, so a failure shows nothing.
        TextButton(onClick = {
            try {
                pictx.startActivity(android.content.Intent.createChooser(
                    android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(android.content.Intent.EXTRA_SUBJECT, "NxT PrO floating-video log")
                        .putExtra(android.content.Intent.EXTRA_TEXT, com.norletia.pro.media.PipDiag.text()),
                    "Share log"))
            } catch (_: Throwable) {}
        }) { Text("Share floating-video log") }

        Group("Privacy & Safety")
        // The new value from the switch is ignored. Any tap opens the safe mode panel, and
        // state.safeMode decides what the switch shows.
        ToggleRow("Safe mode (parental lock, PIN)", state.safeMode) { vm.openSafeModePanel() }
        ToggleRow("Block ads (NorleTia Shield)", state.adBlock) { vm.setAdBlock(it) }
        // Harmful sites & downloads guard, persisted in Prefs360.
        val secCtx = androidx.compose.ui.platform.LocalContext.current
        // Each tap does three things in order: it updates the local flag, the live
        // HarmGuard.enabled field and the Prefs360 key "harm_guard". The in-memory flag takes
        // effect without a restart.
        var securityOn by remember { mutableStateOf(com.norletia.pro.privacy.HarmGuard.enabled) }
        ToggleRow("Block harmful sites & downloads", securityOn) {
            securityOn = it
            com.norletia.pro.privacy.HarmGuard.enabled = it
            Prefs360.set(secCtx, "harm_guard", it)
        }
        // Anti-tracking for normal and incognito tabs.
        var hideVisit by remember { mutableStateOf(com.norletia.pro.privacy.HidePresence.normalOn) }
        ToggleRow("Hide my visit (anti-track)", hideVisit) {
            hideVisit = it
            com.norletia.pro.privacy.HidePresence.normalOn = it
            Prefs360.set(secCtx, "hide_presence", it)
        }
        var hideVisitInc by remember { mutableStateOf(com.norletia.pro.privacy.HidePresence.incognitoOn) }
        ToggleRow("…in incognito tabs — always on, Chrome-like " +
            "(no 3rd-party cookies, WebRTC relay-only, no storage; " +
            "no fingerprint spoofing)", hideVisitInc) {
            hideVisitInc = it
            com.norletia.pro.privacy.HidePresence.incognitoOn = it
            Prefs360.set(secCtx, "hide_presence_inc", it)
        }
        Text("Blocks trackers, pixels & fingerprint scripts. The site you open still sees the connection.",
            color = NorletiaColors.textMuted, fontSize = 12.sp)
        // Browsing assistant (Wikipedia summary popout), with an optional incognito switch.
        var aiAssist by remember { mutableStateOf(
            Prefs360.get(secCtx, "ai_assist")) }
        ToggleRow("Browsing assistant (Wikipedia summary popout)", aiAssist) {
            aiAssist = it
            Prefs360.set(secCtx, "ai_assist", it)
        }
        var aiAssistIncognito by remember { mutableStateOf(
            Prefs360.get(secCtx, "ai_assist_incognito")) }
        // The incognito sub-toggle appears only while the assistant is on. Its stored value is
        // kept when hidden and comes back unchanged when the assistant is turned on again.
        if (aiAssist) ToggleRow("…also in incognito tabs", aiAssistIncognito) {
            aiAssistIncognito = it
            Prefs360.set(secCtx, "ai_assist_incognito", it)
        }
        // Restoring Tor tabs after the app closes.
        var restoreTor by remember { mutableStateOf(
            Prefs360.get(secCtx, "restore_tor_tabs")) }
        ToggleRow("Restore Tor tabs after the app closes (encrypted)", restoreTor) {
            restoreTor = it
            Prefs360.set(secCtx, "restore_tor_tabs", it)
        }
        Text("Off by default. When on, the addresses of open Tor tabs are kept on this phone " +
            "(encrypted with a key in the Android Keystore, never in history) so they reopen " +
            "after a crash or a system kill. Anyone who can unlock this phone and open the app " +
            "could then see which Tor pages were open. Closing the Tor tabs deletes the record.",
            color = NorletiaColors.textMuted, fontSize = 12.sp)
        // Battery / background-run help.
        val kaActivity = secCtx as? android.app.Activity
        LinkRow("Keep NxT PrO running in the background (battery)") {
            if (kaActivity != null) com.norletia.pro.diagnostics.BatteryHelp.show(kaActivity)
        }
        // Shows the blockedAds count from the current UI state.
        Text("Blocked resources this session: ${state.blockedAds}",
            color = NorletiaColors.textMuted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 4.dp))
        LinkRow("Shields / allow ads on site…") { vm.openAdBlockSheet(true) }
        LinkRow("Privacy overview of this page…") { gen.open(NextGen.Panel.PRIVACY) }
        // Secure DNS mode; the revision is read so the chips refresh when it changes.
        Text("Secure DNS (DNS over HTTPS)", color = NorletiaColors.textPrimary,
            fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        // The value is thrown away. The read makes the chips recompose when the view model bumps
        // the revision, because SecureDns.mode is read straight from the object.
        state.secureDnsRev
        // horizontalScroll keeps every DNS mode chip on one line instead of wrapping.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
            for (mode in com.norletia.pro.net.SecureDns.Mode.entries) {
                FilterChip(selected = com.norletia.pro.net.SecureDns.mode == mode,
                    onClick = { vm.setSecureDns(mode) },
                    label = { Text(mode.label) },
                    modifier = Modifier.padding(end = 6.dp))
            }
        }
        Text("When a site fails with “certificate does not match this site's address” " +
            "(a DNS block by the network), it is looked up over HTTPS and loaded with " +
            "full certificate checks.", color = NorletiaColors.textMuted, fontSize = 12.sp)

        // Data Saver — mode chips and today's saved total.
        Group("Data Saver")
        // Both the mode chips and the saved-bytes line read this one snapshot.
        val dsSnap = saverSnap
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // changeMode goes straight to DataSaver. The selected chip updates when the snapshot
            // flow emits the new mode.
            for (mode in com.norletia.pro.datasaver.DataSaverMode.entries) {
                FilterChip(selected = dsSnap.mode == mode,
                    onClick = { com.norletia.pro.datasaver.DataSaver.changeMode(mode) },
                    label = { Text(mode.label) },
                    modifier = Modifier.padding(end = 6.dp))
            }
        }
        // mb formats the saved byte count. The whole row opens the Data Saver panel.
        LinkRow("Data saved today: ${com.norletia.pro.datasaver.DataSaverLedger.mb(dsSnap.savedBytes)} — details & per-site…") {
            gen.open(NextGen.Panel.DATA_SAVER)
        }

        Group("Media & Casting")
        // castTarget is cleared before the cast panel opens.
        LinkRow("Cast to TV (Google Cast)…") { gen.castTarget = null; gen.open(NextGen.Panel.CAST) }
        Text("The light-grey play button appears for 10 seconds on pages with a video; tap it for play, download, audio and cast options.",
            color = NorletiaColors.textMuted, fontSize = 12.sp, modifier = Modifier.padding(vertical = 4.dp))

        // Downloads — folder, toggles and the history screen.
        Group("Downloads")
        LinkRow("Downloads", onOpenDownloads)
        Text("Location: Download/NorletiaPro (device Downloads folder)",
            color = NorletiaColors.textMuted, fontSize = 12.sp)
        ToggleRow("Ask before downloading", gen.askBeforeDownload) { gen.updateAskBeforeDownload(it) }
        ToggleRow("Download over Wi-Fi only", gen.wifiOnlyDownloads) { gen.updateWifiOnly(it) }

        Group("Tools")
        val habitCtx = androidx.compose.ui.platform.LocalContext.current
        // Auto habits follow the seed-once, persist-on-change pattern. openManager is the only
        // trigger for the manager dialog in this file.
        var habitsOn by remember { mutableStateOf(com.norletia.pro.smart.HabitFlow.globalOn(habitCtx)) }
        ToggleRow("Auto habits", habitsOn) { habitsOn = it
            com.norletia.pro.smart.HabitFlow.setGlobal(habitCtx, it) }
        LinkRow("Manage auto habits…") { com.norletia.pro.smart.HabitFlow.openManager() }
        // No local flag guards this dialog. It is composed on every pass, and its own code decides
        // when to show.
        com.norletia.pro.smart.HabitManagerDialog()
        LinkRow("Translator", onOpenTranslator)
        LinkRow("Text to Speech", onOpenTts)
        LinkRow("Calculator") { gen.open(NextGen.Panel.CALCULATOR) }
        LinkRow("Mini Apps…") { gen.open(NextGen.Panel.MINI_APPS) }
        LinkRow("Tracked prices…") { gen.open(NextGen.Panel.TRACKED_PRICES) }
        LinkRow("Add current page…") { vm.openAddPageSheet(true) }

        Group("About")
        // Tapping the wordmark counts debug taps; five reveal the debug-log button below.
        var debugTaps by remember { mutableIntStateOf(0) }
        var debugTapAt by remember { mutableLongStateOf(0L) }
        var showOssLicenses by remember { mutableStateOf(false) }
        Row(Modifier.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            com.norletia.pro.ui.theme.NorletiaLogo("NxT PrO",
                Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)),
                ContentScale.Crop)
            Spacer(Modifier.width(12.dp))
            // The clickable has no indication, so taps on the wordmark give no ripple.
            Column(Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null) {
                // uptimeMillis is used instead of wall-clock time, so changes to the device clock
                // do not affect the tap timing.
                val now = SystemClock.uptimeMillis()
                debugTaps = com.norletia.pro.diagnostics.DebugLog
                    .nextTaps(debugTaps, debugTapAt, now)
                debugTapAt = now
            }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    com.norletia.pro.ui.theme.ChromeWordmark(22)
                    Spacer(Modifier.width(8.dp))
                    Text("1.0", color = NorletiaColors.textPrimary, fontWeight = FontWeight.Medium)
                }
            }
        }
        // Contact row opens a mail draft.
        val shareCtx = androidx.compose.ui.platform.LocalContext.current
        // Opens a mail draft with a preset subject. FLAG_ACTIVITY_NEW_TASK lets the start work
        // from a non-Activity context. If no app can handle it, the exception is swallowed and
        // nothing happens.
        Row(Modifier.fillMaxWidth()
            .clickable {
                try {
                    shareCtx.startActivity(android.content.Intent(android.content.Intent.ACTION_SENDTO,
                        android.net.Uri.parse("mailto:support@mail.example"))
                        .putExtra(android.content.Intent.EXTRA_SUBJECT, "NxT PrO 1.0")
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Throwable) {}
            }
            .padding(vertical = 10.dp)
            .testTag("settings_contact"),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Contact: support@mail.example", color = NorletiaColors.textPrimary, fontSize = 14.sp)
        }
        // Uses the same launch and swallow pattern as the contact row, with ACTION_VIEW for the
        // policies page.
        LinkRow("Policies & terms") {
            try {
                shareCtx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://policies.example/legal"))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Throwable) {}
        }
        // Open source licenses.
        LinkRow("Open source licenses") { showOssLicenses = true }
        // A single-button dialog showing fixed text. Close and dismiss both clear the flag.
        if (showOssLicenses) {
            com.norletia.pro.ui.overlay.AlertDialog(
                onDismissRequest = { showOssLicenses = false },
                confirmButton = { TextButton(onClick = { showOssLicenses = false }) {
                    Text("Close") } },
                title = { Text("Open source licenses") },
                text = { Text("NxT PrO is built on open source software.") })
        }
        // Build signature line.
        com.norletia.pro.license.Signature(Modifier.padding(bottom = 6.dp))
        // Appears once the tap count reaches five. DebugLog.share uses the context read here.
        if (debugTaps >= 5) {
            val ctx = androidx.compose.ui.platform.LocalContext.current
            TextButton(onClick = { com.norletia.pro.diagnostics.DebugLog.share(ctx) }) {
                Text("Share debug log")
            }
        }
        // Bottom spacing after the last settings row.
        Spacer(Modifier.height(40.dp))
    }

}

/** A bold, translated section heading. */
@Composable private fun Group(title: String) {
    // Translates the title through AppLang.t before drawing it, so every heading goes through the
    // translation table.
    Text(AppLang.t(title), Modifier.padding(top = 16.dp, bottom = 8.dp), color = Color(0xFF0F6F7A), fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** A flat toggle row that uses the overlay's glass switch. */
@Composable private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Clips before drawing the background and borders, so the gradient follows the 16 dp corners.
    // The 0.7 dp hairline is drawn over the 1 dp white edge.
    val row = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
    Row(Modifier.fillMaxWidth()
        .padding(horizontal = 0.dp, vertical = 4.dp)
        .clip(row)
        .background(Brush.verticalGradient(listOf(Color(0xF7FFFFFF), Color(0xF0E8F6F9))))
        .border(1.dp, Color.White, row)
        .border(0.7.dp, GlassPopup.Hair, row)
        .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the space the switch leaves, so long labels wrap and the
        // switch stays at the right edge.
        Text(AppLang.t(label), Modifier.weight(1f), color = GlassPopup.Ink)
        com.norletia.pro.ui.overlay.GlassSwitch(checked, onChange)
    }
}

/**
 * Draws a full-width tappable text row. Unlike Group and ToggleRow, it shows the label as given
 * without AppLang.t. clickable comes before the inner padding, so the whole padded area takes
 * taps.
 */
@Composable
private fun LinkRow(label: String, onClick: () -> Unit) {
    val ink = GlassPopup.Ink
    Text(
        text = label,
        color = ink,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            // Tinted vertical gradient with a thin white outline.
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xF7FFFFFF),  // top
                        Color(0xF0E8F6F9),  // bottom
                    ),
                ),
            )
            .border(
                width = 1.dp,
                color = Color.White,
                shape = RoundedCornerShape(16.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    )
}

// AI answering-mode control: one chip per AiRouter.Mode. The selection
// is persisted through AiRouter.setMode.
@Composable
private fun AiModeRow() {
    // The chosen mode is seeded once from AiRouter.mode and changed locally on each chip tap
    // before setMode persists it. describe is called again on the recomposition that follows, so
    // its text tracks the pick.
    val context = LocalContext.current
    var mode by remember { mutableStateOf(AiRouter.mode(context)) }
    Text(
        text = "Answering AI",
        color = NorletiaColors.onCard,
        fontSize = 14.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
    ) {
        // Shows one chip per AiRouter.Mode value, in declaration order, in a row that does not
        // scroll.
        AiRouter.Mode.values().forEach { option ->
            FilterChip(
                selected = mode == option,
                onClick = {
                    mode = option
                    AiRouter.setMode(context, option)
                },
                label = { Text(option.label) },
                modifier = Modifier.padding(end = 6.dp),
            )
        }
    }
    Text(
        text = "${AiRouter.describe(context)}.",
        color = NorletiaColors.textMuted,
        fontSize = 12.sp,
    )
}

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
    // Three local states drive the row: src holds the value from source, input is the masked entry
    // and status is the last message. src is read again after every save or removal.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var src by remember { mutableStateOf(source(context)) }
    var input by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }

    // Maps the source to a label: "custom" means a stored key, "built-in" means the bundled one,
    // and any other value shows "not set".
    val label = when (src) {
        "custom" -> "your key (saved encrypted)"
        "built-in" -> "built-in key"
        else -> "not set"
    }
    Text("$name API key: $label", Modifier.padding(top = 6.dp), color = NorletiaColors.onCard, fontSize = 14.sp)

    // Every edit is trimmed, so spaces pasted around a key are dropped as typed.
    // PasswordVisualTransformation hides the characters.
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
        // Save works only for a non-blank entry. status reports what store.save returned, and the
        // field is cleared either way so the key is not kept in the UI.
        TextButton(
            onClick = {
                if (input.isNotBlank()) {
                    status = if (store.save(context, input)) "Saved." else "Could not save the key on this device."
                    input = ""
                    src = source(context)
                }
            },
            enabled = input.isNotBlank(),
        ) { Text("Save") }
        // Removal saves an empty string and then reads the source again. If it becomes "none" the
        // key is gone, and otherwise a built-in key is still available. The button is enabled only
        // while a custom key is in use.
        TextButton(
            onClick = {
                store.save(context, "")
                src = source(context)
                status = if (src == "none") "Key removed." else "Using the built-in key."
            },
            enabled = src == "custom",
        ) { Text("Remove") }
        // "Testing…" appears at once. The test runs in the composition's coroutine scope, so
        // leaving the screen cancels it. A reply is cut to its first 60 characters.
        TextButton(
            onClick = {
                status = "Testing…"
                scope.launch {
                    status = when (val r = test(context)) {
                        is GrokClient.Result.Ok -> "✓ Working. Grok replied: “${r.text.take(60)}”"
                        is GrokClient.Result.Err -> "✗ ${r.message}"
                    }
                }
            },
            enabled = src != "none",
        ) { Text("Test") }
    }
    // Nothing is drawn until an action has set a message.
    if (status.isNotBlank()) {
        Text(status, color = NorletiaColors.textMuted, fontSize = 12.sp)
    }
}

/**
 * Shows a dialog listing the world styles, with a search field. Tapping a cell selects that style,
 * passes its palette id to onPickPalette and then dismisses the dialog.
 */
@Composable
fun WorldStyleGallery(onPickPalette: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val styles = WorldStyles
    Dialog(onDismissRequest = onDismiss) {
        // Remembered inside the dialog content, so the query starts empty each time the gallery
        // opens.
        var query by remember { mutableStateOf("") }
        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xF0101620)) {
            Column(Modifier.padding(16.dp)) {
                Text("🌍 WORLD STYLES", color = Color(0xFF00E5FF),
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                androidx.compose.material3.TextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("style_query"), placeholder = { Text("style + cue …") },
                )
                Spacer(Modifier.height(12.dp))
                // A blank query lists every style. Otherwise a style shows when its name contains
                // the query, ignoring case, or one of its glyphs (its cues) does.
                styles.all.filter { query.isBlank() || it.name.contains(query, true) || it.glyphs.any { g -> g.contains(query) } }.forEach { s ->
                    StyleCell(s.name, s.glyphs.joinToString(""), s.neon, s.primary, styles.active?.id == s.id) {
                        // When applyToBrowser returns true, the tap is only logged. Nothing is
                        // selected and the dialog stays open.
                        if (DataSaver.applyToBrowser(context)) { survo.appendRaw("DATA‑SAVER: blocked ${s.name}\n"); return@StyleCell }
                        // The style is selected and its palette id delivered before the dialog
                        // closes.
                        styles.select(context, s); onPickPalette(s.palette.id); survo.appendRaw("🌍 World style → ${s.name}\n"); onDismiss()
                    }
                }
                 Spacer(Modifier.height(12.dp))
                // Dismisses only. The current selection stays as it is.
                Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("CLOSE") }
            }
        }
    }
}

@Composable
internal fun StyleCell(name: String, glyphs: String, neon: Color, base: Color, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.padding(4.dp).clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(listOf(base, lerp(base, Color.Black, 0.5f))))
            .border(if (selected) 2.5.dp else 1.dp, neon, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(8.dp).testTag("style_${name}"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { Text(glyphs, fontSize = 16.sp, maxLines = 1); Text(name, color = neon, fontSize = 11.sp, maxLines = 1) }
}
