package com.norletia.pro.mirror

import android.content.Context
import com.norletia.pro.extensions.store.ExtStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Desco on-disk .nxt package store.
 *
 * Layout under [root] (== context.getFilesDir()):
 *   desco_library/<id>.nxt        — the zipped package (with manifest.json)
 *   desco_unpacked/<id>/index.html — extracted payload
 */
object NxtPackageStore {

    const val LIB = "desco_library"
    const val UNPACK = "desco_unpacked"

    fun libraryDir(root: File) = File(root, LIB).apply { mkdirs() }

    /** Directory that holds the already-unpacked HTML for an installed package id. */
    fun unpackedDir(root: File, id: String) =
        File(File(root, UNPACK), safeId(id)).apply { mkdirs() }

    /** Path of the raw .nxt file on disk for an installed package id. */
    fun packageFile(root: File, id: String) =
        File(libraryDir(root), "${safeId(id)}.nxt")

    /**
     * Every character outside letters, digits, '.', '_' and '-' becomes '_'. For example, "my
     * app/v2" becomes "my_app_v2". Distinct ids can map to the same file name.
     */
    fun safeId(id: String): String =
        id.replace(Regex("[^a-zA-Z0-9._-]"), "_")
            .let { s -> if (s.all { it == '.' }) s.replace('.', '_') else s }

    /** Parse a JSON manifest string into [NxtManifest]. */
    fun parseManifest(text: String): NxtManifest {
        // Strips a leading UTF-8 byte order mark, which JSONObject would otherwise reject as
        // invalid JSON.
        val o = JSONObject(text.removePrefix("\uFEFF"))
        return NxtManifest(
            id = o.optString("id").trim().ifEmpty {
                throw IllegalArgumentException("manifest.json has no id")
            }.let(NxtPackageStore::safeId),
            name = o.optString("name").trim().ifEmpty {
                throw IllegalArgumentException("manifest.json has no name")
            },
            version = o.optString("version", "1.0.0"),
            category = o.optString("category", "Tools"),
            icon = o.optString("icon", "📦"),
            price = o.optString("price", "Free").ifBlank { "Free" },
            description = o.optString("description"),
            entry = o.optString("entry", "index.html").ifBlank { "index.html" },
            size = o.optString("size", ""),
            type = o.optString("type", "app").ifBlank { "app" }
        )
    }

    /**
     * Parse a .nxt (zip) package and return (manifest, entries).
     * [entries] maps zip-internal path -> raw bytes (including manifest.json).
     */
    fun parseZip(bytes: ByteArray): Pair<NxtManifest, Map<String, ByteArray>> {
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    // Leading slashes are trimmed before backslashes are converted. For example,
                    // "/css\\a.css" becomes "css/a.css".
                    val path = entry.name.trimStart('/').replace('\\', '/')
                    // reject path traversal
                    if (!path.contains("..")) {
                        val out = ByteArrayOutputStream()
                        zis.copyTo(out)
                        // If a path repeats, the later bytes replace the earlier ones. The map
                        // keeps the order of first insertion.
                        entries[path] = out.toByteArray()
                    }
                }
                entry = zis.nextEntry
            }
        }
        // manifest.json must sit at the zip root after path normalization.
        val manifestBytes = entries["manifest.json"]
            ?: throw IllegalStateException("Not a valid .nxt package (missing manifest.json)")
        val manifest = parseManifest(String(manifestBytes, Charsets.UTF_8))
        return manifest to entries
    }

    /**
     * Install from .nxt bytes. Writes:
     *   desco_library/<id>.nxt
     *   desco_unpacked/<id>/index.html (+ all entries)
     * Returns the parsed manifest.
     */
    fun installBytes(root: File, bytes: ByteArray): NxtManifest {
        val (manifest, entries) = parseZip(bytes)
        // A blank price was already defaulted to "Free" by parseManifest. The comparison is
        // case-insensitive.
        if (!manifest.price.equals("Free", ignoreCase = true)) {
            throw IllegalArgumentException("Only free .nxt packages can be installed")
        }
        val id = manifest.id

        // 1) keep the original .nxt
        packageFile(root, id).writeBytes(bytes)

        // 2) unpack html/assets
        val dst = unpackedDir(root, id)
        // Clearing the directory first means files from an earlier install of the same id do not
        // survive. unpackedDir created the directory, so it must be recreated afterwards.
        dst.deleteRecursively()
        dst.mkdirs()
        for ((path, data) in entries) {
            // write all entries as-is
            val outFile = File(dst, path)
            // Nested paths such as "css/a.css" need their parent directories created first.
            outFile.parentFile?.mkdirs()
            outFile.writeBytes(data)
        }
        return manifest
    }

    /** Remove an installed package (zip + unpacked dir). */
    fun uninstall(root: File, id: String): Boolean {
        val f = packageFile(root, id)
        // The path is built directly because unpackedDir would call mkdirs and recreate the
        // directory being removed.
        val d = File(File(root, UNPACK), safeId(id))
        var removed = f.delete()
        // Returns true if either the .nxt file or the unpacked directory was removed.
        if (d.deleteRecursively()) removed = true
        return removed
    }

    /** List installed packages by parsing every .nxt in the library dir. */
    fun installed(root: File): List<NxtManifest> {
        val lib = libraryDir(root)
        return lib.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".nxt") }
            ?.mapNotNull {
                // A package that cannot be read or parsed is left out of the list rather than
                // failing the whole listing.
                runCatching {
                    parseZip(it.readBytes()).first
                }.getOrNull()
            }
            ?.sortedBy { it.name.lowercase() }
            ?: emptyList()
    }

    /** True if the given package id is installed (zip present). */
    fun isInstalled(root: File, id: String): Boolean = packageFile(root, id).isFile

    /**
     * Resolve the absolute File for the package entry page
     * (e.g. index.html). Returns null if not installed / not unpacked.
     */
    fun entryFile(root: File, id: String, entry: String = "index.html"): File? {
        // The path is built directly so that resolving an entry never creates directories.
        val unpacked = File(File(root, UNPACK), safeId(id))
        val candidate = File(unpacked, entry)
        if (candidate.isFile) return candidate
        val fallback = File(unpacked, "index.html")
        return fallback.takeIf { it.isFile }
    }

    /* ------------------------------------------------------------------
     * Context-bound facade: these wrappers resolve the files dir from a
     * Context and read bundled catalog/packages from assets.
     * ------------------------------------------------------------------ */

    fun root(ctx: Context): File = ctx.filesDir

    /** Free plugin package ids. */
    val FREE_PLUGIN_IDS = listOf(
        "nxt-reading-ruler",
        "nxt-font-zoom-styler",
        "nxt-smart-dark-mode",
        "nxt-handsfree-scroller",
        "nxt-word-readtime",
        "nxt-page-palette",
        "nxt-qr-generator",
        "nxt-unit-converter",
        "nxt-password-hash",
        "nxt-quick-clip"
    )

    val APP_IDS = listOf(
        "nxt-image-lab",
        "nxt-video-trim",
        "nxt-audio-lab",
        "nxt-page-studio",
        "nxt-pdf-print",
        "nxt-animation-lab",
        "nxt-rig-studio",
        "nxt-sketch-pad",
        "nxt-sheet-calc",
        "nxt-code-json"
    )

    /** Asset directories holding bundled packages. */
    const val ASSET_PLUGINS = "nxt_plugins"
    const val ASSET_APPS = "nxt_store"

    /** Catalog of bundled packages read from each asset dir's catalog.json,
     *  optionally filtered by type; the first entry for an id wins. */
    fun catalog(ctx: Context, type: String? = null): List<NxtManifest> {
        val out = mutableListOf<NxtManifest>()
        // Apps are read before plugins, so on a duplicate id distinctBy keeps the app entry. A
        // missing catalog, or a bad item, ends reading for that directory only.
        for (dir in listOf(ASSET_APPS, ASSET_PLUGINS)) {
            runCatching {
                val json = ctx.assets.open("$dir/catalog.json").bufferedReader().use { it.readText() }
                val items = JSONObject(json).optJSONArray("items") ?: JSONArray()
                for (i in 0 until items.length()) {
                    val man = parseManifest(items.getJSONObject(i).toString())
                    if (type == null || man.type == type) out.add(man)
                }
            }
        }
        return out.distinctBy { it.id }
    }

    /** Install a free package from bundled assets.
     *  Plugin packages also get wired into the Host Runtime. */
    fun installFromAssets(ctx: Context, id: String): NxtManifest {
        val safe = safeId(id)
        // try each package directory
        var lastErr: Throwable? = null
        // Any failure moves on to the next directory, including a missing asset, a bad zip, or a
        // non-free price. The last error is rethrown.
        for (dir in listOf(ASSET_APPS, ASSET_PLUGINS)) {
            try {
                val bytes = ctx.assets.open("$dir/$safe.nxt").use { stream ->
                    stream.readBytes()
                }
                val manifest = installBytes(root(ctx), bytes)
                if (manifest.type == "plugin") {
                    // A failure to wire the plugin runtime does not fail the install, which is
                    // already on disk.
                    runCatching { installPluginRuntime(ctx, manifest) }
                }
                return manifest
            } catch (t: Throwable) {
                lastErr = t
                continue
            }
        }
        throw lastErr ?: IllegalArgumentException("Package not found: $safe")
    }

    /** Install a free package from an arbitrary stream of bytes.
     * Plugin packages also get wired into the Host Runtime. */
    fun installFromStream(ctx: Context, ins: InputStream): NxtManifest {
        // The whole stream is read into memory. It is not closed here.
        val manifest = installBytes(root(ctx), ins.readBytes())
        // If it's a plugin, wire it into the Host Runtime too
        if (manifest.type == "plugin") {
            runCatching { installPluginRuntime(ctx, manifest) }
        }
        return manifest
    }

    /** Uninstall by id. */
    fun uninstall(ctx: Context, id: String) {
        uninstall(root(ctx), id)
        // Remove from ExtStore if it was a plugin
        runCatching { ExtStore.uninstall(ctx, safeId(id)) }
    }

    /** Installed free packages. */
    fun installed(ctx: Context): List<NxtManifest> = installed(root(ctx))

    /** Whether the given id is installed. */
    fun isInstalled(ctx: Context, id: String): Boolean = isInstalled(root(ctx), id)

    /**
     * Wire a freshly-installed .nxt package's payload into the Host Runtime
     * through [ExtStore.installDirectory].
     *
     * package root = desco_unpacked/&lt;safeId&gt;, source dir =
     * &lt;package&gt;/ext/ when it holds a manifest.json, else the package
     * root. Does nothing if the source dir has no manifest.json.
     */
    fun installPluginRuntime(ctx: Context, man: NxtManifest) {
        val unpacked = unpackedDir(root(ctx), man.id)
        val extDir = File(unpacked, "ext")
        // ext/ takes precedence whenever it holds its own manifest.json.
        val srcDir = if (File(extDir, "manifest.json").isFile) extDir else unpacked
        if (!File(srcDir, "manifest.json").isFile) return
        runCatching {
            ExtStore.installDirectory(ctx, man.id, srcDir, true)
        }
    }


}
