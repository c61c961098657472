package com.norletia.pro.browser

/** Přednačte pozadí pro téma; chyby se ignorují. */
internal suspend fun prefetchBackdrop(model: BrowserViewModel, themeId: String) {
    // Returns normally even on failure, so callers cannot tell whether prefetch happened.
    try {
        model.backdropRepo.prefetch(themeId)
    } catch (_: Throwable) {
    }
}
