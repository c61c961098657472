package com.norletia.pro.music

/**
 * Pure manual-queue list operations.
 *
 * Every op is a pure `(queue, queueIndex, …) -> Result`: inputs unmodified, no state.
 */
object MusicQueueOps {

    /** Resulting queue state after an op. [insertedAt] is `queue.size` for [add], the insert
     *  position for [playNext], and -1 when nothing was inserted. */
    data class Result(val queue: List<Track>, val index: Int, val insertedAt: Int = -1)

    /** Insert [t] right AFTER the playing track ([index]); when idle ([queue] empty / [index] < 0)
     *  it lands at 0. */
    fun playNext(queue: List<Track>, index: Int, t: Track): Result {
        /**
         * Clamped so a stale index past the end still appends. With size 3 and index 5, the track
         * lands at 3.
         */
        val at = if (queue.isEmpty() || index < 0) 0 else (index + 1).coerceAtMost(queue.size)
        return Result(queue.toMutableList().also { it.add(at, t) }, if (queue.isEmpty()) 0 else index, at)
    }

    /** Append [t] to the end; the playing index is untouched unless the queue was empty. */
    fun add(queue: List<Track>, index: Int, t: Track): Result =
        Result(queue + t, if (queue.isEmpty()) 0 else index, queue.size)

    /** Move [from] → [to] (clamped to the last index). Follows the playing item; otherwise
     *  re-anchors queueIndex when the move crossed it (else unchanged). Unchanged on a no-op. */
    fun move(queue: List<Track>, index: Int, from: Int, to: Int): Result {
        if (from !in queue.indices) return Result(queue, index)
        // An out-of-range target is clamped, so a negative value means the front and an oversized
        // one means the end.
        val d = to.coerceIn(0, queue.size - 1)
        if (from == d) return Result(queue, index)
        val l = queue.toMutableList(); l.add(d, l.removeAt(from))
        val i = when {
            index == from -> d
            // Moving an earlier item past the playing one shifts it left. With [A,B,C,D], index 2
            // (C) and a move 0→3, C ends at 1.
            from < index && d >= index -> index - 1
            // Moving a later item to or before the playing one shifts it right by one.
            from > index && d <= index -> index + 1
            else -> index
        }
        return Result(l, i)
    }

    /** Remove [at]; queueIndex shifts down when an earlier item is removed. The playing track
     *  is not removable this way. Unchanged on a no-op. */
    fun remove(queue: List<Track>, index: Int, at: Int): Result {
        // Refuses to remove the playing track. When idle (index < 0), the index stays unchanged.
        if (at !in queue.indices || at == index) return Result(queue, index)
        val l = queue.toMutableList(); l.removeAt(at)
        return Result(l, if (at < index) index - 1 else index)
    }
}
