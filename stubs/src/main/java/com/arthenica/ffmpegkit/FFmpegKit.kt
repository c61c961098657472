// Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit-*), which no registry serves: the members the app calls
// (FFmpegKit, FFprobeKit, sessions, Level, ReturnCode, callbacks), running Debian's `ffmpeg`/`ffprobe` binaries
// with the same argument list instead of the bundled native library.
package com.arthenica.ffmpegkit

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** ffmpeg log levels (the values ffmpeg uses). */
enum class Level(val value: Int) {
    AV_LOG_STDERR(-16), AV_LOG_QUIET(-8), AV_LOG_PANIC(0), AV_LOG_FATAL(8), AV_LOG_ERROR(16),
    AV_LOG_WARNING(24), AV_LOG_INFO(32), AV_LOG_VERBOSE(40), AV_LOG_DEBUG(48), AV_LOG_TRACE(56);

    companion object {
        /** The level named in ffmpeg's "[error]" style line prefix (`-loglevel level+…`). */
        fun fromName(name: String): Level? = when (name) {
            "panic" -> AV_LOG_PANIC; "fatal" -> AV_LOG_FATAL; "error" -> AV_LOG_ERROR
            "warning" -> AV_LOG_WARNING; "info" -> AV_LOG_INFO; "verbose" -> AV_LOG_VERBOSE
            "debug" -> AV_LOG_DEBUG; "trace" -> AV_LOG_TRACE; else -> null
        }
    }
}

/** A process exit code: 0 success, 255 cancelled, anything else an error. */
class ReturnCode(val value: Int) {
    val isValueSuccess get() = value == SUCCESS
    val isValueCancel get() = value == CANCEL
    val isValueError get() = value != SUCCESS && value != CANCEL
    override fun toString() = value.toString()

    companion object {
        const val SUCCESS = 0
        const val CANCEL = 255
        @JvmStatic fun isSuccess(rc: ReturnCode?) = rc != null && rc.value == SUCCESS
        @JvmStatic fun isCancel(rc: ReturnCode?) = rc != null && rc.value == CANCEL
    }
}

class Log(val sessionId: Long, val level: Level, val message: String?)

/** Progress of a running ffmpeg: [time] is the output position in milliseconds. */
class Statistics(val sessionId: Long, val time: Double, val size: Long, val bitrate: Double, val speed: Double)

fun interface FFmpegSessionCompleteCallback { fun apply(session: FFmpegSession) }
fun interface LogCallback { fun apply(log: Log) }
fun interface StatisticsCallback { fun apply(statistics: Statistics) }

enum class SessionState { CREATED, RUNNING, FAILED, COMPLETED }

/** One run of a binary with [arguments]; its output lines are kept as logs. */
abstract class AbstractSession(val arguments: Array<String>) {
    val sessionId: Long = ids.incrementAndGet()
    @Volatile var returnCode: ReturnCode? = null; internal set
    @Volatile var state = SessionState.CREATED; internal set
    @Volatile var failStackTrace: String? = null; internal set
    @Volatile internal var process: Process? = null
    internal val logs = StringBuffer()
    val output: String get() = logs.toString()

    /** Runs [binary] with the arguments; stderr lines become logs, stdout is handed to [onOut]. */
    internal fun exec(binary: String, args: List<String>, onLog: (Log) -> Unit, onOut: (String) -> Unit) {
        state = SessionState.RUNNING
        try {
            val p = ProcessBuilder(listOf(binary) + args).start()
            process = p
            p.outputStream.close()
            val out = Thread { p.inputStream.bufferedReader().forEachLine(onOut) }.apply { start() }
            p.errorStream.bufferedReader().forEachLine { line ->
                if (line.isBlank()) return@forEachLine
                // With `-loglevel level+X` ffmpeg starts each line with "[level]".
                val m = Regex("""^\[(panic|fatal|error|warning|info|verbose|debug|trace)] ?(.*)""").find(line)
                val lvl = m?.let { Level.fromName(it.groupValues[1]) } ?: Level.AV_LOG_INFO
                val msg = m?.groupValues?.get(2) ?: line
                logs.append(msg).append('\n')
                onLog(Log(sessionId, lvl, msg))
            }
            out.join()
            val rc = p.waitFor()
            returnCode = ReturnCode(if (cancelled.remove(sessionId) != null) ReturnCode.CANCEL else rc)
            state = SessionState.COMPLETED
        } catch (t: Throwable) {
            failStackTrace = t.toString(); state = SessionState.FAILED
        } finally {
            process = null
        }
    }

    internal companion object {
        val ids = AtomicLong(0)
        val running = ConcurrentHashMap<Long, AbstractSession>()
        val cancelled = ConcurrentHashMap<Long, Boolean>()
    }
}

class FFmpegSession(arguments: Array<String>) : AbstractSession(arguments)

class MediaInformation(val json: JSONObject) {
    private val format get() = json.optJSONObject("format")
    val filename: String? get() = format?.optString("filename")?.takeIf { format!!.has("filename") }
    val format_name: String? get() = format?.optString("format_name")?.takeIf { format!!.has("format_name") }
    /** Seconds as ffprobe prints them, e.g. "12.500000"; null when the container gives none. */
    val duration: String? get() = format?.optString("duration")?.takeIf { format!!.has("duration") }
    val bitrate: String? get() = format?.optString("bit_rate")?.takeIf { format!!.has("bit_rate") }
}

class MediaInformationSession(arguments: Array<String>) : AbstractSession(arguments) {
    @Volatile var mediaInformation: MediaInformation? = null; internal set
}

object FFmpegKit {
    private const val BINARY = "ffmpeg"

    /** ffmpeg's own argument list, with the level named at the head of each log line so logs keep it. */
    internal fun withLevelPrefix(args: Array<String>): List<String> {
        val a = args.toMutableList()
        val i = a.indexOfFirst { it == "-loglevel" || it == "-v" }
        if (i >= 0 && i + 1 < a.size) { if (!a[i + 1].contains("level")) a[i + 1] = "level+" + a[i + 1] }
        else a.addAll(0, listOf("-loglevel", "level+info"))
        // Progress comes as key=value lines on stdout, at any log level.
        return listOf("-nostdin", "-progress", "pipe:1") + a
    }

    @JvmStatic
    fun executeWithArguments(args: Array<String>): FFmpegSession =
        FFmpegSession(args).also { run(it, null, null) }

    @JvmStatic
    fun executeWithArgumentsAsync(
        args: Array<String>,
        complete: FFmpegSessionCompleteCallback?,
        log: LogCallback?,
        statistics: StatisticsCallback?,
    ): FFmpegSession {
        val s = FFmpegSession(args)
        AbstractSession.running[s.sessionId] = s
        Thread({
            run(s, log, statistics)
            runCatching { complete?.apply(s) }
        }, "ffmpeg-${s.sessionId}").start()
        return s
    }

    private fun run(s: FFmpegSession, log: LogCallback?, statistics: StatisticsCallback?) {
        AbstractSession.running[s.sessionId] = s
        val prog = HashMap<String, String>()
        try {
            s.exec(BINARY, withLevelPrefix(s.arguments), { l -> runCatching { log?.apply(l) } }) { line ->
                val k = line.substringBefore('=', ""); if (k.isEmpty()) return@exec
                prog[k] = line.substringAfter('=')
                // One block of key=value lines ends with "progress=continue|end".
                if (k == "progress") {
                    val us = prog["out_time_us"]?.toLongOrNull() ?: prog["out_time_ms"]?.toLongOrNull() ?: 0L
                    val st = Statistics(
                        s.sessionId, us / 1000.0, prog["total_size"]?.toLongOrNull() ?: 0L,
                        prog["bitrate"]?.removeSuffix("kbits/s")?.trim()?.toDoubleOrNull() ?: 0.0,
                        prog["speed"]?.removeSuffix("x")?.trim()?.toDoubleOrNull() ?: 0.0,
                    )
                    runCatching { statistics?.apply(st) }
                }
            }
        } finally {
            AbstractSession.running.remove(s.sessionId)
        }
    }

    /** Stops the session's ffmpeg; its return code becomes [ReturnCode.CANCEL]. */
    @JvmStatic
    fun cancel(sessionId: Long) {
        val s = AbstractSession.running[sessionId] ?: return
        AbstractSession.cancelled[sessionId] = true
        s.process?.destroy()
    }

    @JvmStatic
    fun cancel() { AbstractSession.running.keys.forEach { cancel(it) } }
}

object FFprobeKit {
    /** Runs ffprobe on [path] and reads its JSON format/streams report. */
    @JvmStatic
    fun getMediaInformation(path: String): MediaInformationSession {
        val args = arrayOf("-v", "error", "-hide_banner", "-print_format", "json",
            "-show_format", "-show_streams", "-i", path)
        val s = MediaInformationSession(args)
        val out = StringBuilder()
        s.exec("ffprobe", args.toList(), {}) { out.append(it).append('\n') }
        if (ReturnCode.isSuccess(s.returnCode)) s.mediaInformation = runCatching { MediaInformation(JSONObject(out.toString())) }.getOrNull()
        return s
    }
}
