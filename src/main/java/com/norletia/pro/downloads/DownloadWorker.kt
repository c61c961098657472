/*
 * Wraps one download task as a Runnable that hands every captured value unchanged to
 * NorletiaDownloads.runDownload. The atomics and the map are passed as references, so progress,
 * byte counts, completions and failures written there are visible to anyone else holding them.
 */
package com.norletia.pro.downloads

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext

/** Runnable that passes its captured state to [NorletiaDownloads.runDownload]. */
internal class DownloadWorker(
    private val context: CoroutineContext,
    private val failure: AtomicReference<Throwable?>,
    private val remaining: AtomicInteger,
    private val pieces: List<File>,
    private val target: File,
    private val item: DlItem,
    private val progress: ConcurrentHashMap<Int, Long>,
    private val bytes: AtomicLong,
    private val finished: AtomicInteger,
) : Runnable {
    /**
     * Returns only when runDownload returns, and anything runDownload throws reaches the thread or
     * executor that runs this worker.
     */
    override fun run() {
        NorletiaDownloads.runDownload(context, failure, remaining, pieces, target, item, progress, bytes, finished)
    }
}
