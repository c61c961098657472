/*
 * Passes a two-string callback through to onOtp, forwarding only the second argument, the code.
 */
package com.norletia.pro.tempmail

private class TempMailLayerOtpCallback(private val onOtp: (String) -> Unit) : (String, String) -> Unit {
    override fun invoke(
        unused: String,
        code: String
    ) {
        onOtp(code)
    }
}
