package com.norletia.pro.diagnostics

import android.content.Context
import com.norletia.pro.browser.CrashLog
import com.norletia.pro.license.Usage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Isolates ONE feature open from the rest of the app. Wrap a single UI action so that
 * if THAT feature throws it shows a friendly message, gets recorded, and the app keeps working.
 * Without it, the same exception would propagate into the coroutine / gesture / main
 * thread and a single broken screen could drag the whole app down.
 */
object SafeEntry {
    @Volatile var appContext: Context? = null

    /**
     * Friendly message for [t] — IT NEVER ENDS EMPTY, even when [Throwable.message] is null
     * or blank (e.g. a `RuntimeException()` with no message → "RuntimeException").
     */
    fun message(label: String, t: Throwable): String {
        // First line of the message, at most 80 characters. A null or blank message falls back to
        // the class's simple name.
        val detail = t.message?.lineSequence()?.firstOrNull()?.take(80)?.takeIf { it.isNotBlank() }
            ?: t.javaClass.simpleName
        return "$label couldn't open — $detail"
    }

    /**
     * Run [block] (opening [label]) guarded. Returns true on success, false if it threw.
     * CancellationException is ALWAYS rethrown so structured concurrency + back navigation keep working.
     * [onError] receives a friendly message to surface (e.g. set a "could not open" flag).
     */
    inline fun open(label: String, noinline onError: (String) -> Unit, block: () -> Unit): Boolean {
        // Usage.hit sits inside the try, so an Exception from it is handled as a failed open and
        // block never runs.
        return try { Usage.hit(appContext, label); block(); true }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { failed(label, e, onError); false }
        // NOT Throwable: an OutOfMemoryError/StackOverflowError isn't a broken screen.
        // Let those propagate to the global crash handler.
    }

    /** A guarded open THREW: record + log + friendly message. Never rethrows and never shows
     *  an empty message (see [message]). */
    fun failed(label: String, e: Throwable, onError: (String) -> Unit) {
        val msg = message(label, e)
        // Set before the sinks, so it holds the failure even if every sink below throws.
        lastError = msg
        // Each sink is guarded on its own, so one failing can't skip the rest. onError runs last.
        try { CrashLog.record(appContext, "feature:$label", e) } catch (_: Throwable) {}
        try { Perf.log("SafeEntry: $msg") } catch (_: Throwable) {}
        try { onError(msg) } catch (_: Throwable) {}
    }

    /** Last guarded failure (label + cause). */
    @Volatile var lastError: String? = null
        private set

    /**
     * Coroutine-level handler for fire-and-forget work: logs + flags, never rethrows, so a
     * failure inside one job can't cancel siblings or take the process down.
     */
    fun handler(tag: String, onError: ((String) -> Unit)? = null): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, e ->
            // An Error is not a broken screen — don't swallow it either.
            if (e is Error) throw e
            // toString() gives the class name plus message.
            lastError = "$tag: $e"
            // Recorded like a failed feature open; every sink is guarded so none can escape.
            try { CrashLog.record(appContext, "coroutine:$tag", e) } catch (_: Throwable) {}
            try { Perf.log("coroutine failed ($tag, handled): $e") } catch (_: Throwable) {}
            // The user-facing text carries only the class name, not the message.
            try { onError?.invoke("Something went wrong (${e.javaClass.simpleName}) — the app kept running") } catch (_: Throwable) {}
        }
}
