package com.norletia.pro.aviantv

/** Supplies the activity's current channel index. */
internal class ActivityIndex(private val activity: MainActivity) : () -> Index {
    /**
     * Read on each call, so callers always get the activity's index at that moment.
     */
    override fun invoke(): Index = activity.idx!!
}
