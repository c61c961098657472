package com.norletia.pro.browser

import android.app.Application
import com.norletia.pro.privacy.SafeGuard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class SafeModeCollector(private val viewModel: BrowserViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.update { it.copy(safeMode = value) }
        // State and flag change before the load, which runs only when enabling.
        SafeGuard.on = value
        // Load SafeGuard data off the main thread when Safe Mode is turned on.
        if (value) {
            withContext(Dispatchers.IO) { SafeGuard.load(viewModel.getApplication<Application>()) }
        }
        // Runs on Main both ways, after any load has completed.
        withContext(Dispatchers.Main) { SafeGuard.applyYouTubeRestrict(value) }
    }
}
