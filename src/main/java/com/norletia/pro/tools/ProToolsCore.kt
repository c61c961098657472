/*
 * Supplies stateless helpers: random passwords with a matching strength estimate, QR bitmaps drawn
 * with ZXing, web links pulled from the clipboard, and two JavaScript snippets to evaluate in a
 * page. Each script is a toggle. If its overlay element id is already present, it removes the
 * overlay and returns 'off'; otherwise it builds the overlay and returns 'on', so running it twice
 * restores the page. The reader script clones the article, main, or paragraph-heaviest container
 * and strips scripts, ads and similar elements. It shows the copy in a topmost overlay and locks
 * page scrolling until the page is closed. The night script adds a click-through orange tint.
 */
package com.norletia.pro.tools

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.security.SecureRandom
import kotlin.math.ln

/** Pure helpers. */
object ProToolsCore {
    /**
     * I, O, l, 0 and 1 are absent from these sets; their sizes 24, 25, 8 and 13 are repeated as
     * literals in bits.
     */
    private const val UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ"
    private const val LOWER = "abcdefghijkmnopqrstuvwxyz"
    private const val DIGITS = "23456789"
    private const val SYMBOLS = "!@#$%^&*-_=+?"

    fun password(len: Int, upper: Boolean, digits: Boolean, symbols: Boolean, rnd: SecureRandom = SecureRandom()): String {
        val pool = buildList {
            add(LOWER); if (upper) add(UPPER); if (digits) add(DIGITS); if (symbols) add(SYMBOLS)
        }
        val chars = pool.joinToString("")
        // The length is raised to one character per enabled class and capped at 128, so len 2 with
        // every class enabled yields 4 characters.
        val n = len.coerceIn(pool.size, 128)
        // One character from each enabled class comes first; the remainder is drawn uniformly from
        // all enabled characters combined, so larger sets contribute more often.
        val out = pool.map { it[rnd.nextInt(it.length)] }.toMutableList() // guarantee classes
        while (out.size < n) out += chars[rnd.nextInt(chars.length)]
        // A Fisher–Yates shuffle, so the guaranteed characters do not stay at the front in class
        // order.
        for (i in out.indices.reversed()) { val j = rnd.nextInt(i + 1); val t = out[i]; out[i] = out[j]; out[j] = t }
        return out.joinToString("")
    }

    fun bits(len: Int, upper: Boolean, digits: Boolean, symbols: Boolean): Int {
        val pool = 25 + (if (upper) 24 else 0) + (if (digits) 8 else 0) + (if (symbols) 13 else 0)
        // Computes len × log2(pool size), truncated, with len as passed; for example, 16
        // characters with every class (pool 70) gives 16 × 6.129 ≈ 98.07, reported as 98.
        return (len * ln(pool.toDouble()) / ln(2.0)).toInt()
    }

    fun qr(text: String, size: Int): Bitmap? = runCatching {
        val m: BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1))
        val px = IntArray(size * size)
        // Pixels are row-major, so for size 200 index 450 reads column 50, row 2; set modules are
        // opaque black and the rest white.
        for (i in px.indices) px[i] = if (m.get(i % size, i / size)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        // Any exception from encoding or bitmap creation, such as a zero size, makes qr return
        // null.
        Bitmap.createBitmap(px, size, size, Bitmap.Config.RGB_565)
    }.getOrNull()

    /**
     * Stops at whitespace, angle brackets, quotes or parentheses; trailing sentence punctuation is
     * trimmed afterwards, and distinct keeps each link's first position.
     */
    private val LINK = Regex("""https?://[^\s<>"'()]+""")

    /** Web links in the clipboard's text, in order, without repeats. */
    fun links(ctx: Context): List<String> = runCatching {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard, or any failure such as the cast, yields an empty list.
        val clip = cm.primaryClip ?: return@runCatching emptyList()
        (0 until clip.itemCount).flatMap { i ->
            LINK.findAll(clip.getItemAt(i).coerceToText(ctx) ?: "").map { it.value.trimEnd('.', ',', ';', ':') }.toList()
        }.distinct()
    }.getOrDefault(emptyList())

    /** Injected into the page. Toggles a fixed full-screen reader overlay. */
    const val READER_JS = """(function(){var o=document.getElementById('__avReader');if(o){o.remove();document.documentElement.style.overflow='';return 'off';}
var c=document.querySelector('article')||document.querySelector('main')||document.querySelector('[role=main]');
if(!c){var best=null,bs=0;document.querySelectorAll('div,section').forEach(function(d){var s=0;d.querySelectorAll(':scope>p').forEach(function(p){s+=(p.innerText||'').length;});if(s>bs){bs=s;best=d;}});c=best||document.body;}
var h=document.createElement('div');h.id='__avReader';h.style.cssText='position:fixed;inset:0;z-index:2147483647;overflow:auto;background:#fbf8f1;color:#1f1f1f;padding:24px 18px 80px;font:18px/1.65 Georgia,serif';
var x=document.createElement('button');x.textContent='✕ Close reader';x.style.cssText='position:sticky;top:0;float:right;border:0;border-radius:16px;padding:8px 14px;background:#2F6BFF;color:#fff;font:14px sans-serif';x.onclick=function(){h.remove();document.documentElement.style.overflow='';};
var t=document.createElement('h1');t.textContent=document.title;t.style.cssText='font:700 24px/1.3 sans-serif;margin:8px 0 16px';
var b=c.cloneNode(true);b.querySelectorAll('script,style,iframe,nav,aside,footer,form,button,ins,[class*=ad],[id*=ad],[class*=share],[class*=comment]').forEach(function(e){e.remove();});
b.querySelectorAll('img').forEach(function(i){i.style.cssText='max-width:100%;height:auto;border-radius:8px';});
b.querySelectorAll('*').forEach(function(e){e.style.maxWidth='100%';e.style.position='static';});
h.appendChild(x);h.appendChild(t);h.appendChild(b);document.body.appendChild(h);document.documentElement.style.overflow='hidden';return 'on';})()"""

    /** Warm night tint overlay. */
    const val NIGHT_JS = """(function(){var o=document.getElementById('__avNight');if(o){o.remove();return 'off';}
var d=document.createElement('div');d.id='__avNight';d.style.cssText='position:fixed;inset:0;z-index:2147483646;pointer-events:none;background:rgba(255,140,0,.16);mix-blend-mode:multiply;box-shadow:inset 0 0 0 100vmax rgba(0,0,0,.18)';
document.documentElement.appendChild(d);return 'on';})()"""  // warm tint, toggles on and off
}
