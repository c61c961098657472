package com.norletia.pro.aviantv

internal class HomeBenAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Keeps only the current sort and sets audio to "ben", then selects nav item id 1.
        activity.filter = Filter(sort = activity.filter.sort, audio = "ben")
        activity.nav.selectedItemId = 1
    }
}
