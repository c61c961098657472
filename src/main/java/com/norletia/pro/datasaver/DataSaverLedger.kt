package com.norletia.pro.datasaver

import java.util.Locale

/**
 * One day of Data Saver totals: bytes saved by blocked requests of known size, how many requests were
 * blocked with and without a known size, and bytes received. Stored as one ';'-separated line.
 */
class DataSaverLedger(var day: String) {

    var savedBytes: Long = 0L           // sum of the known sizes of blocked requests
        private set
    var measuredBlocked: Int = 0        // blocked requests whose size was known
        private set
    var unmeasuredBlocked: Int = 0      // blocked requests without a known size — counted, never sized
        private set
    var usedBytes: Long = 0L            // received bytes, summed from rx counter deltas
        private set

    private var lastRx: Long = -1L      // baseline for the rx delta; -1 = not sampled yet

    /**
     * Percent of all traffic that was saved: 300 bytes saved and 700 used gives 30.0. With no
     * traffic at all it gives 0.0 rather than dividing by zero.
     */
    val percent: Double
        get() {
            val total = savedBytes + usedBytes
            return if (total <= 0L) 0.0 else savedBytes * 100.0 / total
        }

    fun rollIfNewDay(today: String) {
        if (today == day) return
        day = today
        savedBytes = 0L
        measuredBlocked = 0
        unmeasuredBlocked = 0
        usedBytes = 0L
        // lastRx kept: the next reading still counts its delta from the last sample.
    }

    /** One Data Saver block. [measuredBytes] is the request's size, or null when unknown. */
    fun recordBlocked(measuredBytes: Long?) {
        // A size of zero or below counts as unmeasured, so savedBytes never decreases.
        if (measuredBytes != null && measuredBytes > 0L) {
            savedBytes += measuredBytes
            measuredBlocked++
        } else {
            unmeasuredBlocked++
        }
    }

    /** Rx counter sample; the very first sample only sets the baseline. */
    fun onRxCounter(rx: Long) {
        // A negative sample is ignored and leaves the baseline unchanged.
        if (rx < 0L) return
        if (lastRx >= 0L) {
            // For example, last sample 900 and new sample 50 means the counter restarted, so 50 is
            // added.
            val delta = if (rx >= lastRx) rx - lastRx else rx   // counter reset ⇒ count the new value
            usedBytes += delta
        }
        lastRx = rx
    }

    fun toStore(): String =
        listOf(day, savedBytes, measuredBlocked, unmeasuredBlocked, usedBytes).joinToString(";")

    companion object {
        fun fromStore(s: String?, today: String): DataSaverLedger {
            val l = DataSaverLedger(today)
            val parts = s?.split(';') ?: return l
            if (parts.size != 5 || parts[0] != today) return l   // stale or corrupt → fresh day
            l.savedBytes = parts[1].toLongOrNull() ?: 0L
            l.measuredBlocked = parts[2].toIntOrNull() ?: 0
            l.unmeasuredBlocked = parts[3].toIntOrNull() ?: 0
            l.usedBytes = parts[4].toLongOrNull() ?: 0L
            return l
        }

        // 1_572_864 bytes gives "1.5 MB". Locale.US keeps '.' as the decimal separator whatever
        // the device language.
        fun mb(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
    }
}
