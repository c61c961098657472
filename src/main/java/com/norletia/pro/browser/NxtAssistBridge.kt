package com.norletia.pro.browser

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.norletia.pro.smart.HabitFlow

/**
 * JavaScript interface exposed to pages as [NAME]. Forwards input-focus and habit-flow
 * events to the main thread; it carries flags and step data, never field contents.
 */
class NxtAssistBridge(private val wv: WebView) {

    /**
     * JavascriptInterface calls arrive on a WebView background thread, so every method posts its
     * work here. The WebView and InputGuard are touched only on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Visit for which autofill was already offered. Volatile: read and written from
     *  posted main-thread work, declared alongside JS-bridge-thread entry points. */
    @Volatile private var offeredVisit: String? = null

    /** editable = a web text input; password = a password-type field. */
    @JavascriptInterface fun focus(editable: Int, password: Int) {
        main.post {
            try {
                // Any flag value other than 1 counts as false.
                InputGuard.onFocus(editable == 1, password == 1)
                // Autofill is requested only for an editable password field.
                val native = InputGuard.webAutofill(editable == 1 && password == 1)
                if (wv.importantForAutofill != native) wv.importantForAutofill = native
            } catch (_: Throwable) {}
        }
    }

    /** Like [focus], but offers autofill at most once per [visit]. */
    @JavascriptInterface fun focus2(editable: Int, password: Int, visit: String) {
        main.post {
            try {
                InputGuard.onFocus(editable == 1, password == 1)
                val allow = editable == 1 && password == 1
                // autofillOnce compares the last offered visit with this one. offeredVisit changes
                // only when it returns true, so refocusing during the same visit is not offered
                // again.
                val first = InputGuard.autofillOnce(offeredVisit, visit, allow)
                if (first) offeredVisit = visit
                val native = InputGuard.webAutofill(first)
                // Push only on change.
                if (wv.importantForAutofill != native) wv.importantForAutofill = native
            } catch (_: Throwable) {}
        }
    }

    /** A step recorded into the habit flow for the current page. */
    @JavascriptInterface fun habitStep(kind: String, sel: String, value: String, password: Int) {
        main.post {
            // wv.url is read here on the main thread, as WebView requires. A failure from any page
            // event is swallowed, so a bad event does not crash the app.
            try { HabitFlow.recordWeb(wv.url, kind, sel, value, password == 1) } catch (_: Throwable) {}
        }
    }

    /** The page reports that it reached step [i]. */
    @JavascriptInterface fun habitAt(i: Int) {
        main.post { try { HabitFlow.at(i) } catch (_: Throwable) {} }
    }

    /** The page reports step [i] as completed. */
    @JavascriptInterface fun habitDone(i: Int) {
        main.post { try { HabitFlow.done(i) } catch (_: Throwable) {} }
    }
    /** The user marked step [i] as done. */
    @JavascriptInterface fun habitUserDone(i: Int) {
        main.post { try { HabitFlow.userDone(i) } catch (_: Throwable) {} }
    }
    /** The page reports step [j] as skipped. */
    @JavascriptInterface fun habitSkip(j: Int) {
        main.post { try { HabitFlow.skip(j) } catch (_: Throwable) {} }
    }

    /** The page asks to stop the running flow. */
    @JavascriptInterface fun habitCancel() {
        // The stop reason is fixed text, so the page cannot supply its own message.
        main.post { try { HabitFlow.stop("Auto stopped — you're in control") } catch (_: Throwable) {} }
    }

    companion object { const val NAME = "NxtAssist" }
}
