package com.norletia.pro.aviantv

// Forced re-fetch of the sources, with the refresh spinner shown meanwhile.
suspend fun MainActivity.reloadWithSpinner() {
    // Set before the suspending load so the spinner covers the whole forced re-fetch.
    swipe.isRefreshing = true
    Repo.load(true)
    swipe.isRefreshing = false
}
