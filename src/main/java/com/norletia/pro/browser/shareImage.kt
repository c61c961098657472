/*
 * Starts a share activity for the image URI using its fetched MIME type.
 */
package com.norletia.pro.browser

import android.app.Application
import android.net.Uri

internal fun shareImage(ctx: Application, uri: Uri, f: ImageActions.Fetched) =
    ctx.startActivity(ImageActions.shareIntent(uri, f.mime))
