/*
 * String callback that ignores its argument and does nothing.
 */
package com.norletia.pro.media

private object DownloadFileNameNoOp : Function1<String, Unit> {
    override fun invoke(it: String) = Unit
}
