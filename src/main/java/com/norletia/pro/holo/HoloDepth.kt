package com.norletia.pro.holo

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.tflite.client.TfLiteClient
import com.google.android.gms.tflite.client.TfLiteInitializationOptions
import com.google.android.gms.tflite.gpu.support.TfLiteGpu
import com.google.android.gms.tflite.java.TfLite
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.gpu.GpuDelegateFactory

/**
 * Monocular depth estimation:
 *  1. [model] — a real depth model (int8 MiDaS-small)
 *     run through the TFLite runtime (GPU delegate or CPU) on [SIDE]×[SIDE].
 *  2. [quick] — a classic-cue pseudo-depth (blur / luminance / local sharpness)
 *     that needs no model, for instant feedback while the real pass runs.
 *
 * Depth is returned as a float grid in **disparity convention** — larger value =
 * nearer to the camera — normalized into [0, 1].
 *
 * Module gating: the runtime is obtained through Play-Services modules. We check
 * availability with the ModuleInstall API before touching the runtime, and request an
 * on-demand install of the TensorFlow Lite module once when it's missing, then poll for
 * it for a bounded time. If the module is present we initialize with it and, for GPU
 * acceleration, also with GPU delegate support — which we only request when its
 * capability check reports available, so a non-GPU device quietly stays on the CPU path.
 */
object HoloDepth {

    /** Asset name of the int8 [SIDE]×[SIDE]×3 single-image depth model (MiDaS-small w8a8). */
    const val MODEL_ASSET = "holo/midas_small_w8a8.mdl"
    /** Square input/output side the model expects. */
    const val SIDE = 256
    /** Input quantization: byte = channel / 255 / [IN_SCALE] + [IN_ZERO]. */
    const val IN_SCALE = 0.00487531116232276
    const val IN_ZERO = 24

    private val lock = Any()
    @Volatile private var interpreter: InterpreterApi? = null
    @Volatile private var model: ByteBuffer? = null
    @Volatile internal var interpreterKind = ""   // "GPU" | "CPU"
    @Volatile private var gpuBad = false
    @Volatile private var installRequested = false
    @Volatile private var failures = 0
    @Volatile private var lastFailAt = 0L
    const val MAX_FAILURES = 4

    /** When off, [ensure] won't bring up the model, so [model] returns null. */
    @Volatile var modelEnabled: Boolean = true

    /** Human-readable status of the accelerated model path. */
    @Volatile var status: String = "not started"
        private set

    /** Normalized disparity grid, where it came from, and how long it took. */
    class Result(val depth: FloatArray, val source: String, val ms: Long)

    /** Instant pseudo-depth (no model): blur + luminance + local sharpness, at [SIDE]². */
    suspend fun quick(bmp: Bitmap): FloatArray? = withContext(Dispatchers.Default) {
        val px = pixels(bmp) ?: return@withContext null
        pseudo(px, SIDE, SIDE)
    }

    fun pseudo(argb: IntArray, w: Int, h: Int, out: Int = SIDE): FloatArray {
        // Bad dimensions or a short array give a flat 0.5 grid.
        if (w <= 0 || h <= 0 || argb.size < w * h) return FloatArray(out * out) { 0.5f }
        // Cues are computed at 64² and upsampled to [out] at the end.
        val s = 64
        val small = resample(argb, w, h, s)
        val lum = FloatArray(s * s) { i ->
            val c = small[i]; ((c shr 16 and 0xFF) * 0.299f + (c shr 8 and 0xFF) * 0.587f + (c and 0xFF) * 0.114f) / 255f
        }
        val blur = blur(lum, s, 1)
        val edge = FloatArray(s * s)
        // Border rows and columns are skipped and keep an edge value of 0.
        for (y in 1 until s - 1) for (x in 1 until s - 1) {
            val i = y * s + x
            val gx = blur[i + 1] - blur[i - 1]; val gy = blur[i + s] - blur[i - s]
            edge[i] = sqrt(gx * gx + gy * gy)
        }
        // The wide radius spreads sharpness from edges over whole regions.
        val sharp = normalize(blur(edge, s, 5))
        val disp = FloatArray(s * s) { i ->
            val x = (i % s).toFloat() / (s - 1); val y = (i / s).toFloat() / (s - 1)
            // The center prior peaks slightly below the middle at (0.5, 0.55) and reaches 0 at
            // radius √(1/2.2) ≈ 0.67.
            val dx = x - .5f; val dy = y - .55f
            val center = (1f - (dx * dx + dy * dy) * 2.2f).coerceIn(0f, 1f)
            .35f * center + .3f * sharp[i] + .2f * blur[i] + .15f * y
        }
        // Normalizing again after the blur restores the full 0..1 range the blur compresses.
        return upsample(normalize(blur(normalize(disp), s, 3)), s, out)
    }

    /**
     * Depth for [bmp]: the model (without waiting for the module) if enabled and healthy,
     * else the pseudo-depth cue, else a flat grid.
     */
    suspend fun estimate(ctx: Context, bmp: Bitmap): Result = withContext(Dispatchers.Default) {
        val t0 = SystemClock.uptimeMillis()
        // A wait of 0 checks the module once, asks for the install at most once, and falls back
        // right away if the module is absent.
        model(ctx, bmp, 0L)?.let { return@withContext it }
        val px = pixels(bmp)
        Result(px?.let { pseudo(it, SIDE, SIDE) } ?: FloatArray(SIDE * SIDE) { 0.5f }, "estimated (fallback)", SystemClock.uptimeMillis() - t0)
    }

    fun release() {
        // Only the interpreter is dropped; the model buffer stays, so the next [ensure] can
        // rebuild without rereading the asset.
        synchronized(lock) { try { interpreter?.close() } catch (_: Throwable) {}; interpreter = null }
    }

    // ── image/parse helpers ───────────────────────────────────────────────────

    /** Source pixels resized to the model's square, or null if the bitmap is unusable. */
    internal fun pixels(sourceBmp: Bitmap): IntArray? = try {
        val src = Bitmap.createScaledBitmap(sourceBmp, SIDE, SIDE, true)
        val px = IntArray(SIDE * SIDE); src.getPixels(px, 0, SIDE, 0, 0, SIDE, SIDE)
        // The scaled bitmap can be the source itself. Only a new copy is recycled, so the caller's
        // bitmap stays usable.
        if (src !== sourceBmp) src.recycle(); px
    } catch (_: Throwable) { null }

    fun resample(argb: IntArray, w: Int, h: Int, n: Int): IntArray {
        val out = IntArray(n * n)
        for (y in 0 until n) {
            // Nearest-neighbor sampling: with h = 1000 and n = 64, row 63 reads source row 984.
            val sy = (y * h / n).coerceAtMost(h - 1)
            for (x in 0 until n) out[y * n + x] = argb[sy * w + (x * w / n).coerceAtMost(w - 1)]
        }
        return out
    }

    /** Separable ±[r] box blur on an n×n float grid (normalized edges). */
    fun blur(d: FloatArray, n: Int, r: Int): FloatArray {
        if (r <= 0) return d.copyOf()
        val t = FloatArray(d.size); val o = FloatArray(d.size)
        for (y in 0 until n) for (x in 0 until n) {
            var s = 0f; var c = 0
            for (k in -r..r) { val xx = x + k; if (xx in 0 until n) { s += d[y * n + xx]; c++ } }
            // Only in-range taps are counted, so border cells average fewer samples. c is at least
            // 1 because the k = 0 tap is always in range.
            t[y * n + x] = s / c
        }
        for (y in 0 until n) for (x in 0 until n) {
            var s = 0f; var c = 0
            for (k in -r..r) { val yy = y + k; if (yy in 0 until n) { s += t[yy * n + x]; c++ } }
            o[y * n + x] = s / c
        }
        return o
    }

    /** Robust-normalize to [0,1] (2nd–98th percentile of finite values); NaN/Inf become 0.5. */
    fun normalize(raw: FloatArray): FloatArray {
        if (raw.isEmpty()) return raw
        val clean = raw.filter { it.isFinite() }.sorted()
        if (clean.isEmpty()) return FloatArray(raw.size) { 0.5f }
        // For 256² values the bounds are indices 1310 and 64225; for 64² they are 81 and 4014.
        val lo = clean[(clean.size * 0.02).toInt().coerceIn(0, clean.size - 1)]
        val hi = clean[(clean.size * 0.98).toInt().coerceIn(0, clean.size - 1)]
        val span = hi - lo
        // A flat or near-flat input becomes a uniform 0.5 grid rather than dividing by ~0.
        if (span < 1e-6f) return FloatArray(raw.size) { 0.5f }
        return FloatArray(raw.size) { i ->
            val v = raw[i]; if (!v.isFinite()) 0.5f else ((v - lo) / span).coerceIn(0f, 1f)
        }
    }

    /** Bilinear upsample [d] from [n]² to [out]². */
    fun upsample(d: FloatArray, n: Int, out: Int): FloatArray {
        // Returns the same array, not a copy, when sizes match.
        if (n == out) return d
        val result = FloatArray(out * out)
        for (y in 0 until out) for (x in 0 until out) {
            // Corners map to corners: x = 0 → 0 and x = out−1 → n−1.
            val fx = x * (n - 1f) / (out - 1f); val fy = y * (n - 1f) / (out - 1f)
            val x0 = fx.toInt().coerceIn(0, n - 1); val y0 = fy.toInt().coerceIn(0, n - 1)
            val x1 = minOf(n - 1, x0 + 1); val y1 = minOf(n - 1, y0 + 1)
            val tx = fx - x0; val ty = fy - y0
            val a = d[y0 * n + x0] * (1 - tx) + d[y0 * n + x1] * tx
            val b = d[y1 * n + x0] * (1 - tx) + d[y1 * n + x1] * tx
            result[y * out + x] = a * (1 - ty) + b * ty
        }
        return result
    }

    // ── model I/O ────────────────────────────────────────────────────────────

    fun quantize(channel: Int): Byte {
        val f = channel / 255.0
        // Channel 0 → 24; channel 255 → 255/255/0.004875 + 24 ≈ 229.1 → 229. The clamp never
        // triggers for 0–255 inputs.
        return (f / IN_SCALE + IN_ZERO).roundToInt().coerceIn(0, 255).toByte()
    }

    fun input(argb: IntArray): ByteBuffer {
        require(argb.size == SIDE * SIDE)
        // Three bytes per pixel in R, G, B order; alpha is dropped.
        val buf = ByteBuffer.allocateDirect(SIDE * SIDE * 3).order(ByteOrder.nativeOrder())
        for (c in argb) {
            buf.put(quantize(c shr 16 and 0xFF)); buf.put(quantize(c shr 8 and 0xFF)); buf.put(quantize(c and 0xFF))
        }
        buf.rewind(); return buf
    }

    /** uint8 disparity buffer → normalized float depth (disparity convention). */
    fun fromModel(out: ByteBuffer): FloatArray {
        out.rewind()
        // Masking reads each byte as unsigned 0..255.
        val raw = FloatArray(SIDE * SIDE) { (out.get().toInt() and 0xFF).toFloat() }
        return refine(normalize(raw), SIDE)
    }

    /** Clean the low-resolution int8 model disparity: median cleanup, edge-preserving
     * relief smoothing, and gentle contrast. */
    fun refine(d0: FloatArray, n: Int): FloatArray {
        val w = n; val h = n
        // Only square grids of at least 3×3 are refined; anything else is returned unchanged.
        if (d0.size != w*h || w < 3 || h < 3) return d0
        val med = FloatArray(d0.size)
        val win = FloatArray(9)
        for (y in 0 until h) for (x in 0 until w) {
            var k = 0
            // A 3×3 median with clamped borders; after sorting, win[4] is the median of the 9
            // values.
            for (yy in y-1..y+1) for (xx in x-1..x+1) win[k++] = d0[yy.coerceIn(0,h-1)*w + xx.coerceIn(0,w-1)]
            win.sort(); med[y*w+x] = win[4]
        }
        var cur = med
        // Range sigma 0.07 gives a step of 0.14 only exp(−2) ≈ 0.135 weight, so depth edges
        // survive both passes.
        repeat(2) { cur = bilateral(cur, w, 3, 0.07f) }
        val out = FloatArray(cur.size)
        for (i in cur.indices) {
            val t = cur[i].coerceIn(0f,1f)
            // Smoothstep adds contrast but keeps 0 and 1 fixed; t = 0.25 gives 0.1625 + 0.0547 ≈
            // 0.217.
            val s = t*t*(3f-2f*t)
            out[i] = (t*0.65f + s*0.35f)
        }
        return out
    }

    /** Edge-preserving smoothing: Gaussian spatial weights × Gaussian range weights (sigma [sr]). */
    fun bilateral(d:FloatArray,n:Int,r:Int,sr:Float):FloatArray{
        val w=n; val h=n; val out=FloatArray(d.size)
        // Spatial sigma is r·0.6, which is 1.8 for r = 3.
        val gr2=1f/(2f*sr*sr); val gs2=1f/(2f*(r*0.6f)*(r*0.6f))
        val kw=2*r+1; val spatial=FloatArray(kw*kw)
        var si=0; for (yy in -r..r) for (xx in -r..r){ spatial[si++]=exp(-(xx*xx+yy*yy)*gs2) }
        for (y in 0 until h) for (x in 0 until w) {
            val c=d[y*w+x]; var sum=0f; var ws=0f; var ki=0
            for (yy in -r..r) {
                val yn=(y+yy).coerceIn(0,h-1)
                for (xx in -r..r) {
                    val v=d[yn*w+(x+xx).coerceIn(0,w-1)]
                    val dr=v-c; val rw=exp(-dr*dr*gr2)*spatial[ki++]
                    sum+=v*rw; ws+=rw
                }
            }
            out[y*w+x]=sum/ws
        }
        return out
    }

    /** Float grid in [0,1] → one byte per value. */
    fun toBytes(d: FloatArray): ByteBuffer {
        val buf = ByteBuffer.allocateDirect(d.size).order(ByteOrder.nativeOrder())
        // 0.5 → 127.5 → 128, since roundToInt rounds halves up.
        for (v in d) buf.put((v.coerceIn(0f, 1f) * 255f).roundToInt().toByte())
        buf.rewind(); return buf
    }

    internal fun failed(why: String) {
        // Each failure also restarts the backoff clock.
        failures++; lastFailAt = SystemClock.uptimeMillis(); status = why
        HoloLog.log("depth model: $why (attempt $failures)")
    }

    /** Whether another init attempt is allowed yet — at most [MAX_FAILURES] failures,
     *  backed off by 15 s per failure. */
    fun retryAllowed(failures: Int, lastFailAt: Long, now: Long): Boolean =
        failures == 0 || (failures < MAX_FAILURES && now - lastFailAt >= 15_000L * failures)

    // ── engine bring-up + inference ──────────────────────────────────────────

    /** Wait (up to [timeoutMs]) for the TFLite module, requesting an on-demand install once.
     *  A failing availability check is treated as available. */
    private suspend fun moduleReady(app: Context, timeoutMs: Long): Boolean {
        val ms = ModuleInstall.getClient(app)
        val tflite: TfLiteClient = TfLite.getClient(app)
        val start = SystemClock.uptimeMillis()
        while (true) {
            val available = try { ms.areModulesAvailable(tflite).await().areModulesAvailable() }
            catch (t: Throwable) { HoloLog.log("module check failed: ${t.javaClass.simpleName}"); return true }
            if (available) return true
            // The install is requested at most once per process.
            if (!installRequested) {
                installRequested = true; status = "module downloading"
                HoloLog.log("TFLite module missing → install requested")
                try { ms.installModules(ModuleInstallRequest.newBuilder().addApi(tflite).build()).await() }
                catch (t: Throwable) { HoloLog.log("module install request failed: ${t.javaClass.simpleName}") }
            }
            // Checked after the install request, so even a zero timeout still asks for the install
            // once.
            if (SystemClock.uptimeMillis() - start >= timeoutMs) return false
            delay(1500)
        }
    }

    /** Build the TFLite interpreter (GPU when requested and healthy, else CPU). */
    private fun create(gpu: Boolean): InterpreterApi? {
        val buf = model ?: return null
        if (gpu && !gpuBad) {
            // A GPU delegate failure sets [gpuBad] for good; later builds go straight to CPU.
            try { val i = InterpreterApi.create(buf, createOptions().addDelegateFactory(GpuDelegateFactory())); interpreterKind = "GPU"; return i }
            catch (t: Throwable) { gpuBad = true; HoloLog.log("GPU delegate failed (${t.javaClass.simpleName}) → CPU") }
        }
        return try { val i = InterpreterApi.create(buf, createOptions().setNumThreads(4)); interpreterKind = "CPU"; i }
        catch (t: Throwable) { failed("CPU interpreter failed: ${t.javaClass.simpleName}"); null }
    }

    /**
     * Uses only the runtime delivered through Play services, never a bundled one.
     */
    private fun createOptions(): InterpreterApi.Options =
        InterpreterApi.Options().setRuntime(InterpreterApi.Options.TfLiteRuntime.FROM_SYSTEM_ONLY)

    /** Initialize the TFLite runtime + load the model. Returns the interpreter, or null
     *  if the module/model isn't ready (a background install keeps going). */
    private val initLock = Mutex()
    internal suspend fun ensure(ctx: Context, moduleWaitMs: Long): InterpreterApi? = initLock.withLock {
        // The interpreter is cached. The mutex keeps concurrent callers from building it twice.
        interpreter?.let { return it }
        if (!modelEnabled || !retryAllowed(failures, lastFailAt, SystemClock.uptimeMillis())) return null
        val app = ctx.applicationContext
        if (!moduleReady(app, moduleWaitMs)) { status = "module not installed yet"; HoloLog.log("TFLite module still not available"); return null }

        // GPU is only tried when the capability check succeeds, and the same flag picks GPU in
        // [create].
        val waitGpu = !gpuBad && try { TfLiteGpu.isGpuDelegateAvailable(app).await() } catch (c: CancellationException) { throw c } catch (_: Throwable) { false }
        try { TfLite.initialize(app, TfLiteInitializationOptions.builder().setEnableGpuDelegateSupport(waitGpu).build()).await() }
        catch (c: CancellationException) { throw c }
        catch (_: Throwable) {
            // If init with GPU support throws, a plain init is tried before giving up.
            try { TfLite.initialize(app).await() } catch (c: CancellationException) { throw c } catch (t: Throwable) { failed("init failed: ${t.javaClass.simpleName}"); return null }
        }

        // [model] is kept across interpreter rebuilds, so the asset is read once. The memory map
        // needs an uncompressed asset; otherwise the bytes are copied into a direct buffer.
        if (model == null) model = withContext(Dispatchers.IO) {
            try { app.assets.openFd(MODEL_ASSET).use { fd -> FileInputStream(fd.fileDescriptor).channel.use { it.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength) } } }
            catch (_: Throwable) { try { val bytes = app.assets.open(MODEL_ASSET).use { it.readBytes() }; ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).apply { put(bytes); rewind() } } catch (_: Throwable) { null } }
        } ?: run { failed("model asset unreadable"); return null }

        return create(waitGpu).also { if (it != null) { interpreter = it; status = "ready $interpreterKind"; HoloLog.log("depth model ready ($interpreterKind)") } }
    }

    /** Run on already-parsed pixels; null on inference failure (with a one-shot GPU→CPU rebuild). */
    internal fun run(px: IntArray): FloatArray? {
        val out = ByteBuffer.allocateDirect(SIDE * SIDE).order(ByteOrder.nativeOrder())
        // This shares the lock with [release], so the interpreter is never closed mid-run.
        synchronized(lock) {
            val it = interpreter ?: return null
            try { it.run(input(px), out); return fromModel(out) }
            catch (t: Throwable) {
                // A failed interpreter is closed and dropped, so a later [ensure] rebuilds it
                // under the backoff rules.
                try { it.close() } catch (_: Throwable) {}; interpreter = null
                if (interpreterKind == "GPU") {
                    gpuBad = true; HoloLog.log("GPU inference failed (${t.javaClass.simpleName}) → CPU")
                    // [gpuBad] is now set, so this and every later build stays on CPU.
                    val cpu = create(false) ?: return null; interpreter = cpu
                    // clear() resets the output position before the buffer is reused.
                    return try { out.clear(); cpu.run(input(px), out); status = "ready CPU"; fromModel(out) }
                    catch (t2: Throwable) { failed("CPU inference failed: ${t2.javaClass.simpleName}"); null }
                }
                failed("inference failed: ${t.javaClass.simpleName}"); return null
            }
        }
    }

    /** Model inference on [bmp] → disparity at [SIDE]². Null on failure or timeout. */
    suspend fun model(ctx: Context, bmp: Bitmap, moduleWaitMs: Long = MODULE_WAIT_MS): Result? = withContext(Dispatchers.Default) {
        val t0 = SystemClock.uptimeMillis()
        val px = pixels(bmp) ?: return@withContext null
        // The total budget is module wait plus inference time. With the defaults that is 25000 +
        // 9000 = 34000 ms; from [estimate] (wait 0) it is 9000 ms.
        val d = withTimeoutOrNull(moduleWaitMs + MODEL_TIMEOUT_MS) {
            // Cancellation is rethrown so the timeout below can end the attempt and outer
            // cancellation still propagates. Any other throwable counts as a failure toward the
            // retry limit.
            try { if (ensure(ctx, moduleWaitMs) == null) null else run(px) } catch (t: Throwable) { if (t is CancellationException) throw t; failed("error: ${t.javaClass.simpleName}"); null }
        } ?: return@withContext null
        // The time includes module wait and init, not just inference.
        Result(d, "MiDaS small · $interpreterKind", SystemClock.uptimeMillis()-t0)
    }

    const val MODULE_WAIT_MS = 25_000L
    const val MODEL_TIMEOUT_MS = 9_000L
}
