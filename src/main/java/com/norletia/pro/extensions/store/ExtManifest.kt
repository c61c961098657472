/*
 * Parses manifest.json text into an immutable record for extensions using manifest version 2 or 3,
 * folding their differing layouts into one set of fields. Parsing works on the raw JSON in a
 * single pass inside parse, with blank strings turned into nulls or dropped and missing arrays
 * turned into empty lists. Pattern-like permission entries are split away from API permissions,
 * and for version 2 they also join the host permissions. Two derived properties, background
 * presence and unrecognized permissions, are computed from the stored fields on each access.
 */
package com.norletia.pro.extensions.store

import org.json.JSONArray
import org.json.JSONObject

/** Parsed, normalized manifest.json for a Chrome extension. Accepts MV2 and MV3. */
data class ExtManifest(
    val manifestVersion: Int,
    val name: String,
    val version: String,
    val description: String,
    val contentScripts: List<ContentScript>,
    val backgroundScripts: List<String>,   // MV2 "background.scripts"
    val backgroundPage: String?,
    val serviceWorker: String?,
    val popup: String?,                    // browser_action / action / page_action popup path
    val actionTitle: String?,
    val optionsPage: String?,
    val permissions: List<String>,         // API permissions (e.g. "storage")
    val hostPermissions: List<String>,     // match patterns
    val dnr: List<DnrResource>,
    /** Best raw icon path from `icons` (largest available), relative to the extension root; null if none. */
    val icon: String?,
    /** `default_locale` (e.g. "en"); null if absent. */
    val defaultLocale: String?,
    /** All `web_accessible_resources` paths, flattened (MV2 string list + MV3 `{resources:[…]}`), any `matches`. */
    val webAccessible: List<String>
) {
    /**
     * True when any of the three background forms is set; this does not depend on the manifest
     * version.
     */
    val hasBackground: Boolean
        get() = backgroundScripts.isNotEmpty() || backgroundPage != null || serviceWorker != null

    /** Permissions that are neither a supported API permission nor a match pattern we recognize. */
    val unsupported: List<String>
        get() = permissions.filter { p ->
            p !in SUPPORTED_PERMISSIONS && !MatchPattern.looksLikePattern(p)
        }

    /**
     * Holds the parser, its array helper, the permission allow-list and a size constant.
     */
    companion object {
        /**
         * Equals 20,971,520.
         */
        const val MAX_SIZE = 20 * 1024 * 1024
        /**
         * The allow-list consulted by unsupported; any permission not in it and not pattern-like
         * is reported there.
         */
        val SUPPORTED_PERMISSIONS = setOf(
            "storage", "unlimitedStorage", "tabs", "activeTab", "scripting", "declarativeNetRequest",
            "declarativeNetRequestWithHostAccess", "declarativeNetRequestFeedback", "notifications"
        )

        /**
         * Throws IllegalArgumentException for an unsupported manifest_version or a missing name,
         * and org.json's JSONException for text that is not a JSON object.
         */
        fun parse(text: String): ExtManifest {
            // Only a single leading byte-order mark is removed.
            val root = JSONObject(text.removePrefix("\ufeff")) // tolerate UTF-8 BOM
            // A missing manifest_version is treated as 2.
            val mv = root.optInt("manifest_version", 2)
            require(mv == 2 || mv == 3) { "Unsupported manifest_version $mv" }
            val name = root.optString("name").trim()
            // A name that is only whitespace counts as missing.
            require(name.isNotEmpty()) { "manifest.json has no name" }

            val csArr = root.optJSONArray("content_scripts")
            // Array entries that are not objects are skipped; a blank or missing run_at falls back
            // to document_idle.
            val cs = csArr?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) } }?.map { o ->
                ContentScript(
                    matches = o.optJSONArray("matches").strs(),
                    excludeMatches = o.optJSONArray("exclude_matches").strs(),
                    js = o.optJSONArray("js").strs(),
                    css = o.optJSONArray("css").strs(),
                    runAt = o.optString("run_at", "document_idle").ifBlank { "document_idle" },
                    allFrames = o.optBoolean("all_frames", false)
                )
            } ?: emptyList()

            val bg = root.optJSONObject("background")
            // The first of action, browser_action and page_action that is present supplies the
            // popup and title, even if it has neither key.
            val action = root.optJSONObject("action")
                ?: root.optJSONObject("browser_action")
                ?: root.optJSONObject("page_action")

            val permsRaw = root.optJSONArray("permissions").strs()
            // For version 3, pattern-like strings in permissions end up in neither list, since
            // permissions drops them too.
            val hostPerms = root.optJSONArray("host_permissions").strs() +
                // MV2 puts match patterns inside `permissions`.
                (if (mv == 2) permsRaw.filter { MatchPattern.looksLikePattern(it) } else emptyList())

            // Entries missing id or path keep an empty string, and enabled defaults to true.
            val dnrResources = root.optJSONObject("declarative_net_request")
                ?.optJSONArray("rule_resources")
                ?.let { arr -> (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) } }
                ?.map { o ->
                    DnrResource(
                        id = o.optString("id"),
                        enabled = o.optBoolean("enabled", true),
                        path = o.optString("path")
                    )
                } ?: emptyList()

            // Largest available icon.
            val icon = root.optJSONObject("icons")?.let { ic ->
                listOf("128", "96", "64", "48", "32", "16").firstNotNullOfOrNull { k -> ic.optString(k).takeIf { it.isNotBlank() } }
            }
            // web_accessible_resources: MV2 is ["a","b"]; MV3 is [{resources:["a"],matches:[..]}].
            val war = root.optJSONArray("web_accessible_resources")?.let { arr ->
                (0 until arr.length()).flatMap { idx ->
                    when (val o = arr.opt(idx)) {
                        is String -> listOf(o)
                        is JSONObject -> o.optJSONArray("resources").strs()
                        else -> emptyList()
                    }
                }
            } ?: emptyList()

            // For optionsPage, optString yields an empty string rather than null, so an options_ui
            // object without a page hides options_page; for example, {"options_ui":{},
            // "options_page":"o.html"} gives null.
            return ExtManifest(
                manifestVersion = mv,
                name = name,
                version = root.optString("version", "0"),
                description = root.optString("description"),
                contentScripts = cs,
                backgroundScripts = bg?.optJSONArray("scripts").strs(),
                backgroundPage = bg?.optString("page")?.takeIf { it.isNotBlank() },
                serviceWorker = bg?.optString("service_worker")?.takeIf { it.isNotBlank() },
                popup = action?.optString("default_popup")?.takeIf { it.isNotBlank() },
                actionTitle = action?.optString("default_title")?.takeIf { it.isNotBlank() },
                optionsPage = (root.optJSONObject("options_ui")?.optString("page")
                    ?: root.optString("options_page")).takeIf { it.isNotBlank() },
                permissions = permsRaw.filterNot { MatchPattern.looksLikePattern(it) },
                hostPermissions = hostPerms,
                dnr = dnrResources,
                icon = icon,
                defaultLocale = root.optString("default_locale").takeIf { it.isNotBlank() },
                webAccessible = war
            )
        }

        /**
         * Works on a null receiver so callers can pass optJSONArray results directly; entries are
         * read with optString and blank ones are dropped.
         */
        private fun org.json.JSONArray?.strs(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
    }
}
