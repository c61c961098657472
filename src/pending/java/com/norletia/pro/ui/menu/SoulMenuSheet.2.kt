package com.norletia.pro.ui.menu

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
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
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
import com.norletia.pro.browser.BrowserUiState
import com.norletia.pro.browser.BrowserViewModel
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
import com.norletia.pro.ui.components.MenuStack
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
import com.norletia.pro.browser.openBrightnessSheet
import com.norletia.pro.browser.openAdBlockSheet
import com.norletia.pro.browser.menuReload
import com.norletia.pro.browser.mvm
import com.norletia.pro.browser.menuCallbacks
import com.norletia.pro.browser.desktopMode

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
    val virtualMouse = chamber.state is BrowserUiState.MainApp &&
        (chamber.state as BrowserUiState.MainApp).virtualMouse

    // RTL follows the active language: Arabic/Urdu → right-to-left, else LTR.
    val lang = com.norletia.pro.i18n.LocalAppLang.current
    // Recomputed only when lang changes. Only the codes "ar" and "ur" give right-to-left; every
    // other code, including an unknown one, gives left-to-right.
    val direction = remember(lang) {
        if (lang == "ar" || lang == "ur") androidx.compose.ui.unit.LayoutDirection.Rtl
        else androidx.compose.ui.unit.LayoutDirection.Ltr
    }
    // The menu always asks for the dark scheme, whatever the page or app theme.
    val menuScheme = com.norletia.pro.ui.menu.AppMenuThemeController.materialScheme(dark = true)
    val menuTypography = androidx.compose.material3.MaterialTheme.typography
    // Plain Text inside the menu with no explicit color gets onSurface from these locals.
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
            // The sheet below uses a transparent scrim, so this box is the only dimming behind the
            // menu.
            androidx.compose.foundation.layout.Box(
                Modifier.fillMaxSize().background(
                    APPMENU_BACKDROP_BASE.copy(alpha = APPMENU_BACKDROP_ALPHA),
                    shape = androidx.compose.ui.graphics.RectangleShape,
                )
            ) {
                // Material3 components inside the menu, such as the language dialog and its text
                // field, take their colors from the menu scheme.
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
