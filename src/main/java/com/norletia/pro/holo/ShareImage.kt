/*
 * Opens a share intent for a saved image URI with the fetched MIME type.
 */
package com.norletia.pro.holo

import android.content.Context
import android.net.Uri
import com.norletia.pro.browser.ImageActions

internal fun shareImage(ctx: Context, uri: Uri, f: ImageActions.Fetched) {
    ctx.startActivity(ImageActions.shareIntent(uri, f.mime))
}
