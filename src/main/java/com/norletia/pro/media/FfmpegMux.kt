/*
 * Runs an ffmpeg-kit command asynchronously and blocks the caller until it completes, checking
 * isActive for cancellation and reporting percent progress via MuxPlan.percent. A native-load
 * failure sets broken, which disables later runs; lastError holds the latest error-level log line
 * for the failure log.
 */
package com.norletia.pro.media

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.Level
import com.arthenica.ffmpegkit.ReturnCode
import com.norletia.pro.diagnostics.Perf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * ffmpeg-kit ile remux yapar.
 * Kütüphane eksikse veya native yükleme hatası olursa devre dışı kalır.
 */
object FfmpegMux {

    /**
     * Once set, available() returns false, so no later run retries loading.
     */
    @Volatile private var broken = false
    @Volatile var lastError = ""

    fun available(): Boolean =
        !broken && runCatching { Class.forName("com.arthenica.ffmpegkit.FFmpegKit"); true }.getOrElse { false }

    /**
     * Gives 0 when probing fails or no duration is reported; seconds become milliseconds, so
     * "12.5" gives 12500.
     */
    fun durationMs(path: String): Long = runCatching {
        val s = FFprobeKit.getMediaInformation(path).mediaInformation?.duration?.toDoubleOrNull() ?: 0.0
        (s * 1000).toLong()
    }.getOrNull() ?: 0L

    /** Çalıştır; başarıysa true. İlerleme onProgress(0..100). */
    fun run(
        args: Array<String>, out: File, durationMs: Long,
        isActive: () -> Boolean = { true }, onProgress: (Int) -> Unit = {},
    ): Boolean {
        if (!available()) return false
        return try {
            out.delete()
            val latch = CountDownLatch(1)
            val session = FFmpegKit.executeWithArgumentsAsync(args,
                { latch.countDown() },
                { log -> runCatching { if (log.level == Level.AV_LOG_ERROR) lastError = (log.message ?: "").take(300) } },
                { st -> runCatching { val p = MuxPlan.percent(st.time, durationMs); if (p >= 0) onProgress(p) } },
            )
            // Waking every 500 ms means a cancel via isActive is noticed within about half a
            // second.
            while (!latch.await(500, TimeUnit.MILLISECONDS)) {
                if (!isActive()) {
                    runCatching { FFmpegKit.cancel(session.sessionId) }
                    // Waits up to 5 seconds for the cancelled session before removing the partial
                    // output.
                    latch.await(5, TimeUnit.SECONDS)
                    out.delete(); return false
                }
            }
            // A success return code alone is not enough; the output file must also be non-empty.
            val ok = ReturnCode.isSuccess(session.returnCode) && out.length() > 0
            if (!ok) { Perf.log("ffmpeg remux failed rc=${session.returnCode} $lastError"); out.delete() }
            ok
        } catch (t: Throwable) {
            // Native yükleme hatası / kütüphane eksik — bir daha deneme.
            if (t is UnsatisfiedLinkError || t is NoClassDefFoundError || t is ExceptionInInitializerError) broken = true
            Perf.log("ffmpeg unavailable: $t"); out.delete(); false
        }
    }
}
