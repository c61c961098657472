package com.norletia.pro.downloads

/** Newest `createdAt` first — compare the b-side against the a-side. */
class CreatedAtDescendingComparator<T> : Comparator<Any> {
    /**
     * Both arguments must be DlItem, or the cast throws ClassCastException.
     */
    override fun compare(a: Any, b: Any): Int =
        compareValues((b as DlItem).createdAt, (a as DlItem).createdAt)
}
