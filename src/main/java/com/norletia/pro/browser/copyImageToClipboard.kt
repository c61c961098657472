/*
 * Copies the image at a URI to the clipboard via ImageActions.
 */
package com.norletia.pro.browser

import android.app.Application
import android.net.Uri

internal fun copyImageToClipboard(ctx: Application, uri: Uri) = ImageActions.copyToClipboard(ctx, uri)
