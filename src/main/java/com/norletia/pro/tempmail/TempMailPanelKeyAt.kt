/*
 * Turns a per-mail key function into a lookup by index over a mail list.
 */
package com.norletia.pro.tempmail

private class TempMailPanelKeyAt(
    private val key: (TempMail.Mail) -> Any,
    private val items: List<TempMail.Mail>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
