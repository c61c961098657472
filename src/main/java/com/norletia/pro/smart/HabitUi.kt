/*
 * Keeps Compose snapshot state for the habit overlays, plus entry points that show the "habit_h"
 * overlay through FloatDismiss and set hPinned, each swallowing thrown errors.
 */
package com.norletia.pro.smart

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norletia.pro.ui.components.FloatDismiss

/**
 * Each property is backed by mutableStateOf, so any write recomposes the Compose code reading it.
 */
object HabitUi {
    var msg by mutableStateOf<String?>(null)
    var manager by mutableStateOf(false)
    var stamp by mutableStateOf(0L)
    var count by mutableStateOf<Int?>(null)
    var offer by mutableStateOf<HabitFlow.Habit?>(null)
    var aRunning by mutableStateOf(false)
    var aPaused by mutableStateOf(false)
    var buildRev by mutableStateOf(0)
    var learnOffer by mutableStateOf<HabitFlow.Habit?>(null)
    var panel by mutableStateOf<String?>(null)
    var hPinned by mutableStateOf(false)
    var runStep by mutableStateOf<String?>(null)
    var aMini by mutableStateOf(false)
    var pageHost by mutableStateOf("")

    fun showH(ctx: Context) {
        // Each step has its own try, so a failing overlay or preferences call still lets the state
        // updates below run.
        try { FloatDismiss.show("habit_h") } catch (_: Throwable) {}
        try { ctx.getSharedPreferences("habit_float", Context.MODE_PRIVATE).edit().remove("hx").remove("hy").apply() } catch (_: Throwable) {}
        hPinned = true
        aRunning = aRunning
        buildRev++
    }
    fun newFlow() {
        panel = null; hPinned = true
        try { FloatDismiss.show("habit_h") } catch (_: Throwable) {}
        HabitFlow.startNew(); buildRev++
    }
    fun openAuto(url: String?) { pageHost = HabitFlow.host(url ?: ""); openWorkflows() }
    fun openWorkflows() {
        // One try covers both calls, so if the first throws, "habit_amin" is not shown.
        try { FloatDismiss.show("habit_h"); FloatDismiss.show("habit_amin") } catch (_: Throwable) {}
        hPinned = true; manager = false; panel = "flow"
    }
}
