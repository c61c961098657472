package com.norletia.pro.intro

import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.norletia.pro.R

/**
 * First-open branded intro logic.
 */
object Intro {
    const val DURATION_MS = 15_000L

    const val SCENE_MS = 1500f
    const val SCENES_START = 800f
    const val BEAT_MS = 500f
    /**
     * 800 + 7 × 1500 = 11300 ms: the logo follows the last scene and comes before DURATION_MS.
     */
    val LOGO_AT get() = SCENES_START + SCENES.size * SCENE_MS

    data class Scene(val kicker: String, val headline: String, val sub: String,
                     val startColor: Long, val endColor: Long)

    /**
     * The scene count sets LOGO_AT and the top index sceneAt returns. Colours are ARGB values.
     */
    val SCENES = listOf(
        Scene("MUSIC PRO", "DROP THE BASS", "Music Pro DJ deck · 10-band EQ · moods", 0xFF7C3AED, 0xFF22D3EE),
        Scene("BACKGROUND + PiP", "KEEP IT PLAYING", "Screen off, background play, floating PiP window", 0xFFFF3D9A, 0xFF7C3AED),
        Scene("DOWNLOADER", "SAVE ANY VIDEO", "Download in every quality · 4K to 144p", 0xFF22D3EE, 0xFF2563EB),
        Scene("SHIELD", "ADS? BLOCKED.", "Shield ad-block + built-in VPN", 0xFF10B981, 0xFF0EA5E9),
        Scene("TRANSLATE", "300+ LANGUAGES", "Translate any page in one tap", 0xFF06B6D4, 0xFF8B5CF6),
        Scene("AUTO WORKFLOW", "LET IT DO THE STEPS", "Record once · User + Computer steps · Start / Pause / End", 0xFFF59E0B, 0xFFFF3D9A),
        Scene("YOURS ALONE", "SAFE AND PRIVATE", "Safe mode PIN · Incognito · 100 themes", 0xFF334155, 0xFF7C3AED),
    )

    /** Key details shown as callouts, one list per scene. */
    val CALLOUTS: List<List<String>> = listOf(
        listOf("DJ deck", "10-band EQ", "Bass boost"),
        listOf("Screen-off play", "Floating window", "Any website"),
        listOf("Every quality", "Fast", "Watch offline"),
        listOf("Ad-block", "VPN", "Secure DNS"),
        listOf("Live channels", "100+ countries", "Floating player"),
        listOf("300+ languages", "Whole pages", "One tap"),
        listOf("Record steps", "Start / Pause / End", "User + Computer"),
        listOf("Safe mode PIN", "Incognito tabs", "100 themes")
    )

    /** Scene (0-based) shown at [tMs], -1 before the montage, or the scene count once the logo is up. */
    fun sceneAt(tMs: Float): Int =
        when {
            tMs < SCENES_START -> -1
            // Example: t = 3000 gives (3000 − 800) / 1500 = 1.47, so scene 1.
            tMs >= LOGO_AT -> SCENES.size
            else -> ((tMs - SCENES_START) / SCENE_MS).toInt().coerceIn(0, SCENES.size - 1)
        }

    val MOTIF = intArrayOf(0,1,2,3,8,5,4,7)

    /** 0..1 value sweeping across [start,end], clamped. */
    fun seg(tMs: Float, start: Float, end: Float): Float =
        ((tMs - start) / (end - start)).coerceIn(0f, 1f)

    /** Impulse that fires at each beat and decays within the beat. */
    fun beat(tMs: Float): Float {
        // 800 matches SCENES_START, so beats line up with the montage. Phase runs 0..1 within each
        // 500 ms beat, and exp(−6·ph) falls from 1 to about 0.0025. Halfway through a beat it is
        // exp(−3) ≈ 0.05.
        if (tMs < 800f) return 0f
        val ph = ((tMs - 800f) % BEAT_MS) / BEAT_MS
        return kotlin.math.exp(-ph * 6f)
    }

    /**
     * Gate: play the intro only on a fresh, settings-enabled plain launch.
     * The in-process latch stays set until the task is removed.
     */
    @Volatile
    var doneInProcess: Boolean = false
    /**
     * Clearing both flags lets the next fresh launch show the intro again.
     */
    fun onTaskRemoved() { doneInProcess = false; running = false }

    /**
     * Any blocking condition wins. After that, only a null action or ACTION_MAIN shows the intro,
     * so links and shares skip it.
     */
    fun shouldShow(
        enabled: Boolean,
        doneInProcess: Boolean,
        restoring: Boolean,
        action: String?,
        hasData: Boolean,
    ): Boolean {
        if (!enabled) return false
        if (doneInProcess) return false
        if (restoring) return false
        if (hasData) return false
        if (action == null) return true
        if (action == Intent.ACTION_MAIN) return true
        return false
    }

    /**
     * A data URI or shared EXTRA_TEXT counts as content, which suppresses the intro.
     */
    fun shouldShow(ctx: Context, intent: Intent?, restoring: Boolean): Boolean =
        shouldShow(
            enabled = isEnabled(ctx),
            doneInProcess = doneInProcess,
            restoring = restoring,
            action = intent?.action,
            hasData = (intent?.data != null) || (intent?.hasExtra(Intent.EXTRA_TEXT) == true),
        )

    /** True while the intro is running. */
    @Volatile
    var running: Boolean = false

    /**
     * Only the normal ringer mode allows sound. Silent and vibrate suppress it.
     */
    fun soundAllowed(ringerMode: Int): Boolean = ringerMode == AudioManager.RINGER_MODE_NORMAL

    /** Plays the intro sting unless sound is off (ringer silent/vibrate). */
    internal fun playSting(ctx: Context): MediaPlayer? {
        // Any failure returns null, so the intro goes on without sound.
        return try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (!soundAllowed(am.ringerMode)) return null
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            val afd: AssetFileDescriptor = ctx.resources.openRawResourceFd(R.raw.intro_sting)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mp.setVolume(0.8f, 0.8f)
            // prepareAsync returns before the player is ready, so start waits for onPrepared. The
            // player releases itself when it completes.
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { runCatching { it.release() } }
            mp.prepareAsync()
            mp
        } catch (_: Throwable) {
            null
        }
    }

    /** Whether the first-open intro is enabled (default on). */
    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)

    fun setEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
    }

    /**
     * Config changes such as rotation also finish the activity. Those are not counted as the user
     * closing it.
     */
    fun closedByUser(isFinishing: Boolean, changingConfigurations: Boolean): Boolean =
        isFinishing && !changingConfigurations

    private const val PREFS = "norletia_intro"
    private const val KEY = "enabled"

    /**
     * Eight drawables, one more than SCENES.
     */
    val PICS = intArrayOf(
        R.drawable.intro_p0, R.drawable.intro_p1, R.drawable.intro_p2,
        R.drawable.intro_p3, R.drawable.intro_p4, R.drawable.intro_p5,
        R.drawable.intro_p6, R.drawable.intro_p7
    )
}
