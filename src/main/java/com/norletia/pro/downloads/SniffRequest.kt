package com.norletia.pro.downloads

/**
 * Sniffs the request's page with [DownloadAnyway.sniffer]; yields an empty result when no sniffer
 * is set or it returns nothing.
 */
internal suspend fun sniffRequest(req: DownloadPrompt.Request): Pair<DownloadAnyway.Sniff?, List<DownloadAnyway.Found>> {
    val s = DownloadAnyway.sniffer ?: return null to emptyList()
    // A null sniff result becomes the same empty pair as having no sniffer.
    return s(req) ?: (null to emptyList())
}
