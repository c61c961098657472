package com.norletia.pro.extensions.store

import kotlin.text.Regex

/**
 * In-memory representation of a declarativeNetRequest rule.
 */
data class DnrRule(
    val id: Int,
    val priority: Int,
    val action: String,
    val urlFilter: String?,
    val regex: Regex?,
    val requestDomains: List<String>,
    val excludedRequestDomains: List<String>,
    val initiatorDomains: List<String>,
    val excludedInitiatorDomains: List<String>,
    val resourceTypes: List<String>,
    val excludedResourceTypes: List<String>,
    val domainType: String?
)
