/*
 * Maps each mail to its id, so the id alone identifies it.
 */
package com.norletia.pro.tempmail

private object TempMailPanelIdSelector : (TempMail.Mail) -> Any {
    override fun invoke(mail: TempMail.Mail): Any = mail.id
}
