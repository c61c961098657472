package com.norletia.pro.downloads

/**
 * Orders indices into [options] by the height of the option they point to.
 * Best quality first.
 */
private class OrderComparator(private val options: List<DownloadPrompt.Option>) : Comparator<Int> {
    /**
     * Indices outside options throw; swapped arguments put the taller option's index first.
     */
    override fun compare(o: Int, o1: Int) = options[o1].heightPx.compareTo(options[o].heightPx)
}
