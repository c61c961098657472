/*
 * Turns fetched image bytes into a bitmap with HoloViewer.decode, ignoring the MIME type.
 */
package com.norletia.pro.holo

import android.graphics.Bitmap
import com.norletia.pro.browser.ImageActions

internal fun decodeFetched(fetched: ImageActions.Fetched): Bitmap? =
    HoloViewer.decode(fetched.bytes)
