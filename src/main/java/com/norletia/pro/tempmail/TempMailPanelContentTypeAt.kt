/*
 * Turns a per-mail content-type function into a lookup by index over a fixed list of mails.
 */
package com.norletia.pro.tempmail

private class TempMailPanelContentTypeAt(
    private val contentType: (TempMail.Mail) -> Any?,
    private val items: List<TempMail.Mail>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
