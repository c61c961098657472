package com.norletia.pro

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler

import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

import com.norletia.pro.browser.PlaybackResume
import com.norletia.pro.browser.TabThumbs
import com.norletia.pro.browser.TrimPolicy
import com.norletia.pro.diagnostics.CrashReporter
import com.norletia.pro.diagnostics.Perf
import com.norletia.pro.downloads.NorletiaAntivirus
import com.norletia.pro.home.HighlightsWorker
import com.norletia.pro.home.TrendingThemeWorker
import com.norletia.pro.media.MediaProbe
import com.norletia.pro.music.MusicEngine
import com.norletia.pro.nextgen.NetworkMonitor
import com.norletia.pro.nextgen.NextGen

class NorletiaProApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader {
        // Any failure reading the low-RAM flag counts as a normal device, which means the larger
        // cache and full-colour bitmaps.
        val low = try {
            (getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager).isLowRamDevice
        } catch (_: Throwable) { false }

        return ImageLoader.Builder(this)
            .memoryCache {
                // Caps the memory cache at 10% of the memory the app may use on low-RAM devices
                // and 15% otherwise.
                MemoryCache.Builder(this)
                    .maxSizePercent(if (low) 0.10 else 0.15)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("coil_images"))
                    .maxSizeBytes(150L * 1024 * 1024)
                    .build()
            }
            .allowRgb565(low)            // half the memory per image on low-end
            .crossfade(150)
            .build()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TrimPolicy decides per level whether anything is released. When it returns false, every
        // cache keeps its contents.
        if (!TrimPolicy.releaseCaches(level)) return
        // Each release has its own try, so one failure doesn't skip the ones after it.
        try { Coil.imageLoader(this).memoryCache?.clear() } catch (_: Throwable) {}
        try { TabThumbs.trimMemory(level) } catch (_: Throwable) {}
        try { MediaProbe.trim() } catch (_: Throwable) {}
        // Posted to the main looper, so the music trim runs on the main thread after onTrimMemory
        // has returned.
        try { Handler(mainLooper).post { try { MusicEngine.trimIdle() } catch (_: Throwable) {} } } catch (_: Throwable) {}
    }

    private fun isTorProcess(): Boolean = try {
        // Application.getProcessName needs API 28. Below that the name is null, so the Tor process
        // is treated as the main one.
        val name = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else null
        name != null && name.endsWith(":tor")
    } catch (_: Throwable) { false }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Must run before anything loads classes from a secondary dex.
        try { androidx.multidex.MultiDex.install(this) } catch (_: Throwable) {}
    }

    override fun onCreate() {
        super.onCreate()
        // Tor process: give its WebView a separate data directory (only one
        // process may own the default one) and skip the rest of the startup.
        if (isTorProcess()) {
            try {
                // This call must come before the first WebView use in the process. The return that
                // follows skips all other startup in the Tor process.
                android.webkit.WebView.setDataDirectorySuffix("tor")
            } catch (_: Throwable) {}
            return
        }
        // Init antivirus defs + arm the DownloadManager scan guard as early as
        // possible in the main process.
        try { com.norletia.pro.downloads.AvDefs.init(this) } catch (_: Throwable) {}
        try { com.norletia.pro.downloads.DmScanGuard.install(this) } catch (_: Throwable) {}
        NorletiaAntivirus.app = this   // hand the app-context to the antivirus

        // Start time for the main-thread startup measurement logged below.
        val a0 = android.os.SystemClock.uptimeMillis()
        // CrashReporter.install is not wrapped, so an exception from it leaves onCreate. Only the
        // watchdog start is guarded.
        installCrashGuard()       // installs the crash reporter + watchdog
        com.norletia.pro.diagnostics.SafeEntry.appContext = this
        try { com.norletia.pro.downloads.NorletiaDownloads.init(this) } catch (_: Throwable) {}

        try { com.norletia.pro.account.Push.setupLater(this) } catch (_: Throwable) {}
        try { com.norletia.pro.media.PipDiag.init(this) } catch (_: Throwable) {}

        // Start the Wi-Fi link 3 seconds after startup.
        try { android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ try { com.norletia.pro.mirror.WifiLink.start(this) } catch (_: Throwable) {} }, 3000) } catch (_: Throwable) {}

        // Norletia Next — experimental-features hub.
        try { NextGen.init(this) } catch (_: Throwable) {}
        try { com.norletia.pro.keyboard.NxtKb.load(this) } catch (_: Throwable) {}

        try { com.norletia.pro.datasaver.DataSaver.init(this) } catch (_: Throwable) {}
        try { com.norletia.pro.search.PersonalSuggest.init(this) } catch (_: Throwable) {}
        try { com.norletia.pro.net.SecureDns.load(this) } catch (_: Throwable) {}
        try { com.norletia.pro.diagnostics.NavTiming.init(this) } catch (_: Throwable) {}
        // Home widget-layout prefs.
        try { com.norletia.pro.home.HomeLayouts.load(this) } catch (_: Throwable) {}
        try { NetworkMonitor.start(this) } catch (_: Throwable) {}
        // Non-critical startup work runs on a low-priority background thread.
        try {
            // These steps run one after another on this thread, so each may rely on the ones above
            // it.
            Thread({
                // Load the persisted playback positions.
                try { PlaybackResume.load(this) } catch (_: Throwable) {}
                // Pre-warm DNS for the search engines and the app's own host on a
                // separate daemon thread so later lookups hit the cache.
                Thread({
                    // getAllByName blocks until the name resolves or fails. That is why this runs
                    // on its own thread, so slow lookups don't hold up the steps below. Failures
                    // are ignored.
                    for (h in listOf("www.google.com", "www.bing.com", "duckduckgo.com", "search.brave.com", "app-backend.example")) {
                        try { java.net.InetAddress.getAllByName(h) } catch (_: Throwable) {}
                    }
                }, "dns-warm").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
                // Warm the SharedPreferences files music uses, so their first read
                // doesn't load them from disk. Reading .all loads the whole file.
                try { for (n in com.norletia.pro.music.MusicPrefsWarm.NAMES) getSharedPreferences(n, MODE_PRIVATE).all } catch (_: Throwable) {}
                // Collect a crash report left by the previous crash (if any).
                try { CrashReporter.collectOnLaunch(this) } catch (_: Throwable) {}
                // Trending feed themes — periodic refresh every 15 minutes.
                try {
                    // The unique work names must stay the same, so that UPDATE finds the existing
                    // work and replaces its spec instead of adding a second schedule. WorkManager
                    // does not run periodic work more often than every 15 minutes.
                    androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                        "norletia_trending_theme",
                        androidx.work.ExistingPeriodicWorkPolicy.UPDATE,
                        androidx.work.PeriodicWorkRequestBuilder<TrendingThemeWorker>(15, java.util.concurrent.TimeUnit.MINUTES).build()
                    )
                    // Home-carousel highlights — periodic refresh every 15 minutes.
                    androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                        "norletia_highlights_10m",
                        androidx.work.ExistingPeriodicWorkPolicy.UPDATE,
                        androidx.work.PeriodicWorkRequestBuilder<HighlightsWorker>(
                            15, java.util.concurrent.TimeUnit.MINUTES).build()
                    )
                } catch (_: Throwable) {}
                // Norletia Shop — price-drop tracker: load the stored prices and
                // schedule the background price check.
                try { com.norletia.pro.shop.PriceTracker.load(this); com.norletia.pro.shop.PriceTracker.schedule(this) } catch (_: Throwable) {}
                // Norletia Mini Apps — load the directory.
                try { com.norletia.pro.miniapps.MiniApps.load(this) } catch (_: Throwable) {}
                // Shield — load the cached filter lists, download them when neither the
                // bundled filters nor a cached easylist are there, and schedule refreshes.
                try {
                    // The cached lists are loaded first. A download happens only when neither the
                    // bundled filters nor easylist.txt exist, while refreshes are always
                    // scheduled.
                    com.norletia.pro.shield.Shield.loadCached(this)
                    val rd = com.norletia.pro.shield.Shield.dir(this)
                    if (!com.norletia.pro.shield.FilterBundle.ready && !java.io.File(rd, "easylist.txt").exists()) {
                        com.norletia.pro.shield.Shield.download(this)
                    }
                    com.norletia.pro.shield.Shield.schedule(this)
                } catch (_: Throwable) {}
            }, "norletia-shield-init").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        } catch (_: Throwable) {}

        // Measures only the main-thread part. Work on the background threads is not counted.
        Perf.log("Application.onCreate (main thread) took ${android.os.SystemClock.uptimeMillis() - a0} ms")
    }

    private fun installCrashGuard() {
        CrashReporter.install(this)
        try { CrashReporter.startWatchdog(this) } catch (_: Throwable) {}
    }

}
