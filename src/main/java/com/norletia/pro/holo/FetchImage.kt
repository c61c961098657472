/*
 * Fetches the requested image with its page URL and ua(ctx), returning null if anything throws.
 */
package com.norletia.pro.holo

import android.content.Context
import com.norletia.pro.browser.ImageActions

internal fun fetchImage(req: HoloViewer.Request, ctx: Context): ImageActions.Fetched? =
    try { ImageActions.fetch(req.src, req.pageUrl, ua(ctx)) } catch (_: Throwable) { null }
