package com.norletia.pro.aviantv

internal class HomeMultiAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Keeps only the current sort and sets audio to "multi", then selects nav item id 1.
        activity.filter = Filter(sort = activity.filter.sort, audio = "multi")
        activity.nav.selectedItemId = 1
    }
}
