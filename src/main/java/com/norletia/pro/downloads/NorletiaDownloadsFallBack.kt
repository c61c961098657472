package com.norletia.pro.downloads

import kotlinx.coroutines.delay

/** Starts the download again after a short delay. */
internal suspend fun startAfterDelay(id: String) { delay(400L); NorletiaDownloads.start(id) }
