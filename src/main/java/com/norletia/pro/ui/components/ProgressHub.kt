package com.norletia.pro.ui.components

import com.norletia.pro.downloads.DlItem
import com.norletia.pro.downloads.DlStatus
import com.norletia.pro.ui.theme.Frost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Central registry of in-flight async operations, keyed by job id, so the UI
 *  can show that something is happening. */
object ProgressHub {
    /**
     * @param since ms when work began.
     * @param failedAt when it errored; 0 = not failed.
     */
    data class Job(
        val id: String,
        val heading: String,
        val detail: String = "",
        val pct: Int = -1,
        val error: String? = null,
        val since: Long = System.currentTimeMillis(),
        val failedAt: Long = 0L,
    )

    private val _jobs = MutableStateFlow<Map<String, Job>>(emptyMap())
    val jobs: StateFlow<Map<String, Job>> = _jobs.asStateFlow()

    /** Strip alpha follows the shared [Frost] panel alpha. */
    val stripAlpha: Float get() = Frost.panelAlpha()

    /** Register/refresh a job; an existing job with the same [id] keeps its start time. */
    @Synchronized fun begin(id: String, heading: String, detail: String = "", pct: Int = -1) {
        val prev = _jobs.value[id]
        /**
         * The clamp keeps pct within -1..100. The start time is carried over so re-registering a
         * job never makes it look newer, because primary picks the oldest job.
         */
        _jobs.value = _jobs.value + (id to Job(id, heading, detail, pct.coerceIn(-1, 100), since = prev?.since ?: System.currentTimeMillis()))
    }

    /** Update an existing job's progress. No-op if unknown. */
    @Synchronized fun update(id: String, pct: Int, detail: String? = null, heading: String? = null) {
        // Unlike begin and fail, an unknown id creates no entry here.
        val prev = _jobs.value[id] ?: return
        _jobs.value = _jobs.value + (id to prev.copy(pct = pct.coerceIn(-1, 100), detail = detail ?: prev.detail, heading = heading ?: prev.heading))
    }

    /** Finish & remove a job (success). */
    @Synchronized fun complete(id: String) { if (_jobs.value.containsKey(id)) _jobs.value = _jobs.value - id }

    /** Mark a job failed; [sweep] drops it after [ERROR_SHOW_MS]. */
    @Synchronized fun fail(id: String, error: String, now: Long = System.currentTimeMillis()) {
        // Failing an unregistered id still adds an entry headed "Failed", so the error is shown.
        val prev = _jobs.value[id] ?: Job(id, "Failed")
        _jobs.value = _jobs.value + (id to prev.copy(error = error, failedAt = now))
    }

    /** Drop error entries older than [ERROR_SHOW_MS]. */
    @Synchronized fun sweep(now: Long = System.currentTimeMillis()) {
        // Entries without an error are always kept. A failure stays while under 2500 ms old: with
        // failedAt 1000 it is kept at now 3400 and dropped at 3500.
        val keep = _jobs.value.filterValues { it.error == null || now - it.failedAt < ERROR_SHOW_MS }
        if (keep.size != _jobs.value.size) _jobs.value = keep
    }

    /** Remove all jobs. */
    @Synchronized fun clear() { _jobs.value = emptyMap() }

    /** Replace ONE source's live jobs (id prefix) with a fresh snapshot,
     *  while KEEPING that source's error entries, so a failure stays
     *  visible until [sweep] clears it. */
    @Synchronized fun sync(prefix: String, live: List<Job>) {
        // The result holds other sources' entries plus this prefix's failures; the prefix's other
        // entries are discarded.
        val kept = _jobs.value.filterKeys { !it.startsWith(prefix) } +
            _jobs.value.filterKeys { it.startsWith(prefix) }.filterValues { it.error != null }
        // On the right side of +, snapshot entries override a kept error entry with the same id.
        _jobs.value = kept + live.associateBy { it.id }
    }

    /** The single most-relevant job to show (latest failure wins, else the oldest) +
     *  how many more there are besides it. */
    fun primary(all: Collection<Job>): Pair<Job?, Int> {
        if (all.isEmpty()) return null to 0
        val failed = all.filter { it.error != null }.maxByOrNull { it.failedAt }
        // all is non-empty at this point, so minByOrNull returns a job.
        val pick = failed ?: all.minByOrNull { it.since }!!
        // The count excludes the picked job, so three jobs give 2.
        return pick to (all.size - 1)
    }

    const val ERROR_SHOW_MS = 2500L

    /** Bridge: one Job per ACTIVE download (RUNNING/QUEUED), keyed `dl:<id>`. */
    fun downloadJobs(items: List<DlItem>): List<Job> =
        items.filter { it.status == DlStatus.RUNNING || it.status == DlStatus.QUEUED }.map { d ->
            val pct = when {
                d.phase.isNotBlank() -> d.phasePct
                // Integer division truncates, so 2 of 3 segments gives 66. Phase beats segments,
                // which beat bytes.
                d.segTotal > 0       -> d.segDone * 100 / d.segTotal
                // Division happens in the byte fields' type before toInt; 512 of 2048 bytes gives
                // 25.
                d.totalBytes > 0     -> (d.downloadedBytes * 100 / d.totalBytes).toInt()
                else                 -> -1
            }
            // Using createdAt as since makes the oldest download the one primary picks.
            Job("dl:${d.id}",
                if (d.phase.isNotBlank()) "${d.phase}…" else "Downloading…",
                d.fileName, pct, since = d.createdAt)
        }

    /** Tor bootstrap as ONE live job (id `tor:boot`), present only while
     *  bootstrapping; null once ready, on error, or when idle. */
    fun torJob(running: Boolean, progress: Int, ready: Boolean, error: String?, summary: String): Job? =
        if (ready || error != null || !(running || progress != 0 || summary != "Off")) null
        else Job("tor:boot", "Tor connecting…", summary, (progress.takeIf { it in 1..99 } ?: -1))

}
