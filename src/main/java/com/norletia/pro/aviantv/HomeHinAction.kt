package com.norletia.pro.aviantv

internal class HomeHinAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Keeps only the current sort and sets audio to "hin", then selects nav item id 1.
        activity.filter = Filter(sort = activity.filter.sort, audio = "hin")
        activity.nav.selectedItemId = 1
    }
}
