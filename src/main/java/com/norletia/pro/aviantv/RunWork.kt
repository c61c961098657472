package com.norletia.pro.aviantv

/** Runs [work], turning any failure into a readable status line. */
internal suspend fun runWork(work: () -> String): String = try {
    // Catches Throwable, so Errors and coroutine cancellation also become a status line.
    work()
} catch (t: Throwable) {
    "Failed: ${t.message ?: t.javaClass.simpleName}"
}
