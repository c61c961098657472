package com.norletia.pro.filedrop

import android.util.Base64
import android.webkit.WebView
import com.norletia.pro.browser.PageAssist

/** Stream one file: begin → Base64 chunks → next.
 *  `rel` is the item's relative path, passed on to the page. */
fun deliverAllChunks(wv: WebView, item: FileDrop.Item, bytes: ByteArray, rel: String) {
    wv.evaluateJavascript(PageAssist.dropBeginJs(item.name, item.mime, bytes.size.toLong(), rel), null)
    // Ranges are inclusive, so 0..9 encodes 10 bytes. NO_WRAP keeps line breaks out of the script
    // string.
    FileDrop.chunks(bytes.size).forEach { r ->
        wv.evaluateJavascript(
            PageAssist.dropChunkJs(Base64.encodeToString(bytes, r.first, r.last - r.first + 1, Base64.NO_WRAP)),
            null,
        )
    }
    wv.evaluateJavascript(PageAssist.dropNextJs(), null)
}
