package com.norletia.pro.browser

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Per-tab WebView bundles with bounded memory and disk persistence.
 *
 * Each bundle serialises to its own file, and an access-ordered in-memory cache holds
 * [MEM_ENTRIES] recently used tabs. Evicted ids are loaded lazily from disk on the next
 * access. Each per-tab file is bounded to [MAX_BYTES] of Parcel data.
 */
object TabStateStore {
    const val MEM_ENTRIES = 12
    private const val MAX_BYTES = 900_000

    /**
     * Access order means iteration runs from least to most recently used, and both get and put
     * move an id to the end.
     */
    private val mem = LinkedHashMap<String, Bundle>(16, 0.75f, true)

    /**
     * Tab ids whose bundle has been written to or read from disk. [trimMem] evicts these
     * first so in-memory-only bundles are kept as long as possible.
     */
    internal val onDisk = HashSet<String>()

    /**
     * Evict entries until the in-memory cache is within budget, preferring the least
     * recently used id that is already on disk.
     */
    private fun trimMem() {
        while (mem.size > MEM_ENTRIES) {
            // Evicting an id not in onDisk loses its Bundle for good, so such ids go only when no
            // on-disk id is left.
            val evict = mem.keys.firstOrNull { it in onDisk } ?: mem.keys.first()
            mem.remove(evict)
        }
    }

    /** Single background writer thread. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "norletia-tabstate").apply { isDaemon = true }
    }

    private fun dir(ctx: Context): File = File(ctx.filesDir, "tabstate").apply { mkdirs() }
    private fun file(ctx: Context, id: String): File =
        File(dir(ctx), id.filter { it.isLetterOrDigit() || it == '-' }.let { "$it.bin" })

    /**
     * Cache and (optionally) persist [b] for tab [id]. The Bundle is always stored in the
     * in-memory cache. When [persist] is false the id is marked as not on disk.
     *
     * When [persist] is true the Bundle is serialised on the background writer thread, the
     * size cap is enforced, `tmp → rename` is used for replacement, and the tab id is added
     * to [onDisk].
     */
    @Synchronized
    fun put(ctx: Context, id: String, b: Bundle, persist: Boolean) {
        mem[id] = b
        // The disk copy, if any, is older than [b] until the queued write replaces it.
        onDisk.remove(id)
        if (!persist) {
            onDisk.remove(id); trimMem(); return
        }
        // The queued task holds the application context rather than the caller's.
        val appCtx = ctx.applicationContext ?: ctx
        // This catches rejection by the executor; the Bundle stays in the memory cache either way.
        runCatching {
            io.execute {
                runCatching {
                    val bytes = Parcel.obtain().run {
                        try {
                            b.writeToParcel(this, 0)
                            marshall()
                        } finally {
                            recycle()
                        }
                    }
                    // An oversized Bundle is skipped silently and stays in memory only.
                    if (bytes.size > MAX_BYTES) return@runCatching
                    // This locks the store object, the same monitor the @Synchronized methods use,
                    // so the cache check and the write cannot interleave with clearAll, remove or
                    // retainOnly.
                    synchronized(this) {
                        // Only persist if [b] is still the cached Bundle for [id] — guards against a
                        // clearAll() / removal / newer put that happened while the task was queued.
                        if (mem[id] === b) {
                            val f = file(appCtx, id)
                            val tmp = File(f.parentFile, f.name + ".tmp")
                            tmp.writeBytes(bytes)
                            if (!tmp.renameTo(f)) { tmp.copyTo(f, overwrite = true); tmp.delete() }
                            onDisk.add(id)
                            trimMem()
                        }
                    }
                }
            }
        }
        // This runs before the queued write. If the id is evicted first, the cache check skips
        // that write.
        trimMem()
    }

    /** Drop only the cached Bundles that are also on disk. */
    @Synchronized
    fun trimMemory() { mem.keys.removeAll { it in onDisk } }

    /** Drop every per-tab file; the in-memory cache is also emptied. */
    @Synchronized
    fun clearAll(ctx: Context) {
        mem.clear()
        onDisk.clear()
        runCatching { dir(ctx).listFiles()?.forEach { it.delete() } }
    }

    /** Cheap structural check on a restored Bundle; non-empty + at most 64 keys. */
    fun looksValid(b: Bundle?): Boolean {
        if (b == null) return false
        // keySet may unparcel lazily and throw; any failure counts as invalid.
        return runCatching { !b.isEmpty && b.keySet().size <= 64 }.getOrDefault(false)
    }

    /** Decoded Bundle for [id], or null on missing file / parse failure / size violation. */
    @Synchronized
    fun get(ctx: Context, id: String): Bundle? {
        mem[id]?.let { return it }
        return runCatching {
            val f = file(ctx, id)
            if (!f.isFile) return@runCatching null
            // Length is checked before reading so an oversized file is never loaded; empty and
            // oversized files are deleted.
            if (f.length() <= 0L || f.length() > MAX_BYTES) { f.delete(); return@runCatching null }
            val bytes = f.readBytes()
            val p = Parcel.obtain()
            try {
                p.unmarshall(bytes, 0, bytes.size)
                // unmarshall leaves the position at the end, so reading must restart from 0.
                p.setDataPosition(0)
                val b = Bundle.CREATOR.createFromParcel(p)
                // This is set so later reads of custom Parcelable values can resolve app classes.
                b.classLoader = TabStateStore::class.java.classLoader
                if (!looksValid(b)) { f.delete(); return@runCatching null }
                // Cache the decoded Bundle; it is already on disk, so it may be evicted again.
                mem[id] = b
                onDisk.add(id)
                trimMem()
                b
            } finally { p.recycle() }
        }.getOrElse {
            // Delete corrupt files so a bad blob is not read again.
            runCatching { file(ctx, id).delete() }
            null
        }
    }

    @Synchronized
    fun remove(ctx: Context, id: String) {
        mem.remove(id); onDisk.remove(id)
        runCatching { file(ctx, id).delete() }
    }

    /** Drop temp files and every per-tab file whose id is not in [ids]; the in-memory cache mirrors that. */
    @Synchronized
    fun retainOnly(ctx: Context, ids: Set<String>) {
        mem.keys.retainAll(ids); onDisk.retainAll(ids)
        runCatching {
            // Temp files are deleted even for kept ids. Writes run under this same monitor, so
            // none is mid-write here.
            dir(ctx).listFiles()?.forEach { f ->
                if (f.name.endsWith(".tmp") || f.nameWithoutExtension !in ids) f.delete()
            }
        }
    }
}
