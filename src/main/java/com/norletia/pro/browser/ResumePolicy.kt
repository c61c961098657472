package com.norletia.pro.browser

/**
 * PURE: resume only an http(s) page that has no error kind set.
 */
object ResumePolicy {
    fun shouldResume(url: String, errorKind: String?): Boolean =
        (url.startsWith("http://") || url.startsWith("https://")) && errorKind == null
}
