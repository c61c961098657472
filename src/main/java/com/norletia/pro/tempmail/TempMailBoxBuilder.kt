/*
 * Creates a mailbox with TempMail.createFast from TempMail.preferred(last); the result may be
 * null.
 */
package com.norletia.pro.tempmail

internal fun tempMailBox(last: String?): TempMail.Box? = TempMail.createFast(TempMail.preferred(last))
