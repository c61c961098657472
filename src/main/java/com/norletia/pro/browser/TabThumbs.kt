/*
 * Captures a downscaled snapshot of a tab's current WebView viewport and serves it later as that
 * tab's preview. Each capture goes into one of two in-memory LRU caches, and normal tabs are also
 * written to disk as WebP. Disk writes, deletes and orphan sweeps all run on one background
 * thread, in the order they were queued. Readers check private memory first, then normal memory,
 * then disk, and watch version to know when to fetch again. Removal, trimming and the orphan sweep
 * keep memory and disk from growing.
 */
package com.norletia.pro.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.util.LruCache
import android.webkit.WebView

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 标签页预览缩略图。
 *
 * 用 WebView.draw(canvas) 把当前视口抓成小缩略图（退采样到固定宽，控内存与盘），
 * 切标签/重新打开时直接显示。
 *
 * 内存：正常标签进 LRU（[MEM_ENTRIES] 张），无痕标签进独立 LRU（[PRIVATE_ENTRIES] 张）。
 * 硬盘：仅正常标签异步落盘到 filesDir/tabthumbs，随关标签或 [retainOnly] 清走。
 */
object TabThumbs {
    /** 目标宽（px）。 */
    const val WIDTH_PX = 360

    /** 高宽比上限：缩略高度最多为宽度的 1.6 倍，防极长页变成细长条。 */
    const val MAX_ASPECT = 1.6f

    /**
     * Subfolder under filesDir that holds the normal-tab WebP files; incognito thumbnails are
     * never written here.
     */
    private const val DIR = "tabthumbs"
    /** 内存缩略 LRU 容量。 */
    const val MEM_ENTRIES = 12
    /**
     * 无痕内存缩略 LRU 容量。
     * 无痕缩略绝不落盘（不碰 DIR），且与 `mem` 分开存放，不挤占正常标签的预览空间。
     */
    const val PRIVATE_ENTRIES = 8

    /**
     * LruCache is built without a sizeOf override, so its limit counts entries, not bytes.
     */
    private val mem = LruCache<String, Bitmap>(MEM_ENTRIES)

    /**
     * 无痕内存缩略独立 LRU——与 `mem` 完全隔离（不 put 进同一个 LRU）。
     * 仅进程内、不进 DIR。
     */
    private val privateMem = LruCache<String, Bitmap>(PRIVATE_ENTRIES)
    /**
     * A single worker thread means a delete queued after a write runs after that write, not before
     * it.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "tabthumbs").apply { priority = Thread.MIN_PRIORITY }
    }
    private val _version = MutableStateFlow(0) // 缩略写入或删除即自增，收集方据此重取最新图
    val version: StateFlow<Int> get() = _version

    // ==== 纯函数 ====
    /** 退采样后的目标像素尺寸；非法源 null。高度按 [MAX_ASPECT] 封顶防长页条条。 */
    fun scaledSize(w: Int, h: Int, target: Int = WIDTH_PX): Pair<Int, Int>? {
        // Example: w=1080, h=2400 gives outW=360, scale=1/3, height capped to 1080*1.6=1728, so
        // outH=576.
        if (w <= 0 || h <= 0) return null
        val outW = minOf(target, w)
        val scale = outW.toFloat() / w
        val outH = ((minOf(h.toFloat(), w * MAX_ASPECT)) * scale).toInt().coerceAtLeast(1)
        return outW to outH
    }

    /** tabId → 缩略文件名（只留字母数字/-/_，裁长，防注入与路径；为空则用 tab）。 */
    fun fileName(tabId: String): String {
        // Example: "a/b:1" becomes "ab1.webp"; an id with no allowed characters becomes
        // "tab.webp".
        val safe = tabId.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(64).ifEmpty { "tab" }
        return "$safe.webp"
    }

    /**
     * 给定磁盘现有文件名与当前活的 tabId，返回应删文件（孤儿，即不属于活标签的 .webp）。
     * 非 .webp 文件（如 .tmp）不碰。
     */
    fun orphans(files: List<String>, openIds: Set<String>): List<String> {
        // Live ids go through the same fileName mapping, so names are compared in their sanitized
        // form.
        val live = openIds.map { fileName(it) }.toSet()
        return files.filter { it.endsWith(".webp") && it !in live }
    }

    private fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { mkdirs() }

    /**
     * 在当前帧抓一张缩略（同步做 draw；落盘异步）。
     *
     * 未挂到窗口、尺寸为 0、非 http 页面或出错时一律静默跳过。
     */
    fun capture(ctx: Context, tabId: String, wv: WebView?, incognito: Boolean) {
        if (wv == null) return
        try {
            if (!wv.isAttachedToWindow || wv.width <= 0 || wv.height <= 0) return
            val url = wv.url ?: ""
            if (!url.startsWith("http")) return // 跳过 about:blank 等非网页
            val sz = scaledSize(wv.width, wv.height) ?: return
            val (w, h) = sz
            // Because height may be capped by MAX_ASPECT, the lower part of a tall viewport falls
            // outside the bitmap and is clipped.
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565) // RGB_565 省内存
            val canvas = Canvas(bmp)
            // One factor is used on both axes, so the full view width maps onto w and the aspect
            // ratio is kept.
            val sx = w.toFloat() / wv.width
            canvas.scale(sx, sx)
            // Drawing happens in content coordinates, so shifting by the scroll offset puts the
            // visible region at the bitmap origin.
            canvas.translate(-wv.scrollX.toFloat(), -wv.scrollY.toFloat())
            wv.draw(canvas) // 绘制当前视口
            // 无痕标签只进独立内存 LRU（不进 DIR、不进共享 mem）；
            // 正常标签进 mem 并异步落盘，不阻 UI。
            if (incognito) {
                privateMem.put(tabId, bmp)
            } else {
                mem.put(tabId, bmp)
            }
            // The version is bumped only after the bitmap is cached, so a collector that reacts
            // can already read it.
            _version.value += 1
            if (!incognito) {
                val f = File(dir(ctx), fileName(tabId))
                // The same bitmap that is cached in mem is compressed on the worker thread.
                io.execute {
                    try {
                        // 先写 .tmp 再 renameTo 到最终文件：写入中途出错或被杀
                        // 不会留下写一半的缩略。
                        val tmp = File(f.path + ".tmp")
                        tmp.outputStream().use {
                            @Suppress("DEPRECATION")
                            val fmt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Bitmap.CompressFormat.WEBP_LOSSY
                            } else {
                                Bitmap.CompressFormat.WEBP
                            }
                            bmp.compress(fmt, 70, it)
                        }
                        // The rename only runs after the stream has closed without an exception.
                        tmp.renameTo(f)
                    } catch (_: Throwable) { }
                }
            }
        } catch (_: Throwable) { }
    }

    /** 同步只取内存缓存（无痕优先）；没有返 null。 */
    fun cached(tabId: String): Bitmap? = privateMem[tabId] ?: mem[tabId]

    /** 内存优先，否则读盘上缩略并放入 mem；都没有返 null。 */
    fun get(ctx: Context, tabId: String): Bitmap? {
        // Incognito entries are checked first and are never loaded from disk.
        privateMem[tabId]?.let { return it }
        mem[tabId]?.let { return it }
        return try {
            val f = File(dir(ctx), fileName(tabId))
            if (!f.exists()) return null
            // A thumbnail decoded from disk is put into mem, so the next lookup skips the disk.
            BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.RGB_565
            })?.also { mem.put(tabId, it) }
        } catch (_: Throwable) { null }
    }

    /** 关标签清走内存与盘上缩略，防盘累。 */
    fun remove(ctx: Context, tabId: String) {
        mem.remove(tabId)
        privateMem.remove(tabId)
        // This delete is queued behind any pending write for the same tab, so that write cannot
        // bring the file back.
        io.execute { try { File(dir(ctx), fileName(tabId)).delete() } catch (_: Throwable) { } }
        _version.value += 1
    }

    /**
     * 后台删除磁盘上不属于 openIds 的 .webp 缩略（孤儿）。只比文件名，不阻 UI。
     */
    fun retainOnly(ctx: Context, openIds: Set<String>) {
        io.execute {
            try {
                val d = dir(ctx)
                // File.list returns null if the folder cannot be read; this is treated as no
                // files.
                val files = d.list()?.toList() ?: emptyList()
                for (name in orphans(files, openIds)) {
                    File(d, name).delete()
                }
            } catch (_: Throwable) { }
        }
    }

    /** 该标签是否有无痕内存缩略。 */
    fun hasPrivate(tabId: String): Boolean = privateMem[tabId] != null

    /** level ≥ TRIM_MEMORY_COMPLETE 时连无痕内存缩略一起清。 */
    fun dropsPrivate(level: Int): Boolean = level >= android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE

    /** 清空正常内存 LRU；盘上缩略不动。 */
    fun trimMemory(level: Int = 0) {
        // Normal thumbnails on disk can still be read back later through get.
        mem.evictAll()
        // 无痕缩略只在 dropsPrivate(level) 时清。
        if (dropsPrivate(level)) {
            privateMem.evictAll()
        }
    }
}
