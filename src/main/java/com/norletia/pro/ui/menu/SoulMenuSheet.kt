/*
 * Builds the browser's bottom-sheet menu. SoulMenuBody assembles icon, label and action triples,
 * filters them by admin config and sorts them by label. It shows them as a search field, a
 * sideways-scrolling GlassMenuGrid and fixed shortcut rows. The two SoulMenuSheet overloads either
 * gate the body on the menu flag or wrap it in a theme and backdrop. Search results, recent-use
 * records, the lifted tile and the grid keys all find their entry again by label. A tapped tile is
 * lifted into a full-window popup and runs 180 ms later. The sheet's hide check and its dismiss
 * handler both ask MenuSearch, which can refuse the hide or clear the search instead.
 */
package com.norletia.pro.ui.menu

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.ui.components.MenuStack
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import android.app.Application
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.DataSaverOn
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FilterCenterFocus
import androidx.compose.material.icons.filled.FindInPage
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Radio
import com.norletia.pro.livetv.LiveTvUi
import com.norletia.pro.radio.RadioUi
import androidx.compose.material.icons.filled.Masks
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Note
import androidx.compose.material.icons.filled.OfflinePin
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.PriceCheck
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tab
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.Popup
import com.norletia.pro.convert.Converter
import com.norletia.pro.downloads.AntivirusActivity
import com.norletia.pro.i18n.AppLang
import com.norletia.pro.keyboard.ProvideNxtKb
import com.norletia.pro.keyboard.NxtKeyboard
import com.norletia.pro.media.BackgroundMedia
import com.norletia.pro.mirror.MirrorActivity
import com.norletia.pro.mirroreasy.MirrorEasy
import com.norletia.pro.music.MusicActivity
import com.norletia.pro.music.WebMusicPro
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.nextgen.QuickAction
import com.norletia.pro.premium.Premium
import com.norletia.pro.shop.AdminConfigRepository
import com.norletia.pro.ui.components.PageRotate
import com.norletia.pro.ui.glass.Icon
import com.norletia.pro.ui.overlay.ModalBottomSheet
import kotlinx.coroutines.delay
import com.norletia.pro.browser.toggleVirtualMouse
import com.norletia.pro.browser.toggleTabSwitcher
import com.norletia.pro.browser.toggleMenu
import com.norletia.pro.browser.openFloatingSearch
import com.norletia.pro.browser.toggleScreenFilter
import com.norletia.pro.browser.toggleOneHanded
import com.norletia.pro.browser.toggleNightMode
import com.norletia.pro.browser.toggleBlockArea
import com.norletia.pro.browser.requestScreenshot
import com.norletia.pro.browser.requestSaveAllImages
import com.norletia.pro.browser.requestPageSource
import com.norletia.pro.browser.requestClearBrowsingData
import com.norletia.pro.browser.reopenLastClosedTab
import com.norletia.pro.browser.openTtsSheet
import com.norletia.pro.browser.openTextSizeSheet
import com.norletia.pro.browser.openSavedPages
import com.norletia.pro.browser.openSafeModePanel
import com.norletia.pro.browser.openMemo
import com.norletia.pro.browser.openFindDialog
import com.norletia.pro.browser.openTranslateSheet
import com.norletia.pro.browser.openBrightnessSheet
import com.norletia.pro.browser.openAdBlockSheet
import com.norletia.pro.browser.menuReload
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.ripple
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.norletia.pro.diagnostics.SafeEntry
import com.norletia.pro.license.Usage
import com.norletia.pro.ui.theme.ActiveTrendingTheme
import java.util.concurrent.CancellationException
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalContext
import com.norletia.pro.ui.overlay.AlertDialog
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Shape
import com.norletia.pro.ui.overlay.GlassPopup
import com.norletia.pro.browser.toggleUBlock
import com.norletia.pro.browser.togglePainter
import com.norletia.pro.browser.toggleMediaBar
import com.norletia.pro.browser.toggleDesktopForSite
import com.norletia.pro.browser.toggleAdBlock
import com.norletia.pro.browser.shareCurrentUrl
import com.norletia.pro.browser.savePageOffline
import com.norletia.pro.browser.readAloud
import com.norletia.pro.browser.openPrintPdfHint
import com.norletia.pro.browser.openAutoWorkflow
import com.norletia.pro.browser.newContainerTab
import com.norletia.pro.browser.enableAdBlock
import com.norletia.pro.browser.activateNuAgent
import com.norletia.pro.browser.mvm
import com.norletia.pro.browser.menuCallbacks
import com.norletia.pro.browser.desktopMode

/**
 * Центральное меню Soul: тело меню и диалог «Выключить Soul».
 */
@Composable
fun SoulMenuSheet(
    state: BrowserUiState,
    vm: BrowserViewModel,
    onHistory: () -> Unit,
    onSettings: () -> Unit,
    onDownloads: () -> Unit,
    onBookmarks: () -> Unit,
    onTranslator: () -> Unit,
    onTts: () -> Unit,
    onShare: (url: String, title: String) -> Unit,
    onCloseApp: () -> Unit
) {
    // Nothing is composed while the menu flag is off, not even the turn-off dialog below.
    // Returning early also drops SoulMenuBody from composition, which fires its
    // MenuSearch.release() dispose hook.
    if (!state.showMenu) return
    // Пока поверх меню открыт лист из MenuStack, само меню не рендерим.
    if (MenuStack.anyOpen()) return

    // The wrapper is created once per view model instance; passing a different vm produces a new
    // one.
    val ref = remember(vm) { MenuVmRef(vm) }
    // Колбэки обновляются на каждой рекомпозиции, сам объект запоминается один раз.
    val cb = remember { MenuCallbacks() }.apply {
        // The fields are mutated rather than a new MenuCallbacks being built. This keeps the
        // object identity that SoulMenuBody's remember(cbs) wrappers are keyed on. Those wrappers
        // still reach the newest callbacks because they read through cbs at call time.
        this.onHistory = onHistory
        this.onSettings = onSettings
        this.onDownloads = onDownloads
        this.onBookmarks = onBookmarks
        this.onTranslator = onTranslator
        this.onTts = onTts
        this.onShare = onShare
        this.onCloseApp = onCloseApp
    }

    // virtualMouse and desktopMode come from this state snapshot and key the remembered entry list
    // in the body, so a change rebuilds it. The mouse entry's label, for example, flips between
    // "Virtual mouse" and "Mouse off".
    SoulMenuBody(
        ref,
        cb,
        state.virtualMouse,
        state.desktopMode
    )

    // Диалог подтверждения «Выключить Soul».
    MenuTurnOffDialog(vm)
}

/**
 * Renders the menu sheet for one view model and one callback holder. It builds every entry and
 * keeps the search, recent-use and lift state. It also wires the sheet's hide logic to MenuSearch.
 * What each entry does lives in its lambda; this function only decides when that lambda runs.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun SoulMenuBody(
    ref: MenuVmRef,
    cbs: MenuCallbacks,
    virtualMouse: Boolean,
    desktopMode: Boolean,
) {
    val vm = ref.vm
    // Each wrapper is created once per MenuCallbacks object and calls through cbs on every
    // invocation. The long-lived lambdas in itemsAll and searchables therefore hit whatever
    // callback the caller assigned last.
    val onHistory = remember(cbs) { { cbs.onHistory() } }
    val onSettings = remember(cbs) { { cbs.onSettings() } }
    val onDownloads = remember(cbs) { { cbs.onDownloads() } }
    val onBookmarks = remember(cbs) { { cbs.onBookmarks() } }
    val onTranslator = remember(cbs) { { cbs.onTranslator() } }
    val onShare = remember(cbs) { { t: String, u: String -> cbs.onShare(t, u) } }
    val onCloseApp = remember(cbs) { { cbs.onCloseApp() } }
    val NG = NextGen
    // True while the search field has focus or holds text. It is written during every composition
    // further down and read by the hide check, which runs outside composition.
    val searchBusy = remember { mutableStateOf(false) }
    // Counts refused hide attempts. Each increment restarts the effect that clears the search, so
    // the next attempt can find the search idle.
    val blockedHide = remember { mutableStateOf(0) }
    // Hiding the sheet is refused while the menu search is busy; each refusal is counted.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = remember {
            { v: SheetValue ->
                if (v != SheetValue.Hidden) {
                    // Any target other than Hidden, such as expanding, is always accepted.
                    true
                } else if (MenuSearch.busyNow()) {
                    // A search that MenuSearch.busyNow() reports as busy refuses the hide without
                    // counting it, so the clearing effect is not triggered.
                    false
                } else {
                    // When mayHide refuses, blockedHide goes from 0 to 1. The effect keyed on it
                    // then empties the query and drops focus, so the next attempt sees searchBusy
                    // false.
                    val mayHide = MenuSearch.mayHide(true, searchBusy.value)
                    if (!mayHide) blockedHide.value = blockedHide.value + 1
                    mayHide
                }
            }
        },
    )
    // Safe mode is collected here only to key the entry list, so toggling it rebuilds the entries.
    val safeMode = vm.state.collectAsState().value.safeMode
    var langPicker by remember { mutableStateOf(false) }
    // Reading the admin config version during composition ties it to the filtered list below. A
    // newer config then re-runs menuAllowed for every label.
    val adminVersion = AdminConfigRepository.version.intValue
    // The list is keyed on the three flags only. Its lambdas capture vm, NG and the cbs-backed
    // wrappers, which stay valid across recompositions. Entries that leave the menu call
    // toggleMenu(false) before opening their target. The others act while the sheet stays open, or
    // hand their callback to MenuStack.launch.
    val itemsAll = remember(virtualMouse, desktopMode, safeMode) {
        listOf<Triple<ImageVector, String, () -> Unit>>(
            Triple(Icons.Default.History, "History", { MenuStack.launch { onHistory() } }),
            Triple(Icons.Default.Star, "Bookmarks", { MenuStack.launch { onBookmarks() } }),
            Triple(Icons.Default.Download, "Downloads", { MenuStack.launch { onDownloads() } }),
            Triple(Icons.Default.WorkspacePremium, "NorleTia Music Pro", {
                vm.toggleMenu(false)
                val application = vm.getApplication<Application>()
                // enterPro is tried only when a background source is playing. With nothing
                // playing, or when enterPro returns false, the music activity starts instead.
                if (BackgroundMedia.playingSource.value == null || !WebMusicPro.enterPro(application)) {
                    MusicActivity.start(application, fromMenu = true)
                }
            }),
            Triple(Icons.Default.ScreenShare, "Mirror", {
                vm.toggleMenu(false)
                MirrorEasy.open(vm.getApplication<Application>())
            }),
            Triple(Icons.Default.TouchApp, "NorleTia Mouse", {
                vm.toggleMenu(false)
                MirrorActivity.openMouse(vm.getApplication<Application>())
            }),
            Triple(Icons.Default.Search, "Search", {
                vm.toggleMenu(false)
                vm.openFloatingSearch(true)
            }),
            Triple(Icons.Default.Refresh, "Reopen closed tab", {
                vm.toggleMenu(false)
                // reopenLastClosedTab reports whether a tab came back; only a false result shows
                // the toast.
                if (!vm.reopenLastClosedTab()) {
                    vm.toast("No closed tabs in this session")
                }
            }),
            Triple(Icons.Default.ShoppingBag, "Shop", {
                vm.toggleMenu(false)
                // dispatch is nullable. With no handler set, only the menu close happens.
                NG.dispatch?.invoke(QuickAction.SHOPPING)
            }),
            Triple(Icons.Default.Palette, "Themes", OpenGalleryAction),
            Triple(Icons.Default.Apps, "Home layout", OpenPickerAction),
            Triple(Icons.Default.Calculate, "Calculator", {
                vm.toggleMenu(false)
                NG.open(NextGen.Panel.CALCULATOR)
            }),
            Triple(Icons.Default.Build, "Pro tools", {
                vm.toggleMenu(false)
                NG.open(NextGen.Panel.PRO_TOOLS)
            }),
            Triple(Icons.Default.Cast, "Cast", {
                vm.toggleMenu(false)
                // The cast target is reset before the panel opens, so the panel starts without a
                // previous target.
                NG.castTarget = null
                NG.open(NextGen.Panel.CAST)
            }),
            Triple(Icons.Default.DataSaverOn, "Data Saver", {
                vm.toggleMenu(false)
                NG.open(NextGen.Panel.DATA_SAVER)
            }),
            Triple(Icons.Default.PrivacyTip, "Privacy", {
                vm.toggleMenu(false)
                NG.open(NextGen.Panel.PRIVACY)
            }),
            Triple(Icons.Default.AutoAwesome, "Auto Workflow", {
                // Here both the menu close and the workflow opening run inside MenuStack.launch.
                // Neighbouring entries close the menu directly instead.
                MenuStack.launch {
                    vm.toggleMenu(false)
                    vm.openAutoWorkflow(true)
                }
            }),
            Triple(Icons.Default.Widgets, "Mini Apps", {
                vm.toggleMenu(false)
                NG.open(NextGen.Panel.MINI_APPS)
            }),
            Triple(Icons.Default.VideoLibrary, "Media", {
                vm.toggleMenu(false)
                NG.dispatch?.invoke(QuickAction.MEDIA_DETECTOR)
            }),
            Triple(Icons.Default.PriceCheck, "Track price", {
                vm.toggleMenu(false)
                NG.open(NextGen.Panel.TRACKED_PRICES)
            }),
            Triple(Icons.Default.Mic, "Voice command", {
                vm.toggleMenu(false)
                NG.dispatch?.invoke(QuickAction.VOICE)
            }),
            Triple(Icons.Default.CloudDownload, "Save all images", { vm.requestSaveAllImages() }),
            Triple(Icons.Default.Fullscreen, "Full screen", { vm.toggleFullScreen() }),
            Triple(
                Icons.Default.GpsFixed,
                if (virtualMouse) "Mouse off" else "Virtual mouse",
                { vm.toggleVirtualMouse() },
            ),
            Triple(Icons.AutoMirrored.Filled.VolumeUp, "Read aloud", { vm.readAloud() }),
            Triple(Icons.Default.TextFields, "Text to Speech", {
                vm.toggleMenu(false)
                vm.openTtsSheet(true)
            }),
            Triple(Icons.Default.Share, "Share URL", { vm.shareCurrentUrl { t, u -> onShare(t, u) } }),
            Triple(Icons.Default.FindInPage, "Find in page", { vm.openFindDialog(true) }),
            Triple(Icons.Default.Translate, "Translate page", { vm.openTranslateSheet(true) }),
            Triple(Icons.Default.SaveAlt, "Save page", { vm.savePageOffline() }),
            Triple(Icons.Default.Print, "Print / PDF", { vm.openPrintPdfHint() }),
            Triple(Icons.Default.OfflinePin, "Saved pages", { vm.openSavedPages(true) }),
            Triple(Icons.Default.Shield, "Shield / Ad blocker", { vm.openAdBlockSheet(true) }),
            Triple(Icons.Default.VerifiedUser, "Safe mode", { vm.openSafeModePanel() }),
        ) + listOf<Triple<ImageVector, String, () -> Unit>>(
            Triple(Icons.Default.FilterCenterFocus, "Block area", {
                vm.toggleMenu(false)
                vm.toggleBlockArea()
            }),
            Triple(Icons.Default.Computer, "Mobile / Desktop", {
                // toggleDesktopForSite returns the new per-site mode, where true means desktop.
                // The toast therefore reports the state after toggling, and the menu stays open.
                val toggleDesktopForSite = vm.toggleDesktopForSite()
                vm.toast(
                    if (toggleDesktopForSite) "Desktop site ON for this site"
                    else "Mobile site ON for this site"
                )
            }),
            Triple(Icons.Default.UploadFile, "Drop files", OpenFileDropAction),
            Triple(Icons.Default.LiveTv, "Live TV", { MenuStack.launch { LiveTvUi.open = true } }),
            Triple(Icons.Default.Radio, "Radio", { MenuStack.launch { RadioUi.open = true } }),
            Triple(Icons.Default.Refresh, "Converter", {
                vm.toggleMenu(false)
                Converter.menuOpen = true
            }),
            Triple(Icons.Default.Security, "Download Safety Check", {
                vm.toggleMenu(false)
                val application = vm.getApplication<Application>()
                // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK;
                // without it Android throws at startActivity.
                application.startActivity(
                    Intent(application, AntivirusActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }),
            Triple(Icons.Default.Masks, "Container tab", {
                vm.toggleMenu(false)
                vm.newContainerTab()
            }),
            Triple(Icons.Default.Screenshot, "Screenshot", { vm.requestScreenshot() }),
            Triple(Icons.Default.Contrast, "Screen filter", { vm.toggleScreenFilter() }),
            Triple(Icons.Default.Brightness6, "Brightness", { vm.openBrightnessSheet(true) }),
            Triple(Icons.Default.FormatSize, "Text size", { vm.openTextSizeSheet(true) }),
            Triple(Icons.Default.ZoomIn, "Zoom", {
                vm.toggleMenu(false)
                ZoomUi.open = true
            }),
            Triple(Icons.Default.WorkspacePremium, "Premium 10", {
                vm.toggleMenu(false)
                Premium.open = true
            }),
            Triple(Icons.Default.TouchApp, "One-handed mode", { vm.toggleOneHanded() }),
            Triple(Icons.Default.Code, "Page source", { vm.requestPageSource() }),
            Triple(Icons.Default.Note, "Memo", { vm.openMemo(true) }),
            Triple(Icons.Default.Delete, "Clear data", { vm.requestClearBrowsingData() }),
            Triple(Icons.Default.Refresh, "Refresh", { vm.menuReload() }),
            Triple(Icons.Default.Tab, "Tabs", {
                vm.toggleMenu(false)
                vm.toggleTabSwitcher(true)
            }),
            Triple(Icons.Default.Language, "Language", { langPicker = true }),
            Triple(Icons.Default.ScreenRotation, "3D Rotate", {
                // PageRotate.on is read after toggle(), so the toast names the new state. The menu
                // closes last.
                PageRotate.toggle()
                vm.toast(if (PageRotate.on) "3D Rotate ON \u2014 two fingers to rotate" else "3D Rotate OFF")
                vm.toggleMenu(false)
            }),
        )
    }
    // Entries the admin config allows, sorted by label.
    val items = remember(itemsAll, adminVersion) {
        // Sorting uses the lowercase label, so case never splits entries. Digits sort before
        // letters, so among allowed entries "3D Rotate" comes before "Auto Workflow" and "Zoom"
        // comes last.
        itemsAll
            .filter { AdminConfigRepository.menuAllowed(it.second) }
            .sortedBy { it.second.lowercase() }
    }
    val haptic = LocalHapticFeedback.current
    // Holds the tile currently lifted into the popup, with its window bounds and an up flag. It is
    // null when nothing is lifted.
    var holo by remember { mutableStateOf<HoloLift?>(null) }
    val reduced = remember { MenuIconStyle.reducedMotion() }
    val ctxU = vm.getApplication<Application>()
    // Recent labels are loaded once and reloaded after each recorded use.
    var recent by remember { mutableStateOf(MenuRecent.load(ctxU)) }

    // Looks the label up in items only. A label that exists just among the search extras returns
    // without being recorded or run. Order: record the label, refresh recent, then run the action,
    // so an action that throws still leaves the use recorded.
    fun run(label: String) {
        val entry = items.firstOrNull { it.second == label } ?: return
        MenuRecent.add(ctxU, label)
        recent = MenuRecent.load(ctxU)
        entry.third()
    }

    // A tile held lifted for 180 ms runs its action.
    LaunchedEffect(holo?.label, holo?.up) {
        // The effect restarts whenever the lifted label or its up flag changes, which cancels a
        // pending delay. Example: lifting "Zoom" starts the 180 ms wait. Lifting "Memo" at 100 ms
        // restarts the wait for Memo. Dismissing the popup at 100 ms (holo = null) ends it without
        // running anything.
        val lift = holo
        if (lift == null || !lift.up) return@LaunchedEffect
        delay(180L)
        // After the delay, the action runs only if the same tile is still lifted and up.
        if (holo?.label == lift.label && holo?.up == true) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // holo is cleared before run, so the popup leaves and the grid tile settles back.
            holo = null
            run(lift.label)
        }
    }
    var query by remember { mutableStateOf("") }

    fun sx(icon: ImageVector, label: String, action: () -> Unit) = Triple(icon, label, action)

    // Searchable entries: the menu items plus extra actions not already among them.
    val searchables = remember(items) {
        // An extra is dropped when items already holds its label. "Tabs" and "Refresh" normally
        // come from items; these extras take their place only if the admin filter removed those
        // entries.
        items + listOf(
            sx(Icons.Default.Tab, "Tabs") {
                vm.toggleMenu(false)
                vm.toggleTabSwitcher(true)
            },
            sx(Icons.Default.Settings, "Settings") { MenuStack.launch { onSettings() } },
            sx(Icons.Default.Refresh, "Refresh") { vm.menuReload() },
            sx(Icons.Default.TheaterComedy, "Private tab") {
                vm.newTab(true)
                vm.toggleMenu(false)
            },
            sx(Icons.Default.DarkMode, "Night mode") { vm.toggleNightMode() },
            sx(Icons.Default.PowerSettingsNew, "Close app") {
                vm.toggleMenu(false)
                onCloseApp()
            },
        ).filter { extra -> items.none { it.second == extra.second } }
    }
    // MenuSearch.filter returns the matching labels in its own order. Each label is mapped back to
    // the first entry with that label, and labels without an entry are skipped.
    val results = remember(query, searchables) {
        MenuSearch.filter(searchables.map { it.second }, query)
            .mapNotNull { label -> searchables.firstOrNull { it.second == label } }
    }
    // One-slot holder for the FocusManager read inside the sheet content below. Effects and the
    // dismiss handler declared out here use it to clear that focus. It stays null until the
    // content composes.
    val menuFocus = remember { arrayOfNulls<FocusManager>(1) }
    var searchFocused by remember { mutableStateOf(false) }
    // Written during composition, not in an effect, so the hide check reads the current search
    // state. A query of only spaces counts as busy here, even though the results list, gated on
    // isNotBlank, is not shown for it.
    searchBusy.value = searchFocused || query.isNotEmpty()
    MenuSearch.hasQuery = query.isNotEmpty()
    // clearReq is a counter; each increment restarts this effect. The effect empties the query,
    // drops focus and then releases MenuSearch. A value already above zero at first composition
    // also clears once.
    LaunchedEffect(MenuSearch.clearReq.intValue) {
        if (MenuSearch.clearReq.intValue > 0) {
            query = ""
            menuFocus[0]?.clearFocus(true)
            searchFocused = false
            MenuSearch.release()
        }
    }
    // Runs after each refused hide, and clears the search only if MenuSearch no longer reports
    // busy. Refusals from busyNow() are not counted and so never reach here; the initial value 0
    // does nothing.
    LaunchedEffect(blockedHide.value) {
        if (blockedHide.value > 0 && !MenuSearch.busyNow()) {
            query = ""
            menuFocus[0]?.clearFocus(true)
            searchFocused = false
        }
    }
    // Releases MenuSearch when the body leaves composition, for example when the menu flag turns
    // off.
    DisposableEffect(Unit) {
        onDispose { MenuSearch.release() }
    }
    val quickLabels = remember { emptyList<String>() }
    // MenuRecent.gridFor picks and orders labels from the sorted items. Its result is mapped back
    // to entries by label, and unknown labels are dropped.
    val gridItems = remember(items, quickLabels) {
        MenuRecent.gridFor(items.map { it.second }, quickLabels)
            .mapNotNull { label -> items.firstOrNull { it.second == label } }
    }
    val cfgNow = LocalConfiguration.current
    // Rows, grid height and whether the column scrolls come from screen height and font scale. On
    // short screens or with large fonts the column can switch to vertical scrolling.
    val gridFit = MenuRecent.gridFit(cfgNow.screenHeightDp, cfgNow.fontScale)
    val searchFocus = remember { FocusRequester() }
    // Set when the configuration changes while search is active. The sheet content consumes it
    // once and puts focus back on the field.
    var refocus by remember { mutableStateOf(false) }
    // Remember whether search had focus across configuration changes.
    LaunchedEffect(cfgNow.orientation, cfgNow.screenWidthDp, cfgNow.screenHeightDp) {
        refocus = searchFocused || query.isNotEmpty()
    }
    // Dismiss requests go through MenuSearch.onHide, which gets the search focus, the query and
    // the milliseconds since the last typing mark. CLEAR_SEARCH keeps the menu open and empties
    // the search, HIDE closes the menu, and any other result ignores the request. The container
    // and scrim are transparent and there is no drag handle, because the column below paints its
    // own glass, handle bar and dimming.
    ModalBottomSheet(
        onDismissRequest = {
            when (
                MenuSearch.onHide(
                    searchFocused,
                    query,
                    System.currentTimeMillis() - MenuSearch.typingAt,
                )
            ) {
                MenuSearch.OnHide.CLEAR_SEARCH -> {
                    query = ""
                    menuFocus[0]?.clearFocus(true)
                    searchFocused = false
                    MenuSearch.focused = false
                }
                // Closing goes through the view model's menu flag. That flag removes this body
                // through the early return in SoulMenuSheet.
                MenuSearch.OnHide.HIDE -> vm.toggleMenu(false)
                else -> {}
            }
        },
        sheetState = sheetState,
        sheetMaxWidth = Dp.Unspecified,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color.Transparent,
        contentColor = menuInk(),
        scrimColor = Color.Transparent,
        dragHandle = null,
    ) {
        // Re-captured on every composition of the sheet content, so the holder above points at
        // this content's focus manager.
        menuFocus[0] = LocalFocusManager.current
        // Runs once, when the content first composes. If a configuration change left refocus set,
        // focus returns to the search field.
        LaunchedEffect(Unit) {
            if (refocus) {
                refocus = false
                searchFocus.requestFocus()
            }
        }
        // Animates from 0 to 1 while a tile is lifted; reduced motion uses a zero-length tween, so
        // it jumps. The value dims the column and scales the popup tile.
        val liftDim by animateFloatAsState(
            targetValue = if (holo?.up == true) 1f else 0f,
            animationSpec = tween(if (reduced) 0 else 260),
            label = "liftDim",
        )
        // At full lift the column alpha is 1 - 0.5 × 1 = 0.5. Below 0.01 the graphicsLayer is left
        // out entirely. verticalScroll is added only when gridFit asks for it.
        Column(
            Modifier
                .fillMaxWidth()
                .testTag("menu_sheet")
                .menuGlass(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .then(
                    if (liftDim > 0.01f) Modifier.graphicsLayer { alpha = 1f - 0.5f * liftDim }
                    else Modifier
                )
                .navigationBarsPadding()
                .then(if (gridFit.scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(bottom = 8.dp),
        ) {
            Box(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The handle bar is only drawn here; the sheet itself has dragHandle = null.
                Box(
                    Modifier
                        .size(40.dp, 4.dp)
                        .clip(CircleShape)
                        .background(menuInk().copy(alpha = 0.25f))
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .menuChip(RoundedCornerShape(18.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = menuInkMuted(),
                )
                Spacer(Modifier.width(8.dp))
                // The placeholder and the field share this Box, so the hint shows under the field
                // only while the query is empty.
                Box(Modifier.weight(1f)) {
                    if (query.isEmpty()) {
                        Text(AppLang.t("Menu Search"), color = menuInkMuted(), fontSize = 14.sp)
                    }
                    ProvideNxtKb {
                        // IME Go runs the top result and records it as recent. Unlike a tap in the
                        // results list, it leaves the query in place.
                        BasicTextField(
                            value = query,
                            onValueChange = { query = it },
                            singleLine = true,
                            textStyle = TextStyle(color = menuInk(), fontSize = 14.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                            keyboardActions = KeyboardActions(onGo = {
                                results.firstOrNull()?.let { e ->
                                    MenuRecent.add(ctxU, e.second)
                                    recent = MenuRecent.load(ctxU)
                                    e.third()
                                }
                            }),
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(searchFocus)
                                .onFocusChanged {
                                    // Focus is mirrored into local state and into
                                    // MenuSearch.focused. The local copy feeds searchBusy and the
                                    // dismiss decision.
                                    searchFocused = it.isFocused
                                    MenuSearch.focused = it.isFocused
                                }
                                .testTag("menu_search_field"),
                        )
                    }
                }
                // The clear mark empties the text but does not drop focus, so the search still
                // counts as busy until it loses focus.
                if (query.isNotEmpty()) {
                    Text(
                        "\u2715",
                        modifier = Modifier
                            .clickable { query = "" }
                            .padding(horizontal = 6.dp)
                            .testTag("menu_search_clear"),
                        color = menuInkMuted(),
                        fontSize = 16.sp,
                    )
                }
            }
            // This check uses isNotBlank while the busy flag and the clear mark use isNotEmpty. A
            // query of only spaces therefore keeps the grid visible while the search still counts
            // as active.
            if (query.isNotBlank()) {
                // The list height comes from the screen height alone, independent of how many
                // results match.
                LazyColumn(
                    Modifier
                        .fillMaxWidth()
                        .height(MenuRecent.resultsHeightDp(cfgNow.screenHeightDp).dp)
                        .testTag("menu_search_results"),
                ) {
                    items(results) { e ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Clearing the query first returns the sheet to the grid view,
                                    // then the label is recorded and the action runs. This path
                                    // bypasses run(), so entries found only among the search
                                    // extras are also recorded and run.
                                    query = ""
                                    MenuRecent.add(ctxU, e.second)
                                    recent = MenuRecent.load(ctxU)
                                    e.third()
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(e.first, contentDescription = null, modifier = Modifier.size(20.dp), tint = menuInk())
                            Spacer(Modifier.width(12.dp))
                            Text(AppLang.t(e.second), color = menuInk(), fontSize = 14.sp)
                        }
                    }
                }
            } else {
                // The language dialog is composed only on the grid branch. While a non-blank query
                // is shown, it stays hidden even if langPicker is true.
                if (langPicker) {
                    LanguagePicker(onDone = { langPicker = false })
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                        .testTag("menu_quick_row"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Draws one shortcut in the top row. A tap drops any lift and goes through
                    // run().
                    @Composable
                    fun quick(e: Triple<ImageVector, String, () -> Unit>) {
                        val body: @Composable () -> Unit = {
                            Box(Modifier.testTag("menu_recent_${e.second}")) {
                                Shortcut(e.first, e.second, iconPx = 34, onClick = {
                                    holo = null
                                    run(e.second)
                                })
                            }
                        }
                        // The ad blocker entry carries its ON/OFF badge.
                        if (e.second == "Shield / Ad blocker") {
                            ShieldBadge(ref) { body() }
                        } else {
                            body()
                        }
                    }

                    // The top row holds the quickLabels that still exist in items. The first three
                    // sit before the centred title and the rest after it, followed by Settings.
                    val quickItems = quickLabels.mapNotNull { label -> items.firstOrNull { it.second == label } }
                    quickItems.take(3).forEach { quick(it) }
                    Text(
                        AppLang.t("Menu"),
                        Modifier.weight(1f),
                        color = menuInk(),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                    quickItems.drop(3).forEach { quick(it) }
                    // Settings is not among the menu entries, so it is reached here or through the
                    // search extras only.
                    Shortcut(
                        Icons.Default.Settings,
                        "Settings",
                        iconPx = 34,
                        onClick = { MenuStack.launch { onSettings() } },
                    )
                }
                Spacer(Modifier.height(6.dp))
                // A tap lifts the tile, and the 180 ms effect above then runs it. A long press
                // skips the lift and runs the tile at once. Rows and height come from gridFit.
                GlassMenuGrid(
                    gridItems,
                    holo?.label,
                    { label: String, from: androidx.compose.ui.geometry.Rect ->
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        holo = HoloLift(label, from, true)
                    },
                    { label: String ->
                        holo = null
                        run(label)
                    },
                    rows = gridFit.rows,
                    gridHeight = gridFit.heightDp.dp,
                )
                // The count adds the quick-row labels to the grid entries; entries reachable only
                // through search are not counted.
                Text(
                    "Swipe sideways for more \u00b7 ${gridItems.size + quickLabels.size} options",
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = menuInkMuted(),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                )
                // Fixed shortcuts that call their actions directly, bypassing run(), so they are
                // not recorded as recent.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .menuChip(RoundedCornerShape(22.dp)),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Shortcut(Icons.Default.TheaterComedy, "Private tab", onClick = {
                        vm.newTab(true)
                        vm.toggleMenu(false)
                    })
                    Shortcut(Icons.Default.DarkMode, "Night mode", onClick = { vm.toggleNightMode() })
                    // Calls onDownloads directly, while the grid's Downloads entry goes through
                    // MenuStack.launch.
                    Shortcut(Icons.Default.Download, "Downloads", "Downloads bar", onClick = { onDownloads() })
                    Shortcut(Icons.Default.VideoLibrary, "Media", "Media bar", onClick = {
                        vm.toggleMenu(false)
                        vm.toggleMediaBar()
                    })
                    Shortcut(Icons.Default.PowerSettingsNew, "Close app", onClick = {
                        vm.toggleMenu(false)
                        onCloseApp()
                    })
                }
            }
        }
        // The popup appears only while the lifted label still matches an entry in items. A label
        // removed by a config change shows nothing.
        val lifted = holo
        if (lifted != null) {
            val e = items.firstOrNull { it.second == lifted.label }
            if (e != null) {
                // FullWindow places the popup over the whole window. Back press clears the lift,
                // which cancels the pending 180 ms run, while clicks outside are ignored.
                Popup(
                    popupPositionProvider = FullWindow,
                    onDismissRequest = { holo = null },
                    properties = PopupProperties(
                        focusable = true,
                        dismissOnBackPress = true,
                        dismissOnClickOutside = false,
                    ),
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Box(
                            Modifier.graphicsLayer {
                                // At full lift the tile is drawn at 1 + 0.2 × 1 = 1.2 times its
                                // size.
                                val scale = 1f + 0.2f * liftDim
                                scaleX = scale
                                scaleY = scale
                            }
                        ) {
                            // Tapping the lifted copy runs it immediately instead of waiting for
                            // the delay.
                            Shortcut(e.first, e.second, iconPx = 34, onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                holo = null
                                run(e.second)
                            })
                        }
                    }
                }
            }
        }
        NxtKeyboard(inDialog = true)
    }
}

/**
 * A chip column with the icon, the label translated through AppLang.t, and an optional sub-line
 * shown untranslated. The icon is drawn at 22 dp, and its contentDescription takes the raw label.
 */
@Composable
private fun Shortcut(
    icon: ImageVector,
    label: String,
    sub: String? = null,
    iconPx: Int = 22,
    deck: Boolean = false,
    onClick: () -> Unit,
) {
    val tint = menuInk()
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            // Themed flat chip.
            .menuChip(RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(22.dp))
        Text(AppLang.t(label), color = tint, fontSize = 10.sp)
        if (sub != null) Text(sub, color = menuInkMuted(), fontSize = 8.sp)
    }
}

/**
 * Wraps the Shield cell; a tap shows an ON/OFF indicator above it for 2 seconds.
 */
@Composable
private fun ShieldBadge(
    ref: MenuVmRef,
    content: @Composable () -> Unit,
) {
    // Tapping while the badge is already shown writes the same value, so the timer does not
    // restart. The badge hides 2 s after the first tap of a run.
    var showBadge by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    // Auto-dismiss after 2 seconds
    LaunchedEffect(showBadge) {
        if (showBadge) {
            kotlinx.coroutines.delay(2000L)
            showBadge = false
        }
    }

    Box(
        modifier = Modifier.pointerInput(Unit) {
            // pointerInput(Unit) keeps one detector for the life of this wrapper.
            detectTapGestures(onTap = { showBadge = true })
        },
    ) {
        content()

        AnimatedVisibility(
            visible = showBadge,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(220)),
        ) {
            // ENABLED is compared with true, so a null value gets the OFF style and text. The
            // value is read when this badge composes.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-28).dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            if (AdBlocker.ENABLED.value == true)
                                listOf(androidx.compose.ui.graphics.Color(0xFF00E5FF), androidx.compose.ui.graphics.Color(0xFF00B4D8))
                            else
                                listOf(androidx.compose.ui.graphics.Color(0xFFFF4D5E), androidx.compose.ui.graphics.Color(0xFFD31448)),
                        ),
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            ) {
                Text(
                    text = if (AdBlocker.ENABLED.value == true) "ON" else "OFF",
                    color = androidx.compose.ui.graphics.Color.Black,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/** Records the label as recently used, unless it is excluded, and saves the list. */
internal fun markUsed(app: Application, recent: MutableState<List<String>>, label: String) {
    // Excluded labels are neither pushed nor saved.
    if (label in MenuRecent.EXCLUDE) return
    // MenuRecent.push builds the new list from the current state value. The state is updated first
    // and save then reads it back, so what is saved is the list now held in memory.
    setRecent(recent, MenuRecent.push(readRecent(recent), label))
    MenuRecent.save(app, readRecent(recent))
}

/** Runs the menu action with the given label and records it as recently used. */
internal fun runMenuItem(
    items: List<Triple<ImageVector, String, () -> Unit>>,
    app: android.app.Application,
    recent: MutableState<List<String>>,
    model: BrowserViewModel,
    label: String
) {
    // Unknown labels return before anything is recorded. The label is recorded before the action
    // runs, so a failing action still counts as a recent use.
    val hit = items.firstOrNull { it.second == label } ?: return
    markUsed(app, recent, label)
    val entry = SafeEntry
    val toast: (String) -> Unit = { m -> model.toast(m) }
    // Contain: a failing usage count or action must never crash the menu.
    try {
        Usage.hit(entry.appContext, label)
        hit.third()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        entry.failed(label, e, toast)
    }
}

/** Tap on a menu icon: lifts it, opens it or restores the lifted one, as MenuHolo decides. */
internal fun onIconTap(
    haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    lift: MutableState<HoloLift?>,
    items: List<Triple<ImageVector, String, () -> Unit>>,
    app: android.app.Application,
    recent: MutableState<List<String>>,
    model: BrowserViewModel,
    label: String,
    boundsPx: androidx.compose.ui.geometry.Rect
) {
    // The current lift counts only while it is up. MenuHolo.tap compares it with the tapped label
    // and returns LIFT, OPEN or RESTORE, and any other act does nothing.
    when (MenuHolo.tap(readLift(lift)?.takeIf { it.up }?.label, label).act) {
        MenuHolo.Act.LIFT -> {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            setLift(lift, HoloLift(label, boundsPx, true))
        }
        MenuHolo.Act.OPEN -> {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            setLift(lift, null)
            runMenuItem(items, app, recent, model, label)
        }
        // RESTORE keeps the label and bounds but lowers the tile with up = false. With no lift,
        // the state stays null.
        MenuHolo.Act.RESTORE -> setLift(lift, readLift(lift)?.copy(up = false))
        else -> Unit
    }
}

/** Long press opens the icon right away and drops any lift. */
internal fun onIconLong(
    haptics: HapticFeedback,
    lift: MutableState<HoloLift?>,
    items: List<Triple<ImageVector, String, () -> Unit>>,
    app: android.app.Application,
    recent: MutableState<List<String>>,
    model: BrowserViewModel,
    label: String
) {
    // The lift is cleared first, then the action runs through the same record-and-contain path as
    // an OPEN tap.
    setLift(lift, null)
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    runMenuItem(items, app, recent, model, label)
}

private fun menuEntry(
    icon: ImageVector,
    label: String,
    act: () -> Unit
): Triple<ImageVector, String, () -> Unit> = Triple(icon, label, act)

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

internal fun readLift(state: MutableState<HoloLift?>): HoloLift? = state.value

private fun setLift(state: MutableState<HoloLift?>, value: HoloLift?) {
    state.value = value
}

private fun setRecent(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun readRecent(state: MutableState<List<String>>): List<String> = state.value

/** Glass-styled grid of menu tiles; taps and long presses report the tile label. */
@Composable
fun GlassMenuGrid(
    items: List<Triple<ImageVector, String, () -> Unit>>,
    lifted: String? = null,
    onTapIcon: (label: String, boundsPx: androidx.compose.ui.geometry.Rect) -> Unit = { _, _ -> },
    onLongIcon: (label: String) -> Unit = {},
    reduced: Boolean = MenuIconStyle.reducedMotion(),
    clockOverride: Float? = null,
    shimmerOverride: Float? = null,
    rows: Int = 3,
    gridHeight: androidx.compose.ui.unit.Dp = 324.dp
) {
    val palette = ActiveTrendingTheme.palette
    val tileShape = RoundedCornerShape(20.dp)
    // clock is a phase running linearly from 0 to 1000 over 1,000,000 ms, which is one unit per
    // second, restarting after 1000 s. Under reduced motion it is a fixed 0.
    val clock = if (reduced) {
        remember { mutableFloatStateOf(0f) }
    } else {
        rememberInfiniteTransition(label = "menuSway").animateFloat(
            0f,
            1000f,
            infiniteRepeatable(tween(1_000_000, easing = LinearEasing)),
            label = "clock"
        )
    }
    // One-shot entrance progress from 0 to 1 over 1400 ms. It stays at 0 under reduced motion,
    // where the layer math below uses 1 instead.
    val shimmer = remember { Animatable(0f) }
    LaunchedEffect(Unit) { if (!reduced) shimmer.animateTo(1f, tween(1400)) }
    // Window bounds per label, filled by onGloballyPositioned. It is a plain map, so writes never
    // trigger recomposition.
    val tileBounds = remember { HashMap<String, androidx.compose.ui.geometry.Rect>() }
    // rows is clamped to 1..3, so 5 gives 3 and 0 gives 1, and the grid scrolls sideways. Labels
    // are the item keys and must be unique, because the lazy grid throws on a duplicate key.
    LazyHorizontalGrid(
        rows = GridCells.Fixed(rows.coerceIn(1, 3)),
        modifier = Modifier
            .fillMaxWidth()
            .height(gridHeight)
            .testTag("menu_grid_r$rows"),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // The accent cycles every four tiles by index: 0 primary, 1 bright, 2 a fixed colour, 3
        // promo. Tile 5, for example, gets bright.
        itemsIndexed(items, key = { _, entry -> entry.second }) { tile, item ->
            val accent = when (tile % 4) {
                0 -> palette.primary
                1 -> palette.bright
                2 -> androidx.compose.ui.graphics.Color(0xFFB975FF)
                else -> palette.promo
            }
            val hoverSource = remember { MutableInteractionSource() }
            val hovered by hoverSource.collectIsHoveredAsState()
            val tilePress = remember { Animatable(0f) }
            val isLifted = item.second == lifted
            // Springs the tile toward 1 when lifted and back to 0 otherwise. A damping ratio of
            // 0.5 is underdamped, so the value overshoots before settling.
            LaunchedEffect(isLifted) {
                tilePress.animateTo(if (isLifted) 1f else 0f, spring(dampingRatio = 0.5f, stiffness = 520f))
            }
            // Long-press detection comes before clickable in the chain. A tap reports the bounds
            // recorded for this label, or a fixed 120 × 120 px rect at the origin if no layout
            // pass has run yet.
            Box(
                modifier = Modifier
                    .testTag("menu_tile_${item.second}")
                    .fillMaxWidth()
                    .height(92.dp)
                    .onGloballyPositioned { tileBounds[item.second] = it.boundsInWindow() }
                    .pointerInput(item.second) {
                        detectTapGestures(onLongPress = { onLongIcon(item.second) })
                    }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .hoverable(interactionSource = hoverSource)
                    .glassCapsuleRim(tileShape, palette.primary.copy(alpha = 0.9f), false)
                    .clip(tileShape)
                    .clickable(
                        role = Role.Button,
                        // Cap ripple to tile bounds.
                        interactionSource = remember { MutableInteractionSource() },
                        indication = ripple(bounded = true, radius = 46.dp)
                    ) { onTapIcon(item.second, tileBounds[item.second] ?: androidx.compose.ui.geometry.Rect(0f, 0f, 120f, 120f)) }
                    .then(
                        when {
                            // Under reduced motion no refraction is drawn. A fixed shimmerOverride
                            // freezes the phase at override × 1000, matching the clock's 0..1000
                            // range, with wobble off.
                            reduced -> Modifier
                            shimmerOverride != null -> Modifier.glassRefractionRow(
                                phaseProvider = { shimmerOverride * 1000f },
                                accent = accent,
                                borderWidth = 1.2.dp,
                                wobbleStrength = 0f,
                                snapWobble = true
                            )
                            else -> Modifier.glassRefractionRow(
                                phaseProvider = { clock.value },
                                accent = accent,
                                borderWidth = 1.2.dp
                            )
                        }
                    )
                    .graphicsLayer {
                        // With shown = 1, scale and alpha are 1 whatever the press, so lift growth
                        // shows only during the entrance. Example: shown 0.5 and press 1 give
                        // scale lerp(1.09, 1, 0.5) = 1.045. Shown 0.25 and press 0 give alpha
                        // 0.25, so tiles fade in as shimmer rises.
                        val shown = shimmerOverride ?: if (reduced) 1f else shimmer.value
                        val grow = 1f + 0.09f * tilePress.value
                        val eased = androidx.compose.ui.util.lerp(grow, 1f, shown)
                        scaleX = eased
                        scaleY = eased
                        alpha = androidx.compose.ui.util.lerp(tilePress.value, 1f, shown)
                    }
                    .padding(horizontal = 6.dp, vertical = 8.dp)
            ) {
                // The icon takes its pressed look while the tile is lifted or hovered.
                MenuIconTile(
                    icon = item.first,
                    modifier = Modifier.align(Alignment.Center),
                    size = 52,
                    label = item.second,
                    pressed = isLifted || hovered,
                )
                // The grid prints the raw label, while Shortcut and the search list pass it
                // through AppLang.t. Labels longer than two lines are clipped.
                Text(
                    text = item.second,
                    color = if (isLifted) palette.textPrimary else palette.textPrimary.copy(alpha = 0.82f),
                    style = TextStyle(
                        fontSize = com.norletia.pro.ui.theme.SansUi.FontSize_12,
                        fontWeight = if (isLifted) FontWeight.ExtraBold else FontWeight.Bold
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Clip,
                    lineHeight = com.norletia.pro.ui.theme.SansUi.LineHeight_14,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 1.dp)
                )
            }
        }
    }
}

@Composable
fun LanguagePicker(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val lang = AppLang
    // The language list is read once, so it does not refresh while the dialog stays open.
    val langs = remember { lang.all() }
    // Dismissing the dialog and tapping its button both just call onDone; only a language row
    // changes anything.
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone) { Text(lang.t("Closure")) } },
        title = { Text(lang.t("Choose language")) },
        text = {
            LazyColumn(modifier = Modifier.height(380.dp)) {
                items(langs) { (code, name) ->
                    Row(modifier = Modifier.fillMaxWidth().clickable {
                        // Sets the language, logs the code and closes. The row highlight compares
                        // each code with AppLang.code, so the current language is shown bold.
                        lang.set(ctx, code)
                        DebugLogger.i("SoulMenuSheet", "Language -> $code", fp = null)
                        onDone()
                    }.padding(vertical = 10.dp, horizontal = 4.dp)) {
                        Text(name, color = if (lang.code == code) RazinaColors.PrimaryCyanDark
                            else RazinaColors.OnSurface, fontWeight = if (lang.code == code) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        },
    )
}

/* ---- shared menu palette / helpers ---- */
// Ink comes from GlassPopup.
@Composable
internal fun menuInk()         = GlassPopup.Ink
@Composable
internal fun menuInkMuted()    = GlassPopup.InkMuted
/**
 * Clip comes first so the gradient fill stays inside the shape. The hairline border is drawn after
 * the white rim, on top of it.
 */
internal fun Modifier.menuGlass(shape: Shape): Modifier = this
    .clip(shape)
    // translucent white vertical gradient
    .background(Brush.verticalGradient(listOf(
        Color(0xF7FFFFFF),
        Color(0xF0E6F6FA),
    )))
    // bright-white rim plus a faint hairline
    .border(1.5.dp, Color.White, shape)
    .border(0.8.dp, GlassPopup.Hair, shape)
/**
 * Same layering as menuGlass, with one flat fill and a single border.
 */
internal fun Modifier.menuChip(shape: Shape): Modifier = this
    .clip(shape)
    .background(Color(0xF2FFFFFF))
    .border(1.2.dp, Color(0x996CC9D5), shape)

// Turn-off confirmation for the feature named in MenuOn.confirm; shows nothing when it is null.
@Composable
fun MenuTurnOffDialog(vm: BrowserViewModel) {
    // MenuOn.confirm both selects the dialog's subject and, when null, suppresses the dialog. Both
    // buttons set it to null.
    val mode = MenuOn.confirm ?: return
    val context = LocalContext.current
    // The confirm button re-reads MenuOn.confirm at click time. "adblock" calls toggleAdBlock when
    // vm.enableAdBlock is true and toggleUBlock otherwise, "painter" calls togglePainter, and any
    // other value calls activateNuAgent. onDismissRequest is empty, so back presses and outside
    // taps leave the dialog open.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = {
            when (MenuOn.confirm) { "adblock" -> if (vm.enableAdBlock) vm.toggleAdBlock() else vm.toggleUBlock()
                          "painter" -> vm.togglePainter(); else -> vm.activateNuAgent(); }
            MenuOn.confirm = null }, modifier = Modifier.testTag("turnoff_ok")) { Text("Turn off") } },
        dismissButton = { TextButton(onClick = { MenuOn.confirm = null }) { Text("Keep on") } },
        title = { Text("Turn off $mode?") },
        text = { Text("Are you sure you want to turn it off?") },
    )
}

/**
 * The browser menu: a full-screen transparent overlay hosting the bottom
 * glass sheet built by [SoulMenuBody].
 */
@Composable
fun SoulMenuSheet(
    vm: BrowserViewModel,
    chamber: Chamber,
    onHistory: () -> Unit,
    onSettings: () -> Unit,
    onDownloads: () -> Unit,
    onBookmarks: () -> Unit,
    onTranslator: () -> Unit,
    onShare: (String, String) -> Unit,
    onCloseApp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // virtualMouse is false whenever chamber.state is not a BrowserUiState.
    val virtualMouse = chamber.state is BrowserUiState &&
        (chamber.state as BrowserUiState).virtualMouse

    // RTL follows the active language: Arabic/Urdu → right-to-left, else LTR.
    val lang = com.norletia.pro.i18n.AppLang.code
    val direction = remember(lang) {
        if (lang == "ar" || lang == "ur") androidx.compose.ui.unit.LayoutDirection.Rtl
        else androidx.compose.ui.unit.LayoutDirection.Ltr
    }
    // The dark scheme is requested explicitly. Typography comes from the surrounding MaterialTheme
    // and is provided again below.
    val menuScheme = com.norletia.pro.ui.menu.AppMenuThemeController.materialScheme(dark = true)
    val menuTypography = androidx.compose.material3.MaterialTheme.typography
    // The content colour and body text style are set to the scheme's onSurface, so menu text uses
    // it unless a colour is passed.
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides direction,
        androidx.compose.material3.LocalContentColor provides menuScheme.onSurface,
        androidx.compose.material3.LocalTextStyle provides menuTypography.bodyLarge.copy(
            color = menuScheme.onSurface,
        ),
    ) {
        // Dedicated transparent plane behind the menu body.
        androidx.compose.material3.Surface(
            modifier = modifier.fillMaxSize(),
            color = androidx.compose.ui.graphics.Color.Transparent,
            contentColor = menuScheme.onSurface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            // A full-size backdrop at APPMENU_BACKDROP_ALPHA sits behind the body.
            androidx.compose.foundation.layout.Box(
                Modifier.fillMaxSize().background(
                    APPMENU_BACKDROP_BASE.copy(alpha = APPMENU_BACKDROP_ALPHA),
                    shape = androidx.compose.ui.graphics.RectangleShape,
                )
            ) {
                // Unlike the state-based overload, this one does not check showMenu or MenuStack
                // and does not compose MenuTurnOffDialog. The body takes its callbacks from
                // vm.menuCallbacks, and desktopMode is collected from the view model's flow.
                androidx.compose.material3.MaterialTheme(
                    colorScheme = menuScheme,
                    typography = menuTypography,
                    content = {
                        SoulMenuBody(
                            ref = vm.mvm,
                            cbs = vm.menuCallbacks,
                            virtualMouse = virtualMouse,
                            desktopMode = vm.desktopMode.collectAsState().value,
                        )
                    },
                )
            }
        }
    }
}
