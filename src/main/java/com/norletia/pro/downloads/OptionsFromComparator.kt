package com.norletia.pro.downloads

/** Options ordered best quality first. */
private class OptionsFromComparator : Comparator<DownloadPrompt.Option> {
    /**
     * Arguments are swapped so taller options sort first; equal heights compare as zero.
     */
    override fun compare(o: DownloadPrompt.Option, o1: DownloadPrompt.Option) = o1.heightPx.compareTo(o.heightPx)
}
