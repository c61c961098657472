package com.norletia.pro.browser

import com.norletia.pro.ui.theme.ThemeBackdrops
import kotlin.coroutines.cancellation.CancellationException

/** Volba dalšího pozadí pro téma; při chybě null. */
internal suspend fun nextBackdrop(model: BrowserViewModel, themeId: String): ThemeBackdrops.Backdrop? =
    try {
        model.backdropRepo.next(themeId)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        // Any other failure becomes null, so callers must treat null as no backdrop.
        null
    }
