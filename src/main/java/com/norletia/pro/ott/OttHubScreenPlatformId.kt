package com.norletia.pro.ott

/** Stable key for a platform tile. */
object OttHubScreenPlatformId : (OttHub.Platform) -> Any {
    /**
     * Lazy grid keys must be unique, so platform ids may not repeat.
     */
    override fun invoke(it: OttHub.Platform): Any = it.id
}
