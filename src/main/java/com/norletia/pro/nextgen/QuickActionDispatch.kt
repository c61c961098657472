/*
 * Runs the job of one quick action from the home row or menu with a single call. Actions reach
 * their screen through view-model extensions, global open switches on UI objects, activity starts,
 * or the system recognizer. Nothing is returned, so the caller cannot tell whether the action
 * opened anything.
 */
package com.norletia.pro.nextgen

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.openAdBlockSheet
import com.norletia.pro.browser.openAutoWorkflow
import com.norletia.pro.browser.openDownloads
import com.norletia.pro.browser.openFloatingSearch
import com.norletia.pro.browser.openMediaSheet
import com.norletia.pro.downloads.AntivirusActivity
import com.norletia.pro.home.VoiceCommandResult
import com.norletia.pro.mirroreasy.MirrorEasy
import com.norletia.pro.privacy.IncognitoPin
import com.norletia.pro.music.MusicActivity
import com.norletia.pro.shop.ShopsUi
import com.norletia.pro.ui.components.MenuWindows
import com.norletia.pro.voice.SpeechToText

/**
 * What [NextGen.dispatch] runs: one quick action (home row, menu) through the screen, panel or
 * sheet that does its job. The removed actions ([QuickAction.REMOVED]) never surface, so they do
 * nothing here.
 */
internal fun runQuickAction(qa: QuickAction, vm: BrowserViewModel, ctx: Context) {
    when (qa) {
        QuickAction.SHOPPING -> ShopsUi.open = true
        QuickAction.DOWNLOADS -> vm.openDownloads(true)
        // The cast target is set to null first, so the cast panel opens after the target has been
        // reset.
        QuickAction.CAST -> { NextGen.castTarget = null; NextGen.open(NextGen.Panel.CAST) }
        QuickAction.SEARCH -> vm.openFloatingSearch(true)
        // Speech input needs an Activity, so with any other context this action does nothing;
        // recognition uses the language code of the current state, and errors show as a toast.
        QuickAction.VOICE -> (ctx as? Activity)?.let { a ->
            SpeechToText(a).start(vm.state.value.languageCode, onResult = VoiceCommandResult(vm, mutableStateOf(true)), onError = { vm.toast(it) })
        }
        QuickAction.NEW_TAB -> vm.newTab()
        // When needPin returns true, the incognito tab opens right away; otherwise only the lambda
        // handed to needPin can open it.
        QuickAction.INCOGNITO -> if (IncognitoPin.needPin(ctx) { vm.newTab(true) }) vm.newTab(true)
        QuickAction.HISTORY -> MenuWindows.open("history")
        QuickAction.BOOKMARKS -> MenuWindows.open("bookmarks")
        QuickAction.CALCULATOR -> NextGen.open(NextGen.Panel.CALCULATOR)
        QuickAction.MEDIA_DETECTOR -> vm.openMediaSheet(true)
        QuickAction.SHIELD -> vm.openAdBlockSheet(true)
        QuickAction.MUSIC -> MusicActivity.start(ctx, fromMenu = true)
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // without FLAG_ACTIVITY_NEW_TASK throws on Android.
        QuickAction.ANTIVIRUS -> ctx.startActivity(Intent(ctx, AntivirusActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        QuickAction.AUTO_FLOW -> vm.openAutoWorkflow(true)
        QuickAction.MIRROR -> MirrorEasy.open(ctx)
        // Listing the three removed actions keeps this when exhaustive over the enum.
        QuickAction.RESEARCH, QuickAction.LIVE_TV, QuickAction.RADIO -> Unit
    }
}
