/*
 * Three shared coroutine dispatchers, each over its own executor of daemon threads: one serial
 * loader lane, a two-thread work pool and an eight-thread probe pool.
 */
package com.norletia.pro.aviantv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Shared background dispatchers, each backed by named daemon threads.
 */
internal object Bg {
    /**
     * setThreadPriority changes the calling thread, so it runs inside the thread's runnable before
     * the task, not in the factory.
     */
    private fun factory(name: String): ThreadFactory = ThreadFactory {
        Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); it.run()
        }, name).apply { isDaemon = true }
    }

    /** A single lane at background priority. */
    val loader: CoroutineDispatcher = Executors.newSingleThreadExecutor(factory("norletia-loader")).asCoroutineDispatcherCompat()

    /** Two threads at priority 4. */
    val work: CoroutineDispatcher = Executors.newFixedThreadPool(2) {
        // Both work threads share one name, and Android's nice value 4 sits between the default 0
        // and the background 10.
        Thread({
            android.os.Process.setThreadPriority(4); it.run()
        }, "norletia-work").apply { isDaemon = true }
    }.asCoroutineDispatcherCompat()

    /** Eight threads at background priority. */
    val probe: CoroutineDispatcher = Executors.newFixedThreadPool(8, factory("norletia-probe")).asCoroutineDispatcherCompat()

    private fun ExecutorService.asCoroutineDispatcherCompat(): CoroutineDispatcher = asCoroutineDispatcher()
}
