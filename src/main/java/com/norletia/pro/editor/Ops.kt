/*
 * Loads images as mutable ARGB_8888 bitmaps and then edits them with colour adjustments, geometry
 * changes, blur, pixelation, brush paints, text, shapes and frames. An Adj value drives applyAdj:
 * the source is drawn through matrix(a) as a colour filter into a new bitmap, then remapped by
 * curveLut and lut, sharpened, and finally covered by a vignette gradient. load, crop, rotate,
 * flip, straighten, blur, pixelate, frame and applyAdj return new bitmaps. lut and sharpen rewrite
 * the bitmap they are given, and text and shape draw straight into theirs, so those bitmaps must
 * be mutable. PRESETS pairs display names with ready-made Adj values for the same pipeline.
 */
package com.norletia.pro.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import java.net.URL
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/** Bitmap operations for the editor. Colour adjustments compose into one ColorMatrix;
 *  gamma/curve, sharpening and vignette are applied to the result afterwards. */
object Ops {
    /**
     * Every field defaults to 0, meaning no change, and matrix and applyAdj skip zero entries.
     * preset is a raw 20-float ColorMatrix that matrix applies before all the other terms.
     */
    data class Adj(
        val bright: Float = 0f, val contrast: Float = 0f, val sat: Float = 0f,
        val warmth: Float = 0f, val tint: Float = 0f, val hue: Float = 0f,
        val gamma: Float = 0f, val curve: Float = 0f, val vignette: Float = 0f,
        val sharp: Float = 0f, val preset: FloatArray? = null,
    ) {
        // Compared by value, including the contents of the preset matrix
        override fun equals(other: Any?): Boolean =
            other is Adj && toString() == other.toString() && preset.contentEquals(other.preset)

        override fun hashCode(): Int = toString().hashCode()
    }

    /** Decode + orient. data: URIs, http URLs and local uris all supported. */
    fun load(ctx: Context, uri: String, maxSide: Int): Bitmap? {
        // The source is chosen by prefix. For "data:" everything after the first comma is
        // Base64-decoded. The "http" prefix also covers https. Anything else goes through the
        // content resolver, and a null stream returns null.
        val bytes = when {
            uri.startsWith("data:") -> Base64.decode(uri.substringAfter(","), Base64.DEFAULT)
            uri.startsWith("http") -> URL(uri).openStream().use { it.readBytes() }
            else -> ctx.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() } ?: return null
        }
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // sample size can be picked before the real decode.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        var s = 1
        // The sample size doubles until the longer side fits. For 4000x3000 with maxSide 1024:
        // 4000/1 and 4000/2 both exceed 1024, and 4000/4 = 1000 stops the loop at s = 4.
        while (maxOf(o.outWidth, o.outHeight) / s > maxSide) s *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = s; inMutable = true }
        var b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return null
        // EXIF is read from the same byte array. Mirrored or unknown orientations, and any read
        // failure, give no rotation.
        val deg = try {
            when (ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (_: Throwable) { 0f }
        if (deg != 0f) b = rotate(b, deg)
        // The result is forced to mutable ARGB_8888 because lut, sharpen, text and shape write
        // into bitmaps in place.
        if (!b.isMutable || b.config != Bitmap.Config.ARGB_8888) b = b.copy(Bitmap.Config.ARGB_8888, true)
        return b
    }

    /**
     * Aspect-fits a w×h image centred in a bw×bh box. For example, 200x100 in 400x400 gives sc =
     * min(2, 4) = 2 and the rect (0, 100, 400, 300). An empty box yields a unit rect.
     */
    fun fit(w: Int, h: Int, bw: Int, bh: Int): RectF {
        if (bw == 0 || bh == 0) return RectF(0f, 0f, 1f, 1f)
        val sc = minOf(bw / w.toFloat(), bh / h.toFloat())
        val dw = w * sc; val dh = h * sc
        return RectF((bw - dw) / 2, (bh - dh) / 2, (bw + dw) / 2, (bh + dh) / 2)
    }

    /**
     * Stages are post-concatenated, so each one acts on the output of the previous stage: preset,
     * saturation, hue, contrast/brightness, then warmth/tint. With every field at zero the result
     * is the identity.
     */
    fun matrix(a: Adj): ColorMatrix {
        val m = ColorMatrix()
        a.preset?.let { m.postConcat(ColorMatrix(it)) }
        if (a.sat != 0f) {
            val s = ColorMatrix(); s.setSaturation(1f + a.sat); m.postConcat(s)
        }
        if (a.hue != 0f) m.postConcat(hueMatrix(a.hue))
        val c = 1f + a.contrast
        // Contrast scales each channel around 128. With contrast .5, c = 1.5 and o = -64, so 128
        // stays 128 while 200 becomes 236. Brightness adds up to 110 at bright = 1.
        val o = (1f - c) * 128f + a.bright * 110f
        m.postConcat(ColorMatrix(floatArrayOf(
            c, 0f, 0f, 0f, o, 0f, c, 0f, 0f, o, 0f, 0f, c, 0f, o, 0f, 0f, 0f, 1f, 0f)))
        // Warmth raises red and lowers blue by 30 per unit. Tint subtracts 25 per unit from green,
        // so a negative tint adds green.
        if (a.warmth != 0f || a.tint != 0f) {
            m.postConcat(ColorMatrix(floatArrayOf(
                1f, 0f, 0f, 0f, a.warmth * 30f, 0f, 1f, 0f, 0f, a.tint * -25f,
                0f, 0f, 1f, 0f, -a.warmth * 30f, 0f, 0f, 0f, 1f, 0f)))
        }
        return m
    }

    /**
     * Rotates hue by deg degrees. At deg = 0, c = 1 and s = 0 make each diagonal entry sum to 1
     * and every off-diagonal entry sum to 0, which is the identity.
     */
    private fun hueMatrix(deg: Float): ColorMatrix {
        val r = Math.toRadians(deg.toDouble())
        val c = cos(r).toFloat(); val s = sin(r).toFloat()
        return ColorMatrix(floatArrayOf(
            .213f + c * .787f + s * -.213f, .715f + c * -.715f + s * -.715f, .072f + c * -.072f + s * .928f, 0f, 0f,
            .213f + c * -.213f + s * .143f, .715f + c * .285f + s * .140f, .072f + c * -.072f + s * -.283f, 0f, 0f,
            .213f + c * -.213f + s * -.787f, .715f + c * -.715f + s * .715f, .072f + c * .928f + s * .072f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f))
    }

    fun applyAdj(src: Bitmap, a: Adj): Bitmap {
        // Drawing through the colour filter into a fresh bitmap leaves src untouched. Later steps
        // then modify only this copy.
        var out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(matrix(a)) }
        c.drawBitmap(src, 0f, 0f, p)
        if (a.gamma != 0f || a.curve != 0f) out = lut(out, curveLut(a.gamma, a.curve))
        if (a.sharp > 0f) out = sharpen(out, a.sharp)
        if (a.vignette > 0f) {
            val cv = Canvas(out)
            // The gradient runs from transparent at the centre to black at 0.7 of the longer side.
            // CLAMP keeps the darkest colour beyond that radius. A vignette of .5 gives alpha 127.
            val rad = maxOf(out.width, out.height) * .7f
            val paint = Paint().apply {
                shader = RadialGradient(out.width / 2f, out.height / 2f, rad,
                    intArrayOf(Color.TRANSPARENT, Color.argb((a.vignette * 255).toInt(), 0, 0, 0)),
                    null, Shader.TileMode.CLAMP)
            }
            cv.drawRect(0f, 0f, out.width.toFloat(), out.height.toFloat(), paint)
        }
        return out
    }

    fun curveLut(g: Float, s: Float): IntArray {
        // The exponent is 2^(-1.2g): g = 0 gives 1, and g = 1 gives about 0.435. That brightens
        // mid-tones, so input 128 maps to 188.
        val gg = Math.pow(2.0, -g.toDouble() * 1.2)
        return IntArray(256) { i ->
            var v = (i / 255.0).pow(gg)
            // Blends toward smoothstep by s, which darkens shadows and lifts highlights. With s =
            // 1, v = .25 becomes .15625. A negative s is ignored.
            if (s > 0f) { val sm = v * v * (3 - 2 * v); v += (sm - v) * s }
            (v * 255).toInt().coerceIn(0, 255)
        }
    }

    /**
     * The same 256-entry table remaps red, green and blue while alpha is kept. Channel values are
     * always 0..255, so indexing cannot overflow.
     */
    private fun lut(b: Bitmap, l: IntArray): Bitmap {
        val px = IntArray(b.width * b.height); b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        for (i in px.indices) {
            val p = px[i]
            px[i] = (p and 0xFF000000.toInt()) or (l[(p shr 16) and 255] shl 16) or
                (l[(p shr 8) and 255] shl 8) or l[p and 255]
        }
        b.setPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return b
    }

    /**
     * Reads neighbours from px and writes into a copy, so every pixel is sharpened from original
     * values. The one-pixel border is left unchanged.
     */
    private fun sharpen(b: Bitmap, amt: Float): Bitmap {
        val w = b.width; val h = b.height
        val px = IntArray(w * h); b.getPixels(px, 0, w, 0, 0, w, h)
        val out = px.copyOf()
        val k = 1.5f * amt
        // Adds k times the centre minus its four neighbours. With amt .4, k = .6, so a centre of
        // 100 with neighbours summing to 360 becomes 100 + .6 × 40 = 124.
        fun c(i: Int, s: Float): Int = (i + k * (i * 4 - s)).toInt().coerceIn(0, 255)
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            var r = 0f; var g = 0f; var bl = 0f
            for (j in intArrayOf(y * w + x - 1, y * w + x + 1, (y - 1) * w + x, (y + 1) * w + x)) {
                val p = px[j]; r += (p shr 16) and 255; g += (p shr 8) and 255; bl += p and 255
            }
            val p = px[y * w + x]
            out[y * w + x] = (p and 0xFF000000.toInt()) or (c((p shr 16) and 255, r) shl 16) or
                (c((p shr 8) and 255, g) shl 8) or c(p and 255, bl)
        }
        b.setPixels(out, 0, w, 0, 0, w, h)
        return b
    }

    /**
     * r holds fractions of the bitmap size and is clamped to at least 1x1 inside it. For example,
     * 1000x800 with (.1, .2, .6, .7) gives x = 100, y = 160, w = 500, h = 400.
     */
    fun crop(b: Bitmap, r: RectF): Bitmap {
        val x = (r.left * b.width).toInt().coerceIn(0, b.width - 1)
        val y = (r.top * b.height).toInt().coerceIn(0, b.height - 1)
        val w = (r.width() * b.width).toInt().coerceIn(1, b.width - x)
        val h = (r.height() * b.height).toInt().coerceIn(1, b.height - y)
        return Bitmap.createBitmap(b, x, y, w, h).copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so 90° swaps width and height. The copy
     * makes the result mutable ARGB_8888.
     */
    fun rotate(b: Bitmap, deg: Float) =
        Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(deg) }, true)
            .copy(Bitmap.Config.ARGB_8888, true)

    /**
     * When h is true the image is mirrored left to right, otherwise top to bottom.
     */
    fun flip(b: Bitmap, h: Boolean) =
        Bitmap.createBitmap(b, 0, 0, b.width, b.height,
            Matrix().apply { if (h) postScale(-1f, 1f) else postScale(1f, -1f) }, true)
            .copy(Bitmap.Config.ARGB_8888, true)

    /** Zoom that hides transparent corners when rotating by deg. */
    fun straightenScale(deg: Float, w: Int, h: Int): Float {
        // At 0° the scale is 1. For 10° on 400x300, asp = 1.333, so .985 + .174 × 1.333 gives
        // about 1.216.
        val r = Math.toRadians(abs(deg).toDouble())
        val asp = maxOf(w, h).toDouble() / minOf(w, h)
        return (cos(r) + sin(r) * asp).toFloat()
    }

    fun straighten(b: Bitmap, deg: Float): Bitmap {
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        val z = straightenScale(deg, b.width, b.height)
        Canvas(out).drawBitmap(b, Matrix().apply {
            // The image centre is moved to the origin, rotated and scaled there, then moved back,
            // so the output keeps the input size and centre.
            postTranslate(-b.width / 2f, -b.height / 2f); postRotate(deg); postScale(z, z)
            postTranslate(b.width / 2f, b.height / 2f)
        }, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    fun blur(b: Bitmap, r: Int): Bitmap {
        // Shrinks by r, then halves again, and filtered upscaling smooths the result into a blur.
        // For example, width 800 with r = 8 goes 100, 50, then back to 800.
        val sw = maxOf(1, b.width / r); val sh = maxOf(1, b.height / r)
        val s = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(b, sw, sh, true),
            maxOf(1, sw / 2), maxOf(1, sh / 2), true)
        return Bitmap.createScaledBitmap(s, b.width, b.height, true)
    }

    fun pixelate(b: Bitmap, cell: Int): Bitmap {
        // Filtering is off both when shrinking and when drawing back, so each sampled pixel
        // becomes a hard block about cell pixels wide.
        val p = Paint().apply { isFilterBitmap = false }
        val s = Bitmap.createScaledBitmap(b, maxOf(1, b.width / cell), maxOf(1, b.height / cell), false)
        return Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).drawBitmap(s, null, Rect(0, 0, b.width, b.height), p)
        }
    }

    /** Stroke Paint for the given tool and brush mode (blur, clone, eraser, marker, neon). */
    fun brushPaint(tool: ImageEditorActivity.Tool, mode: String, color: Int, w: Float,
                   session: Bitmap?, blurSrc: Bitmap?, cloneSrc: PointF?, start: PointF?): Paint {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            strokeWidth = w; this.color = color
        }
        when {
            // The first matching branch wins, so BLUR and CLONE take precedence over any mode.
            // Opaque white keeps the shader's pixels untinted and at full alpha.
            tool == ImageEditorActivity.Tool.BLUR && blurSrc != null -> {
                p.shader = BitmapShader(blurSrc, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                p.color = 0xFFFFFFFF.toInt()
            }
            tool == ImageEditorActivity.Tool.CLONE && session != null && cloneSrc != null && start != null -> {
                val sh = BitmapShader(session, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                // The pixel at cloneSrc lands under start. For example, start (300, 200) and
                // cloneSrc (100, 50) translate by (200, 150), and the offset stays fixed for the
                // whole stroke.
                sh.setLocalMatrix(Matrix().apply { setTranslate(start.x - cloneSrc.x, start.y - cloneSrc.y) })
                p.shader = sh; p.color = 0xFFFFFFFF.toInt()
                p.maskFilter = BlurMaskFilter(w / 4f, BlurMaskFilter.Blur.NORMAL)
            }
            // Paints the session bitmap's own pixels back along the stroke.
            mode == "eraser" && session != null -> {
                p.shader = BitmapShader(session, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                p.color = 0xFFFFFFFF.toInt()
            }
            // Alpha 110 makes strokes translucent, and the square cap gives flat marker ends.
            mode == "marker" -> { p.alpha = 110; p.strokeCap = Paint.Cap.SQUARE }
            mode == "neon" -> p.maskFilter = BlurMaskFilter(w / 2f, BlurMaskFilter.Blur.SOLID)
        }
        return p
    }

    fun text(b: Bitmap, t: String, p: PointF, size: Float, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // p.x is the horizontal centre and p.y is the baseline. The shadow falls size/20 below
            // with blur size/12.
            textSize = size; this.color = color; textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(size / 12f, 0f, size / 20f, Color.argb(160, 0, 0, 0))
        }
        Canvas(b).drawText(t, p.x, p.y, paint)
    }

    fun shape(b: Bitmap, kind: String, a: PointF, e: PointF, color: Int, w: Float) {
        val c = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; strokeWidth = w
            style = if (kind.startsWith("filled")) Paint.Style.FILL else Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        // Normalising the corners makes rectangles and ovals independent of drag direction. Any
        // kind not listed, including ovals, is drawn with drawOval.
        val r = RectF(minOf(a.x, e.x), minOf(a.y, e.y), maxOf(a.x, e.x), maxOf(a.y, e.y))
        when (kind) {
            "rect", "filled rect" -> c.drawRect(r, p)
            "line" -> c.drawLine(a.x, a.y, e.x, e.y, p)
            "arrow" -> {
                c.drawLine(a.x, a.y, e.x, e.y, p)
                val ang = atan2((e.y - a.y).toDouble(), (e.x - a.x).toDouble())
                val L = w * 4
                // The two head lines leave the tip at ±2.6 rad from the shaft direction, pointing
                // back along it, and are four stroke widths long.
                for (da in doubleArrayOf(2.6, -2.6)) {
                    c.drawLine(e.x, e.y, (e.x + L * cos(ang + da)).toFloat(),
                        (e.y + L * sin(ang + da)).toFloat(), p)
                }
            }
            else -> c.drawOval(r, p)
        }
    }

    fun frame(b: Bitmap, kind: String, color: Int, w0: Float): Bitmap {
        // The border is w0/400 of the longer side, at least 4. For example, 2000x1500 with w0 = 10
        // gives 50, and "polaroid" makes the bottom 200, so the output is 2100x1750.
        val border = (w0 / 400f * maxOf(b.width, b.height)).toInt().coerceAtLeast(4)
        val bottom = if (kind == "polaroid") border * 4 else border
        val out = Bitmap.createBitmap(b.width + 2 * border, b.height + border + bottom,
            Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        // The rounded frame is filled first, then the image is clipped to a rounded rect inset by
        // border. save and restore drop the clip again.
        if (kind == "round") {
            c.drawRoundRect(RectF(0f, 0f, out.width.toFloat(), out.height.toFloat()),
                2f * border, 2f * border, p)
            val path = Path().apply {
                addRoundRect(RectF(border.toFloat(), border.toFloat(),
                    (border + b.width).toFloat(), (border + b.height).toFloat()),
                    1.5f * border, 1.5f * border, Path.Direction.CW)
            }
            c.save(); c.clipPath(path); c.drawBitmap(b, border.toFloat(), border.toFloat(), null); c.restore()
        } else {
            c.drawRect(0f, 0f, out.width.toFloat(), out.height.toFloat(), p)
            c.drawBitmap(b, border.toFloat(), border.toFloat(), null)
            // Adds a white line at half the border width inside the edge, border/6 thick.
            if (kind == "double") {
                val r = RectF(border / 2f, border / 2f, out.width - border / 2f, out.height - border / 2f)
                c.drawRect(r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = border / 6f; this.color = 0xFFFFFFFF.toInt()
                })
            }
        }
        return out
    }

    /**
     * List order is the display order, and each entry runs through applyAdj like a manual Adj. The
     * "Invert" matrix maps each channel to 255 minus its value.
     */
    val PRESETS = listOf<Pair<String, Adj>>(
        "Mono" to Adj(sat = -1f), "Noir" to Adj(sat = -1f, contrast = .5f, vignette = .5f),
        "Sepia" to Adj(preset = floatArrayOf(.393f, .769f, .189f, 0f, 0f, .349f, .686f, .168f, 0f, 0f,
            .272f, .534f, .131f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)),
        "Vivid" to Adj(sat = .6f, contrast = .25f), "Warm" to Adj(warmth = .5f, sat = .1f),
        "Cool" to Adj(warmth = -.5f), "Fade" to Adj(contrast = -.35f, bright = .08f, sat = -.3f),
        "Vintage" to Adj(sat = -.35f, warmth = .35f, vignette = .45f, contrast = -.15f),
        "Drama" to Adj(contrast = .6f, vignette = .6f, sat = -.2f, sharp = .4f),
        "Pop" to Adj(contrast = .35f, sat = .9f, bright = .05f),
        "Teal&Orange" to Adj(tint = -.25f, warmth = .3f, sat = .3f, contrast = .2f),
        "Rose" to Adj(bright = .06f, tint = .4f),
        "Invert" to Adj(preset = floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)),
        "Lomo" to Adj(contrast = .4f, sat = .4f, vignette = .8f),
    )
}
