package com.norletia.pro.ui.overlay

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.PopupProperties
import com.norletia.pro.ui.glass.Icon
import kotlinx.coroutines.delay

/** Shared overlay-surface styling and state, process-wide in memory. */
object OverlayBg {
    /** Observable home-screen flag. */
    val isHome: MutableState<Boolean> = mutableStateOf(false)
    val NeonGreen = Color(0xFFA9C4DD)
    val NeonPink = Color(0xFFFF1FA8)
    val NeonViolet = Color(0xFF7A12FF)
    val Onion = Color(0xFF9B3D8C)
    val DarkBlue = Color(0xFF0B2A8C)

    /**
     * Overlays start SOLID; next() then steps through BLUR and TRANSPARENT.
     */
    fun defaultMode(): BgMode = BgMode.SOLID
}

/** Background-mode state of the enclosing dialog/menu/sheet. */
val LocalBgMode: ProvidableCompositionLocal<MutableState<BgMode>> =
    compositionLocalOf { mutableStateOf(OverlayBg.defaultMode()) }

/**
 * Remembers the per-dialog background [BgMode], starting from the
 * default mode.
 */
@Composable
fun rememberBgMode(): MutableState<BgMode> =
    remember { mutableStateOf(OverlayBg.defaultMode()) }

/* ───────────────────────── glass components ───────────────────────── */

/**
 * Glass pill button: translucent fill + pale border + drop shadow.
 */
@Composable
fun GlassPillButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Corner radius is clamped to half the height, so 999.dp gives round ends at any button
    // height.
    val shape = RoundedCornerShape(999.dp)
    // Shadow comes before clip so it isn't cut off. alpha comes after background and border, so
    // disabled fades the content, not the fill.
    Row(
        modifier = modifier
            .shadow(5.dp, shape, ambientColor = Color(0x337BA3D6), spotColor = Color(0x337BA3D6))
            .clip(shape)
            .background(GlassPopup.pill)
            .border(1.2.dp, Color(0xFF8AA8D8), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) { content() }
}

/** Glass switch: white-inset knob. */
@Composable
fun GlassSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val width = 46.dp
    val height = 26.dp
    // Knob 22 + 2 × 2 dp padding = 26 dp, the track height. Travel is 46 − 4 − 22 = 20 dp.
    val knob = 22.dp
    val pad = 2.dp
    // Half the height (13 dp) gives fully round ends.
    val shape = RoundedCornerShape(height / 2)

    Box(
        modifier = modifier
            .size(width, height)
            .clip(shape)
            .background(
                if (checked) {
                    Brush.verticalGradient(
                        listOf(Color(0xFF6FD9E6), Color(0xFF12A4B4), Color(0xFF0C8796))
                    )
                } else {
                    Brush.verticalGradient(
                        listOf(Color(0xFFF3FBFC), Color(0xFFD4EEF3))
                    )
                }
            )
            .border(1.dp, if (checked) Color(0xFF0C8796) else Color(0x996CC9D5), shape)
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(pad)
            .alpha(if (enabled) 1f else 0.45f),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier
                .size(knob)
                .shadow(3.dp, CircleShape)
                .clip(CircleShape)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.White, Color(0xFFE4EAF1))
                    )
                )
                .border(0.7.dp, Color(0x66FFFFFF), CircleShape),
        )
    }
}

/* ───────────────────────── menu background ───────────────────────── */

@Composable
private fun solidColor(): Color = GlassPopup.Panel

/**
 * Menu background fill for a [BgMode].
 */
@Composable
fun bgColorFor(mode: BgMode): Color = when (mode) {
    BgMode.SOLID -> solidColor()
    // Semi-transparent panel colour; the window blur softens what's behind.
    BgMode.BLUR -> solidColor().copy(alpha = 0.55f)
    // Fully clear; BgThemed adds text glow for this mode.
    BgMode.TRANSPARENT -> Color.Transparent
}

/**
 * Real Android window blur for the BLUR mode: blurs what is behind the
 * dialog window. Applied/undone live when the mode changes. Silent no-op
 * where unsupported.
 */
@Composable
private fun WindowBlur(mode: BgMode) {
    val view = LocalView.current
    // Keyed on mode and view, so each mode change re-applies at once. BLUR uses radius 70; any
    // other mode passes 0, which clears the flag.
    DisposableEffect(mode, view) {
        applyBlur(view, if (mode == BgMode.BLUR) 70 else 0)
        onDispose { }
    }
}

/**
 * Blur behind needs API 31, where FLAG_BLUR_BEHIND and blurBehindRadius were added. On older
 * devices this returns before touching the window, so BLUR then only shows the 0.55-alpha panel.
 */
private fun applyBlur(view: View, radius: Int) {
    if (Build.VERSION.SDK_INT < 31) return
    try {
        val host = view.rootView ?: return
        val lp = host.layoutParams as? WindowManager.LayoutParams ?: return
        // The flag, not the radius, records whether blur is on, so a radius left over with the
        // flag cleared counts as off.
        val hasFlag = (lp.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND) != 0
        // Turning blur off on a window that never had it needs no layout pass.
        if (radius <= 0 && !hasFlag) return
        // Same radius already applied: skip, so recomposition with an unchanged mode doesn't
        // relayout the window.
        if (radius > 0 && hasFlag && lp.blurBehindRadius == radius) return
        if (radius > 0) {
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
            lp.blurBehindRadius = radius
        } else {
            lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()
            lp.blurBehindRadius = 0
        }
        // Changed LayoutParams reach an attached window only through updateViewLayout on its root
        // view.
        val wm = host.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.updateViewLayout(host, lp)
    } catch (t: Throwable) {
        // Blur is best-effort; keep the content if the window can't be updated.
    }
}

/**
 * Re-themes [content] for the BG mode: background and surface colours
 * follow [bgColorFor], and in TRANSPARENT mode all text styles get a glow
 * shadow so they stay readable over whatever is behind the window.
 */
@Composable
fun BgThemed(mode: BgMode, content: @Composable () -> Unit) {
    val bg = bgColorFor(mode)
    val scheme = GlassPopup.scheme
    val dark = androidx.compose.foundation.isSystemInDarkTheme()
    // Every surface role is set to the mode colour, so M3 parts that pick any surfaceContainer
    // tone still match the mode.
    val themed = scheme.copy(
        background = bg,
        surface = bg,
        surfaceContainer = bg,
        surfaceContainerHigh = bg,
        surfaceContainerHighest = bg,
        surfaceContainerLow = bg,
        surfaceContainerLowest = bg,
    )

    var typo = MaterialTheme.typography
    if (mode == BgMode.TRANSPARENT) {
        val glow = androidx.compose.ui.graphics.Shadow(
            color = if (dark) {
                Color.Black
            } else {
                Color.White
            },
            offset = androidx.compose.ui.geometry.Offset(0f, 1f),
            blurRadius = 6f,
        )
        fun TextStyle.withShadow() = copy(shadow = glow)
        typo = typo.copy(
            displayLarge = typo.displayLarge.withShadow(),
            displayMedium = typo.displayMedium.withShadow(),
            displaySmall = typo.displaySmall.withShadow(),
            headlineLarge = typo.headlineLarge.withShadow(),
            headlineMedium = typo.headlineMedium.withShadow(),
            headlineSmall = typo.headlineSmall.withShadow(),
            titleLarge = typo.titleLarge.withShadow(),
            titleMedium = typo.titleMedium.withShadow(),
            titleSmall = typo.titleSmall.withShadow(),
            bodyLarge = typo.bodyLarge.withShadow(),
            bodyMedium = typo.bodyMedium.withShadow(),
            bodySmall = typo.bodySmall.withShadow(),
            labelLarge = typo.labelLarge.withShadow(),
            labelMedium = typo.labelMedium.withShadow(),
            labelSmall = typo.labelSmall.withShadow(),
        )
    }

    // Only colours and typography change; shapes pass through from the enclosing theme.
    MaterialTheme(
        colorScheme = themed,
        shapes = MaterialTheme.shapes,
        typography = typo,
    ) { content() }
}

/**
 * Icon button that cycles the menu background to [BgMode.next] on each
 * tap; the current mode is named in the content description.
 */
@Composable
fun WallpaperToggle(
    state: MutableState<BgMode>,
    modifier: Modifier = Modifier,
) {
    val label = when (state.value) {
        BgMode.SOLID -> "Solid"
        BgMode.BLUR -> "Blur"
        BgMode.TRANSPARENT -> "Transparent"
    }
    // Each tap advances to next(). The new value recomposes whoever reads the state, which updates
    // colours and blur.
    IconButton(onClick = { state.value = state.value.next() }, modifier = modifier.size(36.dp)) {
        Box(
            modifier = Modifier.size(30.dp).background(Color.Black.copy(alpha = 0.28f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The current mode is spoken in the content description, since the icon is the same
            // for all modes.
            Icon(Icons.Filled.Wallpaper, "Menu background: $label (tap to change)", modifier = Modifier.size(18.dp), tint = Color.White)
        }
    }
}

/**
 * Thin wrapper that simply renders [content]; [state] is not used.
 */
@Composable
private fun WithToggle(
    state: MutableState<BgMode>,
    content: @Composable () -> Unit,
) {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) { content() }
}

/**
 * Material3 bottom sheet that applies the per-sheet background mode
 * (container colour, scrim, window blur) and republishes [LocalBgMode]
 * for its content. Signature matches Material's ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModalBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(),
    sheetMaxWidth: Dp = BottomSheetDefaults.SheetMaxWidth,
    shape: Shape = BottomSheetDefaults.ExpandedShape,
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
    tonalElevation: Dp = 0.dp,
    scrimColor: Color = BottomSheetDefaults.ScrimColor,
    dragHandle: @Composable (() -> Unit)? = { BottomSheetDefaults.DragHandle() },
    windowInsets: WindowInsets = BottomSheetDefaults.windowInsets,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Each sheet keeps its own mode, starting from the default, independent of any outer
    // LocalBgMode.
    val coverSt = rememberBgMode()
    // Unspecified falls back to the glass ink colour. The caller's containerColor and
    // tonalElevation are ignored in favour of the mode.
    val resolvedContent =
        if (contentColor == Color.Unspecified) GlassPopup.Ink else contentColor
    // Stuck-sheet recovery: if the sheet window keeps failing to fill the
    // screen width, bumping the generation makes key() tear the sheet down
    // and re-create it with a fresh window. Bounded by SheetFit.mayRecreate.
    val generation = remember { mutableIntStateOf(0) }
    // Bumping generation disposes and rebuilds the Material sheet and its window. coverSt sits
    // outside the key, so the chosen mode survives the rebuild.
    key(generation.intValue) {
        androidx.compose.material3.ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        sheetMaxWidth = sheetMaxWidth,
        shape = shape,
        containerColor = bgColorFor(coverSt.value),
        contentColor = resolvedContent,
        tonalElevation = 0.dp,
        // Solid keeps the given scrim; the other modes use a faint tint.
        scrimColor = if (coverSt.value == BgMode.SOLID) {
            scrimColor
        } else {
            Color.Black.copy(alpha = 0.12f)
        },
        dragHandle = dragHandle,
        contentWindowInsets = { windowInsets },
    ) {
        // Runs inside the sheet content so LocalView is the sheet window's view, not the caller's.
        SheetWindowFit(onStuck = {
            // The sheet window stayed too narrow → remount the whole sheet.
            generation.intValue++
        })
        WindowBlur(coverSt.value)
        CompositionLocalProvider(LocalBgMode provides coverSt) {
            WithToggle(coverSt) { Column { content() } }
        }
    } // ModalBottomSheet
    } // key(generation)
}

/**
 * Auto-shrink rescue. Fits the sheet window to full width right away; if,
 * after it settles, the window is still well short of the app's width,
 * fits again and, if that fails too, asks for a new window via [onStuck].
 */
@Composable
fun SheetWindowFit(onStuck: () -> Unit) {
    val view = LocalView.current
    // Re-run when the view or the screen orientation/size changes.
    val config = LocalConfiguration.current
    // Config keys restart the check on rotation or resize, since the app width changes then.
    LaunchedEffect(view, config.orientation, config.screenWidthDp, config.screenHeightDp) {
        // First fit right away; its result is ignored here and only the post-settle check decides.
        SheetFit.fit(view)                      // t = 0
        // Give the window 350 ms to finish its own layout before measuring it.
        delay(350); // settle
        val host = view.rootView
        // A detached or null root is treated like a good fit and goes to the ok() branch.
        if (host != null && host.isAttachedToWindow && SheetFit.stuck(host.width, SheetFit.appWidth(view))) {
            // Identifies this configuration plus this root view by identity hash, so a recreated
            // window gets its own entry for mayRecreate.
            val key = "${config.orientation}/${config.screenWidthDp}x${config.screenHeightDp}@${System.identityHashCode(host)}"
            // despite the fit, still not full → force a genuinely new window
            if (!SheetFit.fit(view) && SheetFit.mayRecreate(key)) {
                SheetFit.recreates++
                onStuck()
            }
        } else {
            SheetFit.ok()
        }
    }
}

/**
 * M3 AlertDialog with its own background mode. Unspecified colours fall back to the glass scheme,
 * and the container follows the mode.
 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    shape: Shape = RoundedCornerShape(28.dp),
    containerColor: Color = Color.Unspecified,
    iconContentColor: Color = Color.Unspecified,
    titleContentColor: Color = Color.Unspecified,
    textContentColor: Color = Color.Unspecified,
    tonalElevation: Dp = 0.dp,
    properties: DialogProperties = DialogProperties(),
) {
    // Background mode is this dialog's own snapshot state.
    val st = rememberBgMode()
    // Read outside BgThemed, so these are the base glass colours; the themed copy differs only in
    // surface roles.
    val cs = GlassPopup.scheme
    // Re-theme the whole dialog for this dialog's live mode.
    BgThemed(st.value) {
    // Colours left Unspecified fall back to the glass scheme; the
    // container always follows the mode.
    val containerC = bgColorFor(st.value)
    val icoC = if (iconContentColor != Color.Unspecified) iconContentColor else cs.secondary
    val titC = if (titleContentColor != Color.Unspecified) titleContentColor else cs.onSurface
    val texC = if (textContentColor != Color.Unspecified) textContentColor else cs.onSurfaceVariant

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        icon = icon,
        // The title slot republishes LocalBgMode for the dialog's state.
        title = { CompositionLocalProvider(LocalBgMode provides st) { title?.invoke() } },
        text = text,
        shape = shape,
        containerColor = containerC,
        iconContentColor = icoC,
        titleContentColor = titC,
        textContentColor = texC,
        tonalElevation = 0.dp,
        properties = properties,
    )
    } // BgThemed
}

/**
 * Plain [androidx.compose.ui.window.Dialog] analogue of [AlertDialog]
 * (no M3 chrome) for arbitrary content. Applies the selected background
 * mode (real window blur) and republishes [LocalBgMode] for [content].
 */
@Composable
fun Dialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties,
    ) {
        // Remembered inside the dialog window, so the mode resets to the default each time the
        // dialog is shown again.
        val st = rememberBgMode()
        // Blur the window behind, then render the content with
        // LocalBgMode republished for WallpaperToggle.
        WindowBlur(st.value)
        CompositionLocalProvider(LocalBgMode provides st) {
            WithToggle(st) { content() }
        }
    }
}

/**
 * Material3 DropdownMenu re-themed for its own background mode, with the
 * mode's background painted behind the menu items and [LocalBgMode]
 * republished for [content].
 */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    properties: PopupProperties = PopupProperties(focusable = true),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Held outside the menu popup, so the mode survives the menu closing and reopening while the
    // caller stays composed.
    val st = rememberBgMode()
    BgThemed(st.value) {
        androidx.compose.material3.DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            // Background for the current mode behind the menu items.
            modifier = modifier.background(bgColorFor(st.value)),
            offset = offset,
            properties = properties,
        ) {
            // Lets a WallpaperToggle inside the items change this menu's mode.
            CompositionLocalProvider(LocalBgMode provides st) {
                content()
            }
        }
    }
}
