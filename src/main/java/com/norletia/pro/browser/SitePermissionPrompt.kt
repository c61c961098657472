package com.norletia.pro.browser

/** A pending site permission request from an origin in a tab. */
data class SitePermissionPrompt(val tabId: String, val origin: String, val resources: List<String>, val labels: List<String>)
