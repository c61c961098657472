package com.norletia.pro.browser

import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.mutableStateMapOf
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.norletia.pro.tempmail.TempMailUi

/**
 * Per-tab containers.
 *
 * When the WebView runtime supports the multi-profile feature, each
 * container gets its own WebView profile via `androidx.webkit.ProfileStore`.
 * Otherwise the native cookie jar is swapped through [CookieSwap] when
 * the active tab moves to another container.
 */
object Containers {

    /**
     * Tabs sharing a container hold the same C instance, so key equality identifies the container.
     */
    data class C(
        val key: String,
        val no: Int,
    )

    /** tabId → container. Emptied by [clear]. */
    val byTab = mutableStateMapOf<String, C>()

    /**
     * Grows on every new container and resets only in clear, so keys stay distinct until then.
     */
    private var seq = 0

    /** 8 container colors (cycled by container number). */
    val COLORS = longArrayOf(
        0xFF1E88E5,
        0xFFE53935,
        0xFF43A047,
        0xFFFB8C00,
        0xFF8E24AA,
        0xFF00ACC1,
        0xFFD81B60,
        0xFF6D4C41,
    )

    /** Look up the container a tab is currently attached to, or null. */
    @Synchronized
    fun of(tabId: String): C? = byTab[tabId]

    /**
     * Attach [tabId] to either [shareWith]'s container (so they share
     * cookies) or a freshly-numbered one if [shareWith] is null or has
     * no container.
     */
    @Synchronized
    fun attach(tabId: String, shareWith: String? = null): C {
        // An already attached tab keeps its container, and shareWith is then ignored.
        byTab[tabId]?.let { return it }
        if (shareWith != null) {
            val src = byTab[shareWith]
            if (src != null) {
                // Joining the source's container means detach reports the key only when the last
                // sharer leaves.
                byTab[tabId] = src
                return src
            }
        }
        // Picks the lowest free number: with 1 and 3 in use, the new container gets 2.
        val used = byTab.values.map { it.no }.toSet()
        var no = 1
        while (no in used) no++
        val key = "c${++seq}_${tabId.take(8).filter(Char::isLetterOrDigit)}"
        // The key joins seq with the letters and digits of the tab id's first 8 chars; "ab-12xyz9"
        // as third key gives "c3_ab12xyz".
        val c = C(key = key, no = no)
        byTab[tabId] = c
        return c
    }

    /**
     * Detach [tabId] from its container. Returns the container key when
     * the container is now empty, or null when the tab had no container
     * or other tabs still use it.
     */
    @Synchronized
    fun detach(tabId: String): String? {
        val c = byTab.remove(tabId) ?: return null
        val anyLeft = byTab.values.any { it.key == c.key }
        return if (anyLeft) null else c.key
    }

    /** List of tab ids that share the given container key. */
    @Synchronized
    fun tabsIn(key: String): List<String> = byTab.filterValues { it.key == key }.keys.toList()

    /** Profile name used by androidx.webkit.ProfileStore for this container. */
    fun profileName(key: String) = "nxt_container_$key"

    /** Color for a container by number, cycled. */
    fun color(no: Int): Long = COLORS[(no - 1).mod(COLORS.size)]

    /**
     * True when the runtime supports per-container isolation
     * (androidx.webkit ProfileStore + setProfile). False means cookie-jar
     * swapping on tab switch is used instead.
     */
    fun supported(): Boolean =
        supportedOverride ?: runCatching {
            // A failing feature check counts as unsupported.
            WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
        }.getOrDefault(false)

    /**
     * When non-null, used instead of the WebView runtime feature check.
     */
    @Volatile
    var supportedOverride: Boolean? = null

    /**
     * Profile deletion is posted to the main thread.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Attach [wv] to the profile for [tabId]'s container.
     *
     * On multi-profile runtimes this also creates the profile if it
     * doesn't exist yet. Returns true when the runtime accepted the
     * assignment; otherwise the WebView's cache is turned off.
     */
    fun isolate(wv: WebView, tabId: String): Boolean {
        // Returns the tab's existing container if any; otherwise a new one, never a shared one.
        val c = attach(tabId, shareWith = null)
        if (!supported()) {
            runCatching {
                wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            }
            return false
        }
        return runCatching {
            val name = profileName(c.key)
            // The profile must exist before setProfile can assign it.
            ProfileStore.getInstance().getOrCreateProfile(name)
            WebViewCompat.setProfile(wv, name)
            true
        }.getOrElse {
            runCatching {
                wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            }
            false
        }
    }

    /**
     * Detach [tabId]; when its container is left empty, drop the
     * container's cookies and temp-mail state and wipe its profile.
     */
    fun release(tabId: String) {
        // Nothing to clean up while other tabs still use the container or the tab had none.
        val key = detach(tabId) ?: return
        CookieSwap.drop(key)
        runCatching { TempMailUi.forget(key) }
        // Without multi-profile there is no profile to delete.
        if (!supported()) return
        wipeProfile(profileName(key), 0)
    }

    /**
     * Delete the profile after a delay, retrying up to five times while
     * the profile still exists.
     */
    private fun wipeProfile(name: String, attempt: Int) {
        // First try after 300 ms, retries every 1.5 s; attempts 0 to 5 give at most six deletes.
        main.postDelayed({
            val ok = runCatching {
                ProfileStore.getInstance().deleteProfile(name)
            }.getOrDefault(false)
            if (!ok && attempt < 5) {
                // Retries only while the profile is still found; a failed lookup ends the loop.
                val still = runCatching {
                    ProfileStore.getInstance().getProfile(name) != null
                }.getOrDefault(false)
                if (still) wipeProfile(name, attempt + 1)
            }
        }, if (attempt == 0) 300L else 1_500L)
    }

    /**
     * Called when the active tab changes (or closes). On non-multi-
     * profile runtimes this drives [CookieSwap] so the native cookie
     * jar reflects the visible container.
     */
    fun onActiveChanged(prevTab: String?, newTab: String?) {
        if (supported()) return  // multi-profile already handles it
        // A tab without a container maps to a null key for CookieSwap.
        val prevKey = prevTab?.let { of(it)?.key }
        val newKey = newTab?.let { of(it)?.key }
        // Both tabs share a container, so the jar already matches.
        if (prevKey == newKey) return
        runCatching {
            CookieSwap.swap(prevKey, newKey, CookieSwap.AndroidJar)
        }
    }

    /**
     * Report [url] to [CookieSwap] under [tabId]'s container when
     * running without multi-profile support.
     */
    fun onPageUrl(tabId: String, url: String) {
        val k = of(tabId)?.key ?: return
        if (supported()) return  // multi-profile path uses real cookie jars
        CookieSwap.visit(k, url)
    }

    @Synchronized
    fun clear() {
        byTab.clear()
        // Resetting seq lets later keys repeat ones issued before the clear.
        seq = 0
        CookieSwap.clear()
    }
}
