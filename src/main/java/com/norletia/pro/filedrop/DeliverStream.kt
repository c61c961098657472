package com.norletia.pro.filedrop

import android.webkit.WebView

/** Stream the item's bytes into the page at the drop point via FileDrop.stream;
 *  done(status) receives the result. */
fun deliverStream(
    wv: WebView, item: FileDrop.Item, bytes: ByteArray,
    cssX: Float, cssY: Float, done: (String) -> Unit,
) = FileDrop.stream(wv, item, bytes, cssX, cssY, done)
