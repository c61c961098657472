package com.norletia.pro.browser

import android.os.SystemClock
import android.view.View

/**
 * Tracks where the user is typing: a web text field (reported by the page through NxtAssist) or
 * one of the app's own text fields. While typing, the system bars are not re-hidden and a tap does
 * not reveal the chrome. It also decides when the WebView may offer native autofill.
 */
object InputGuard {
    /** A typing state older than this is stale (the page never reported the blur). */
    private const val TYPING_TTL_MS = 10 * 60_000L

    @Volatile private var webEditable = false
    @Volatile private var webPassword = false
    @Volatile private var webAt = 0L
    @Volatile private var appFocused = false

    /** The page's focused element changed: [editable] for a text input, [password] for a password field. */
    fun onFocus(editable: Boolean, password: Boolean) {
        webEditable = editable
        webPassword = editable && password
        webAt = SystemClock.uptimeMillis()
    }

    /** One of the app's own text fields gained or lost focus. */
    fun setAppFocused(focused: Boolean) {
        appFocused = focused
    }

    /** True while the user is typing into a web field or an app field. */
    fun typing(): Boolean =
        appFocused || (webEditable && SystemClock.uptimeMillis() - webAt < TYPING_TTL_MS)

    /** The WebView's importantForAutofill value: native autofill only where it is allowed. */
    fun webAutofill(allow: Boolean): Int =
        if (allow) View.IMPORTANT_FOR_AUTOFILL_AUTO else View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS

    /** Autofill is offered once per page visit: only when allowed and [visit] differs from [last]. */
    fun autofillOnce(last: String?, visit: String, allow: Boolean): Boolean =
        allow && visit != last
}
