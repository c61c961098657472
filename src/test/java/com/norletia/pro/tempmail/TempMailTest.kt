package com.norletia.pro.tempmail

import org.junit.Assert.assertEquals
import org.junit.Test

class TempMailTest {

    @Test
    fun inboxIsParsedAndTheCodeFound() {
        val list = TempMail.parseMailTmList(
            """{"hydra:member":[{"id":"m1","from":{"address":"no-reply@site.example"},"subject":"Your code","intro":"Use 482913 to sign in","createdAt":"2026-12-16T09:00:00Z"}]}""")
        assertEquals(1, list.size)
        assertEquals("no-reply@site.example", list[0].from)
        assertEquals(listOf("482913"), TempMail.otps(list[0].subject, list[0].intro))
        // Codes next to a keyword come first; years and markup are left out.
        assertEquals(listOf("7731", "550123"), TempMail.otps("Welcome 2026", "<p>Your OTP is <b>7731</b></p> ref 550123"))
        assertEquals(emptyList<TempMail.Mail>(), TempMail.parseMailTmList("not json"))
        assertEquals(listOf("mail.tm", "guerrilla"), TempMail.preferred("guerrilla", listOf("mail.tm", "guerrilla"))) // a retired provider is not put first
    }
}
