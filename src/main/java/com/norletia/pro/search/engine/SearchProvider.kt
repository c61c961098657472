package com.norletia.pro.search.engine

/**
 * One source the engine can search.
 */
interface SearchProvider {
    val id: String
    val name: String
    val group: String
    val kinds: Set<ResultKind>        // which buckets this provider can fill
    val pageSize: Int                 // max results per call (bound)
    /**
     * Providers that set this to 1 return an empty list for any page above 0.
     */
    val maxPages: Int get() = 5        // page cap
    /** Empty when the provider is usable immediately. */
    val keyFields: List<String> get() = emptyList()
    /** Human setup guidance for disabled/keyed providers. */
    val keyHelp: String get() = ""
    /**
     * A non-null reason disables the provider whatever its keys, and statusLabel shows it word for
     * word.
     */
    val unavailableReason: String? get() = null

    /** Whether this provider can run right now; providers that need keys are not available. */
    fun isAvailable(keys: ProviderKeys): Boolean =
        keyFields.isEmpty() && unavailableReason == null && keyFields.all { keys.get(id, it).isNotBlank() }

    /** User-facing availability text. */
    fun statusLabel(keys: ProviderKeys): String = when {
        unavailableReason != null -> unavailableReason!!
        !isAvailable(keys) -> "Not available yet"
        else -> "Available"
    }

    /** Synchronous fetch — call from a worker thread. */
    fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult>
}
