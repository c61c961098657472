package com.norletia.pro.ui.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset

/**
 * The user's chosen background for the external popup window: mode,
 * preset or custom tint, texture, strength and picture. Persisted in
 * SharedPreferences so the look survives across sessions.
 */
object GlassTint {

    // Fallback tint when no preset colour or picture is available.
    private val AutoBlue = Color(0xFF7E8792).copy(alpha = .22f)

    private val smoke: Color = Color(0xFF7E8792)
    /**
     * Tint for BLUR mode, with its alpha taken from strength: at 1.3 that is 0.442 over a real
     * blur and 0.91 without one.
     */
    private val frostBlue: Color = Color(0xFF8FA6C8)

    // ── Neon accents ────────────────────────────────────────────────────
    val autoBlue: Color get() = AutoBlue
    private val NeonGreen = Color(0xFFA9C4DD)
    private val NeonViolet = Color(0xFF7A12FF)
    val neonGreen: Color get() = NeonGreen
    val neonViolet: Color get() = NeonViolet
    /**
     * True only in COLOR mode when every channel is above 0.85, as with the white custom default.
     */
    val neonWhite: Boolean get() = mode == GlassBgMode.COLOR && solidColor().let { it.red > 0.85f && it.green > 0.85f && it.blue > 0.85f }

    var current by mutableStateOf(GlassTintOption.SMOKE)
        private set

    /** User's OWN colour (ARGB) — 0 when none is picked. When set it
     *  REPLACES the built-in preset so any colour can be the tint. */
    var custom by mutableStateOf(0xFFFFFFFFL)
        private set

    /** What the window paints behind the tiles. */
    var mode by mutableStateOf(GlassBgMode.COLOR)
        private set

    /** Seamless one-colour pattern shown in TEXTURE mode. */
    var texture by mutableStateOf(GlassTexture.FROST_GRAIN)
        private set

    /** 0.5..2.0 — how hard the backdrop paints (opacity in solid modes). */
    var strength by mutableStateOf(2.0f)
        private set

    /** The user's picture for IMAGE mode, decoded once. */
    var image by mutableStateOf<ImageBitmap?>(null)
        /**
         * Null when there is no picture or it fails to decode; IMAGE mode then paints autoBlue.
         */
        private set

    /** True on API 31+ when Frost reports cross-window blur. */
    val realBlur: Boolean get() = Build.VERSION.SDK_INT >= 31 && Frost.crossWindowBlur

    /** The user's solid colour — NEVER the clear "nothing" preset, so
     *  picking Solid on top of Transparent always shows SOMETHING
     *  (custom colour, else opaque smoke — alpha 0 reads as invisible). */
    fun solidColor(): Color = Color(
        if (custom != 0L) (0xFF000000L or custom)
        else if (current.alpha == 0f) 0xFF1B2230 else current.rgb)

    /** What the window paints behind its tiles, by mode. */
    val color: Color
        get() = when (mode) {
            GlassBgMode.TRANSPARENT -> Color.Transparent
            // BLUR → a blue-grey frost; a lighter veil when the real blur
            // runs behind it, a denser fill otherwise.
            GlassBgMode.BLUR ->
                frostBlue.copy(alpha = if (realBlur) (strength * 0.34f).coerceIn(0.15f, 0.7f)
                    else (strength * 0.7f).coerceIn(0.45f, 0.92f))
            // COLOR → the solid colour at an alpha set by strength.
            GlassBgMode.COLOR -> solidColor().copy(
                alpha = ((strength - 0.5f) / 1.5f).coerceIn(0.25f, 1.0f)
            )
            // Alpha is the preset alpha × 0.6 × strength, capped at 0.5: a custom colour (0.2) at
            // strength 2.0 gives 0.24.
            GlassBgMode.TEXTURE -> presetColor().let { it.copy(alpha = (it.alpha * 0.6f * strength).coerceIn(0f, 0.5f)) }
            // IMAGE: the picture itself is the backdrop, window stays clear.
            GlassBgMode.IMAGE -> if (image != null) Color.Transparent else autoBlue
        }

    /**
     * A custom colour wins and always gets alpha 0.2, whatever alpha it was stored with.
     */
    private fun presetColor(): Color = when {
        custom != 0L -> Color(custom).copy(alpha = .2f)
        else -> current.color.let { if (it.alpha == 0f) AutoBlue else it }   // clear preset → AutoBlue
    }

    /**
     * The file name is the storage key; changing it starts every user from the defaults.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("norletia_glass_tint", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        // Must never throw; any failure keeps the defaults.
        try {
            val p = prefs(ctx)
            current = GlassTintOption.entries.firstOrNull { it.name == p.getString("tint", null) }
                ?: GlassTintOption.SMOKE
            // One-time migration to the blur default.
            if (!p.getBoolean("blur_default_v25", false)) {
                // apply() updates the in-memory preferences at once, so the reads further down see
                // these values on this same load.
                p.edit().putString("mode", "BLUR").putFloat("strength", 1.0f)
                    .putBoolean("blur_default_v25", true).apply()
            }
            // One-time raise of the stored strength to at least 1.3.
            if (!p.getBoolean("blur_default_v26", false)) {
                // Runs after the step above, so a store that step just reset to 1.0 comes out at
                // 1.3.
                p.edit().putFloat("strength",
                    kotlin.math.max(p.getFloat("strength", 1.0f), 1.3f))
                    .putBoolean("blur_default_v26", true).apply()
            }
        // One-time switch to white solid colour at full strength.
        if (!p.getBoolean("white_neon_v361", false)) {
            // Overrides the blur default; on a fresh store all four steps run in order and end at
            // COLOR, white, 2.0.
            p.edit().putString("mode", "COLOR").putLong("custom", 0xFFFFFFFFL).putFloat("strength", 2.0f)
                .putBoolean("white_neon_v361", true).apply()
        }
            // The same white solid-colour default, applied once more.
            if (!p.getBoolean("white_neon_v362", false)) {
                p.edit().putString("mode", "COLOR").putLong("custom", 0xFFFFFFFFL).putFloat("strength", 2.0f)
                    .putBoolean("white_neon_v362", true).apply()
            }
            // Read only after the one-time steps, so their values apply here; an unknown name
            // falls back to BLUR.
            mode = GlassBgMode.entries.firstOrNull { it.name == p.getString("mode", null) } ?: GlassBgMode.BLUR
            texture = GlassTexture.entries.firstOrNull { it.name == p.getString("texture", null) } ?: GlassTexture.FROST_GRAIN
            custom = p.getLong("custom", 0L)
            // Not clamped here; every writer shown stores a value within 0.5..2.0.
            strength = p.getFloat("strength", 1.3f)
            loadImage(ctx)
        } catch (_: Throwable) { /* defaults already set */ }
    }

    fun set(ctx: Context, o: GlassTintOption) {
        current = o
        // With custom at 0, solidColor and presetColor fall back to the preset.
        custom = 0L                              // a preset clears any custom
        prefs(ctx).edit().putString("tint", o.name).putLong("custom", 0L).apply()
    }

    /** Any colour the user picks. */
    fun setCustom(ctx: Context, argb: Long) {
        // Sets the alpha byte to FF, e.g. 0x00336699 becomes 0xFF336699.
        custom = (0xFF000000L or argb)           // force opaque
        prefs(ctx).edit().putLong("custom", custom).apply()
    }

    fun setMode(ctx: Context, m: GlassBgMode) { mode = m; prefs(ctx).edit().putString("mode", m.name).apply() }
    fun setTexture(ctx: Context, t: GlassTexture) { texture = t; prefs(ctx).edit().putString("texture", t.name).apply() }
    fun setStrength(ctx: Context, s: Float) {
        // Persists the clamped value, so a later load never sees one outside 0.5..2.0.
        strength = s.coerceIn(0.5f, 2f); prefs(ctx).edit().putFloat("strength", strength).apply()
    }

    /** Blur radius in dp from the SAME strength slider (0.5→24, 2.0→96). */
    fun blurRadiusDp(): Int = (strength * 48f).toInt().coerceIn(12, 120)

    // ── User image ─────────────────────────────────────────────────────
    private fun imgFile(ctx: Context) = File(ctx.filesDir, "popout_bg.jpg")

    private fun loadImage(ctx: Context) {
        val f = imgFile(ctx)
        image = if (f.exists()) runCatching { BitmapFactory.decodeFile(f.path)?.asImageBitmap() }.getOrNull()
                else null
    }

    /** Import the user's picture (downsampled + JPEG so a raw 4000px photo
     *  doesn't cost MBs of RAM). Returns true on success. */
    fun setImage(ctx: Context, uri: Uri): Boolean = runCatching {
        // A bounds-only pass allocates no pixels. It uses up the stream, which is why the decode
        // below opens the URI again.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        val sample = run {
            var s = 1
            // Doubles the sample size until the longest side is at most 1280: a 4000px side gives
            // 4, i.e. 1000px. If the bounds read fails, the size stays -1 and the sample stays 1.
            while (maxOf(opts.outWidth, opts.outHeight) / s > 1280) s *= 2
            s
        }
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return false
        // Replaces any earlier picture; it is written before the state changes so the next load
        // finds it.
        FileOutputStream(imgFile(ctx)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        image = bmp.asImageBitmap()
        setMode(ctx, GlassBgMode.IMAGE)
        // Any exception, including a failed write, gives false.
        true
    }.getOrDefault(false)
}

/** Draws the glass background effect (texture pattern or user image) behind the content. */
fun Modifier.glassFill(): Modifier = drawBehind {
    val g = GlassTint
    when (g.mode) {
        GlassBgMode.TEXTURE -> {
            // Subtle pattern in the world's neon colour.
            val c = (WorldStyles.active?.neon ?: Frost.popGlow)
                .copy(alpha = (g.strength * 0.10f).coerceIn(0.04f, 0.30f))
            // Pattern alpha is strength × 0.10, held in 0.04–0.30. Strength 2 gives 0.20, and
            // strength 5 is capped at 0.30.
            val w = size.width; val h = size.height
            val d = density
            when (g.texture) {
                GlassTexture.DOTS -> {
                    val sp = 14f * d; var y = sp / 2
                    while (y < h) { var x = sp / 2; while (x < w) {
                        drawCircle(c, radius = 1.4f * d, center = Offset(x, y)); x += sp }; y += sp }
                }
                GlassTexture.GRID -> {
                    val sp = 18f * d; var x = 0f
                    while (x < w) { drawLine(c, Offset(x, 0f), Offset(x, h), strokeWidth = 0.7f * d); x += sp }
                    var yy = 0f
                    while (yy < h) { drawLine(c, Offset(0f, yy), Offset(w, yy), strokeWidth = 0.7f * d); yy += sp }
                }
                GlassTexture.DIAGONAL -> {
                    // Lines run at 45° from (x, h) up to (x + h, 0). Starting at -h fills the
                    // lower-left triangle, which a start at 0 would leave bare.
                    val sp = 12f * d; var x = -h
                    while (x < w) {
                        drawLine(c, Offset(x, h), Offset(x + h, 0f), strokeWidth = 0.8f * d); x += sp
                    }
                }
                GlassTexture.LINEN -> {
                    // Woven cloth: soft horizontal warp bands + vertical weft threads.
                    val sp = 3f * d
                    var y = 0f; var i = 0
                    while (y < h) {
                        // Even rows draw at full pattern alpha and odd rows at half.
                        drawLine(c.copy(alpha = c.alpha * (if (i % 2 == 0) 1f else 0.5f)),
                            Offset(0f, y), Offset(w, y), strokeWidth = 0.6f * d)
                        y += sp; i++
                    }
                    var x = 0f; val sx = 2f * sp
                    while (x < w) {
                        drawLine(c.copy(alpha = c.alpha * 0.4f), Offset(x, 0f), Offset(x, h),
                            strokeWidth = 0.5f * d); x += sx
                    }
                }
                GlassTexture.NOISE, GlassTexture.FROST_GRAIN -> {
                    // Seeded speckle/snow: deterministic per size (no shimmer), cheap.
                    val rnd = java.util.Random(7)
                    val area = w * h
                    // Dot count is about one per 40 dp² (NOISE) or 90 dp² (FROST_GRAIN), capped at
                    // 3000. At density 2, 600×400 px is 240000 / 40 / 4 = 1500 dots.
                    val count = ((area / (if (g.texture == GlassTexture.NOISE) 40f else 90f))
                        / (d * d)).toInt().coerceAtMost(3000)
                    val cc = if (g.texture == GlassTexture.FROST_GRAIN)
                        // FROST_GRAIN uses white at 1.6× the pattern alpha, so at most 0.48.
                        Color.White.copy(alpha = c.alpha * 1.6f) else c
                    // Each dot takes three values from rnd in a fixed order (radius, x, y), so
                    // reordering them changes the pattern.
                    repeat(count) {
                        val r = (0.5f + rnd.nextFloat()) * d *
                            (if (g.texture == GlassTexture.FROST_GRAIN) 1.2f else 0.7f)
                        val px = rnd.nextFloat() * w
                        val py = rnd.nextFloat() * h
                        drawCircle(cc, radius = r, center = androidx.compose.ui.geometry.Offset(px, py))
                    }
                }
            }
        }
        GlassBgMode.IMAGE -> {
            // With no image set, nothing is drawn.
            g.image?.let { img ->
                // Cover-fit (center crop), then a readability scrim so text stays legible.
                val sc = maxOf(size.width / img.width, size.height / img.height)
                // The minimum of 1 keeps the source rectangle non-empty on a canvas far smaller
                // than the image.
                val sw = (size.width / sc).toInt().coerceAtLeast(1)
                val sh = (size.height / sc).toInt().coerceAtLeast(1)
                // Image alpha is strength × 0.55, held in 0.2–1.
                drawImage(
                    image = img,
                    srcOffset = androidx.compose.ui.unit.IntOffset(
                        ((img.width - sw) / 2).coerceAtLeast(0),
                        ((img.height - sh) / 2).coerceAtLeast(0)
                    ),
                    srcSize = androidx.compose.ui.unit.IntSize(
                        sw.coerceAtMost(img.width), sh.coerceAtMost(img.height)
                    ),
                    dstSize = androidx.compose.ui.unit.IntSize(
                        size.width.toInt(), size.height.toInt()
                    ),
                    alpha = (g.strength * 0.55f).coerceIn(0.2f, 1f)
                )
                drawRect(Color.Black.copy(alpha = 0.18f)) // subtle scrim over user images
            }
        }
        else -> {}
    }
}
