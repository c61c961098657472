package com.norletia.pro.data.model

/**
 * Represents one open browser tab. Fields are lightweight (URLs + flags).
 */
data class BrowserTab(
    val id: String,
    val title: String = "New Tab",
    val url: String = "",
    val isIncognito: Boolean = false,
    val isTor: Boolean = false,
    val isTorrent: Boolean = false,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val isLoading: Boolean = false,
    val progress: Int = 0,
    /** Base64-encoded favicon or null. */
    val faviconB64: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val lastActiveAt: Long = System.currentTimeMillis(),
    /** Scroll offset of the page. */
    val scrollY: Int = 0,
    /**
     * Kind of the most recent load error, or `null` when there is none.
     */
    val errorKind: String? = null,
    /**
     * Short, human-readable description of [errorKind].
     */
    val errorMessage: String? = null,
)
