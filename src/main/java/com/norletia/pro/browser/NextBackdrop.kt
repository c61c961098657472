package com.norletia.pro.browser

import com.norletia.pro.ui.theme.ThemeBackdrops

/** Volba dalšího pozadí pro téma; při chybě null. */
internal suspend fun nextBackdrop(model: BrowserViewModel, themeId: String): ThemeBackdrops.Backdrop? =
    try {
        model.backdropRepo.next(themeId)
    } catch (_: Throwable) {
        // Any failure becomes null, so callers must treat null as no backdrop.
        null
    }
