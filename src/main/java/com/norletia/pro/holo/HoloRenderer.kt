/*
 * Draws the hologram into a TextureView's SurfaceTexture from a dedicated display-priority
 * HandlerThread, where it brings up an EGL ES3 context, builds three shader programs, three vertex
 * arrays and two textures, and then redraws on every Choreographer vsync. Data flows in through
 * the shared HoloScene: bitmaps and depth maps arrive through atomic getAndSet slots, and drag,
 * gyro, zoom and the open flag are read each frame. Results flow back into the scene: level,
 * average frame time, shown rect, progress, frame count, and the closed and failed flags. The
 * required order is surface available, then initGl, then the frame loop, ending in stop, fail or a
 * settled close, each of which clears running and releases GL on the GL thread.
 */
package com.norletia.pro.holo

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.Choreographer
import android.view.TextureView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.min

/**
 * Renders the hologram on its own GL thread: EGL bring-up, shader and mesh creation and the
 * per-frame draw. Integer handles never leave this class; the `onClosed`/`onFailed` callbacks
 * of the shared [HoloScene] are always posted back to the main thread.
 */
class HoloRenderer(
    private val assets: AssetManager,
    private val scene: HoloScene,
) : TextureView.SurfaceTextureListener {

    /**
     * The GL thread's handler; null before start and after stop, which is how a second stop call
     * takes the early path.
     */
    private var h: Handler? = null
    private var thread: HandlerThread? = null

    /**
     * Written from the main thread by stop and read by doFrame on the GL thread, so it must be
     * visible across threads.
     */
    @Volatile
    private var running = false

    /* GL state — only ever touched on [h]. dpy/ctx/surf start at the EGL no-* sentinels, so
     * releaseGl does nothing until EGL has actually been brought up. */
    private var dpy: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var ctx: EGLContext = EGL14.EGL_NO_CONTEXT
    private var surf: EGLSurface = EGL14.EGL_NO_SURFACE
    /**
     * Zero means never created; releaseGl skips zero programs.
     */
    private var progImg = 0
    private var progPage = 0
    private var progPart = 0
    private var vaoMesh = 0
    private var vaoQuad = 0
    private var vaoPart = 0
    private var texImg = 0
    private var texDepth = 0
    /**
     * Index count passed to glDrawElements; meshSide is the grid side it was built with, compared
     * in drawFrame to decide a downgrade.
     */
    private var meshCount = 0
    private var meshSide = 0
    /**
     * Surface size in pixels; hgt divides the aspect ratio and the plane sizes every frame.
     */
    private var w = 1
    private var hgt = 1

    /** Every buffer name created, for release. */
    private val buffers = ArrayList<Int>()
    /**
     * Uniform locations by name, filled by program(); names the linker dropped are stored as -1,
     * so the !! lookups fail only for names absent from the lists.
     */
    private val uImg = HashMap<String, Int>()
    private val uPage = HashMap<String, Int>()
    private val uPart = HashMap<String, Int>()

    /* Animation state. */
    private val lift = HoloMath.Spring(0f, 1f)   // 0 small … 1 immersive
    private var fade = 0f                        // reduced-motion path
    private var morph = 0f                       // 0 flat plane, 1 full depth
    private var zoom = 1f
    private var yaw = 0f
    private var pitch = 0f
    private var lastYaw = 0f
    private var lastPitch = 0f
    private var time = 0f
    /**
     * Advances 1.15 per second and stops past 1.45, so one sweep takes (1.45 + 0.45) / 1.15 ≈ 1.65
     * s.
     */
    private var sweep = -0.45f                   // sweep: runs once per open
    private var sweepOn = false
    private var sweepDone = false
    /**
     * Fed each frame's duration; its level, chroma and particles flags gate mesh detail and
     * effects.
     */
    private val gov = HoloMath.Governor()
    private var lastNanos = 0L
    /**
     * shownDepth is the last uploaded map; blendFrom and blendTo bound a cross-fade with progress
     * blendT, where 1 means no blend is running.
     */
    private var shownDepth: FloatArray? = null
    private var blendFrom: FloatArray? = null
    private var blendTo: FloatArray? = null
    private var blendT = 1f

    /* Scratch matrices, reused every frame. */
    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val vp = FloatArray(16)
    private val model = FloatArray(16)
    private val mvp = FloatArray(16)
    private val tmp = FloatArray(16)
    private val rot = FloatArray(16)

    // ---------------- SurfaceTexture lifecycle (main thread) ----------------

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        // Stored before the GL thread exists, so the first frame sees the real size.
        w = width; hgt = height
        // Every GL call runs on this thread, because the EGL context is made current only here.
        val t = HandlerThread("holo-gl", Process.THREAD_PRIORITY_DISPLAY)
        t.start(); thread = t
        val handler = Handler(t.looper)
        h = handler
        handler.post {
            try {
                initGl(st)
                // Set before the first callback is posted so that doFrame does not return at once.
                running = true
                // Choreographer.getInstance() returns the calling looper thread's instance, so
                // doFrame runs on the GL thread.
                Choreographer.getInstance().postFrameCallback(frameCb)
                // Only for the log line; a failure here does not abort bring-up.
                val gpu = try { GLES30.glGetString(GLES30.GL_RENDERER) } catch (t: Throwable) { "?" }
                HoloLog.log("GL ready ${width}x$height · $gpu · max texture ${scene.gpuMaxTexture}")
            } catch (t: Throwable) {
                // Any bring-up exception, including shader compile or link checks, ends here; fail
                // releases whatever was already created.
                fail("GL: ${t.message ?: t.javaClass.simpleName}")
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        // Posted so the size changes only between frames on the GL thread.
        h?.post { w = width; hgt = height }
    }

    /**
     * Returning false means TextureView leaves releasing the SurfaceTexture to us; stop releases
     * it on the GL thread after the EGL surface is destroyed.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { stop(st); return false }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    /** Stops rendering; GL, the SurfaceTexture and the GL thread are then released on the GL thread. */
    fun stop(st: SurfaceTexture? = null) {
        // Never started: there is no GL to release, only the texture.
        val handler = h ?: run { st?.releaseSafe(); return }
        // running=false makes any already-queued doFrame return without drawing.
        h = null; running = false
        val t = thread
        // Queued behind pending GL work; quitSafely runs last, so this message is still processed.
        handler.post {
            try { Choreographer.getInstance().removeFrameCallback(frameCb) } catch (_: Throwable) {}
            try { releaseGl() } catch (_: Throwable) {}
            st?.releaseSafe()
            t?.quitSafely()
        }
        thread = null
    }

    private fun SurfaceTexture.releaseSafe() { try { release() } catch (_: Throwable) {} }

    /**
     * Runs on the GL thread; scene.failed is set before the main-thread callback can read it.
     */
    private fun fail(why: String) {
        scene.failed = why
        running = false
        try { releaseGl() } catch (_: Throwable) {}
        android.os.Handler(android.os.Looper.getMainLooper()).post { scene.onFailed?.invoke(why) }
    }

    // ---------------- EGL + GL bring-up (GL thread) ----------------

    private fun initGl(st: SurfaceTexture) {
        // dpy is assigned before any check, so a later failure still lets releaseGl terminate the
        // display.
        val d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        dpy = d
        val ver = IntArray(2)
        check(EGL14.eglInitialize(d, ver, 0, ver, 1)) { "eglInitialize" }
        // An alpha channel lets the cleared transparent background show through the TextureView;
        // the 16-bit depth buffer serves the image mesh's depth test.
        val cfgAttrs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, 16,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_NONE,
        )
        val cfgs = arrayOfNulls<EGLConfig>(1)
        val num = IntArray(1)
        // Exactly one matching config is requested; num[0] is 0 when none exists.
        check(EGL14.eglChooseConfig(d, cfgAttrs, 0, cfgs, 0, 1, num, 0) && num[0] > 0) { "no ES3 RGBA config" }
        val cfg = cfgs[0]
        ctx = EGL14.eglCreateContext(d, cfg, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
        check(ctx != EGL14.EGL_NO_CONTEXT) { "no ES3 context" }
        surf = EGL14.eglCreateWindowSurface(d, cfg, st, intArrayOf(EGL14.EGL_NONE), 0)
        check(surf != EGL14.EGL_NO_SURFACE) { "no window surface" }
        check(EGL14.eglMakeCurrent(d, surf, surf, ctx)) { "eglMakeCurrent" }
        // Interval 1 ties swaps to vsync.
        EGL14.eglSwapInterval(d, 1)

        // Recorded before the first uploadImage, which uses it as an upper bound.
        val mx = IntArray(1)
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, mx, 0)
        if (mx[0] > 0) scene.gpuMaxTexture = mx[0]

        // The uniform lists decide which map keys exist for the !! lookups in drawFrame.
        progImg = program("holo/image.vert", "holo/image.frag", uImg, listOf(
            "uMVP", "uDepth", "uDepthAmp", "uMorph", "uTex", "uRot", "uTilt", "uChromaDir",
            "uChroma", "uTime", "uSweep", "uSweepAmt", "uAlpha", "uRim", "uAspect", "uScan", "uCut",
        ))
        progPage = program("holo/page.vert", "holo/page.frag", uPage, listOf(
            "uVP", "uCenter", "uHalf", "uExpand", "uMode", "uStrength", "uSoft", "uTime", "uTilt",
        ))
        progPart = program("holo/particles.vert", "holo/particles.frag", uPart, listOf(
            "uVP", "uCenter", "uHalf", "uTime", "uPx", "uStrength",
        ))

        // Starts at quality level 0; drawFrame can only shrink it later.
        buildMesh(HoloMath.meshSide(0))
        // Unit square as four 2D vertices in strip order: (0,0), (1,0), (0,1), (1,1).
        vaoQuad = vao(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f), 2)
        // A fixed seed gives the same particle layout on every run.
        val seeds = java.util.Random(77)
        // PARTICLES × 3 = 192 floats in [0,1), three per point.
        vaoPart = vao(FloatArray(PARTICLES * 3) { seeds.nextFloat() }, 3)

        texImg = newTex(); texDepth = newTex()
        // Flat depth until the first real map lands.
        val flat = FloatArray(256 * 256) { 0.35f }
        // 256 × 256 = 65,536 samples, the size uploadDepth always declares.
        uploadDepth(flat)
        shownDepth = flat

        // The 2×2 placeholder is used when no bitmap is pending; uploadImage leaves imgW/imgH
        // alone for it.
        val first = scene.pendingBitmap.getAndSet(null)
            ?: Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).also { it.eraseColor(0x55FFFFFF) }
        uploadImage(first)

        // Reduced motion skips the spring and sweep; fade alone carries the open and close.
        if (scene.reducedMotion) { lift.snap(1f); fade = 0f; sweepDone = true }
    }

    /**
     * Compiles both stages, links them, and caches the requested uniform locations; check throws
     * with the info log, which bring-up turns into fail.
     */
    private fun program(vs: String, fs: String, into: HashMap<String, Int>, uniforms: List<String>): Int {
        fun shader(type: Int, file: String): Int {
            val src = assets.open(file).bufferedReader().use { it.readText() }
            val id = GLES30.glCreateShader(type)
            GLES30.glShaderSource(id, src)
            GLES30.glCompileShader(id)
            val ok = IntArray(1); GLES30.glGetShaderiv(id, GLES30.GL_COMPILE_STATUS, ok, 0)
            check(ok[0] != 0) { "shader: ${GLES30.glGetShaderInfoLog(id)}" }
            return id
        }
        val prog = GLES30.glCreateProgram()
        GLES30.glAttachShader(prog, shader(GLES30.GL_VERTEX_SHADER, vs))
        GLES30.glAttachShader(prog, shader(GLES30.GL_FRAGMENT_SHADER, fs))
        GLES30.glLinkProgram(prog)
        val ok = IntArray(1); GLES30.glGetProgramiv(prog, GLES30.GL_LINK_STATUS, ok, 0)
        check(ok[0] != 0) { "link: ${GLES30.glGetProgramInfoLog(prog)}" }
        for (u in uniforms) into[u] = GLES30.glGetUniformLocation(prog, u)
        return prog
    }

    /**
     * Builds a VAO with one tightly packed float attribute at location 0 (stride comps × 4 bytes)
     * and an optional index buffer; every buffer name goes into buffers for releaseGl.
     */
    private fun vao(data: FloatArray, comps: Int, indices: IntArray? = null): Int {
        val a = IntArray(1); GLES30.glGenVertexArrays(1, a, 0)
        GLES30.glBindVertexArray(a[0])
        // One name without indices, two with; b[1] is used only in the indexed case.
        val b = IntArray(2); GLES30.glGenBuffers(if (indices == null) 1 else 2, b, 0)
        // The GLES bindings need a direct, native-order buffer; rewind so the upload starts at
        // element 0.
        val fb = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(data).also { it.rewind() }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, b[0])
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, data.size * 4, fb, GLES30.GL_STATIC_DRAW)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(0, comps, GLES30.GL_FLOAT, false, comps * 4, 0)
        buffers.add(b[0])
        if (indices != null) {
            val ib = ByteBuffer.allocateDirect(indices.size * 4).order(ByteOrder.nativeOrder())
                .asIntBuffer().put(indices).also { it.rewind() }
            // Bound while the VAO is bound, so the index binding is recorded in it.
            GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, b[1])
            GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices.size * 4, ib, GLES30.GL_STATIC_DRAW)
            buffers.add(b[1])
        }
        // Unbinding keeps later buffer binds from altering this VAO.
        GLES30.glBindVertexArray(0)
        return a[0]
    }

    /**
     * Replaces the image mesh with a side × side grid from HoloMath.grid, updating the index count
     * and side to match.
     */
    private fun buildMesh(side: Int) {
        if (vaoMesh != 0) GLES30.glDeleteVertexArrays(1, intArrayOf(vaoMesh), 0)
        val (verts, idx) = HoloMath.grid(side)
        vaoMesh = vao(verts, 2, idx)
        meshCount = idx.size
        meshSide = side
    }

    /**
     * Starts with linear filtering and edge clamping; uploadImage switches the image texture to
     * mipmapped minification.
     */
    private fun newTex(): Int {
        val id = IntArray(1); GLES30.glGenTextures(1, id, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id[0])
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        return id[0]
    }

    private fun uploadImage(b0: Bitmap) {
        // Target size is capped by 2048 and by the GPU limit; the bitmap is rescaled only when the
        // fit differs from its size.
        val (tw, th) = HoloMath.fitTexture(b0.width, b0.height, 2048, scene.gpuMaxTexture)
        val b = if (tw == b0.width && th == b0.height) b0
                else Bitmap.createScaledBitmap(b0, tw, th, true)
        // GLUtils.texImage2D uploads the bitmap's own format, so non-ARGB_8888 bitmaps are
        // converted first.
        val argb = if (b.config != Bitmap.Config.ARGB_8888) b.copy(Bitmap.Config.ARGB_8888, false) else b
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texImg)
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, argb, 0)
        // Mipmaps are rebuilt on every upload to match the trilinear filter set next.
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
        // Bitmaps of 2 px or less on a side, such as the placeholder, keep the previous image size
        // in the scene.
        if (b0.width > 2 && b0.height > 2) { scene.imgW = b0.width; scene.imgH = b0.height }
    }

    /**
     * Uploads a 256 × 256 single-byte red texture; d must convert to exactly that many bytes.
     * Alignment 1 matches tightly packed one-byte rows.
     */
    private fun uploadDepth(d: FloatArray) {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texDepth)
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
        GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_R8, 256, 256, 0,
            GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, HoloDepth.toBytes(d))
    }

    private fun releaseGl() {
        // The sentinel check makes a second call, or one before bring-up, a no-op.
        if (dpy == EGL14.EGL_NO_DISPLAY) return
        try {
            // Made current again so the deletes apply to this context; any GL error is swallowed
            // so EGL teardown still runs.
            EGL14.eglMakeCurrent(dpy, surf, surf, ctx)
            GLES30.glDeleteTextures(2, intArrayOf(texImg, texDepth), 0)
            if (buffers.isNotEmpty()) GLES30.glDeleteBuffers(buffers.size, buffers.toIntArray(), 0)
            GLES30.glDeleteVertexArrays(3, intArrayOf(vaoMesh, vaoQuad, vaoPart), 0)
            for (p in listOf(progImg, progPage, progPart)) if (p != 0) GLES30.glDeleteProgram(p)
        } catch (_: Throwable) {}
        // The context is detached before the surface and context are destroyed, then the fields
        // reset to the sentinels.
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        if (surf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, surf)
        if (ctx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ctx)
        EGL14.eglTerminate(dpy)
        dpy = EGL14.EGL_NO_DISPLAY; ctx = EGL14.EGL_NO_CONTEXT; surf = EGL14.EGL_NO_SURFACE
    }

    // ---------------- Per-frame ----------------

    private val frameCb = object : Choreographer.FrameCallback {
        // Reposts itself only while running, so stop, fail or a settled close ends the loop after
        // the current frame.
        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            try { drawFrame(frameTimeNanos) } catch (t: Throwable) { fail("frame: ${t.message ?: t.javaClass.simpleName}"); return }
            if (running) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private fun drawFrame(nanos: Long) {
        // The first frame assumes 16.7 ms. A 33.4 ms gap gives dt 0.0334 s; a 200 ms stall is
        // clamped to dt 0.05 so animations don't jump.
        val frameMs = if (lastNanos == 0L) 16.7f else ((nanos - lastNanos) / 1_000_000f)
        lastNanos = nanos
        val dt = (frameMs / 1000f).coerceIn(0f, 0.05f)

        val reported = gov.frame(frameMs)
        scene.level = reported
        scene.avgFrameMs = gov.average()
        // A one-way downgrade: at level 3 or above the grid drops to meshSide(3) if larger, and
        // nothing here rebuilds it larger.
        if (reported >= 3 && meshSide > HoloMath.meshSide(3)) buildMesh(HoloMath.meshSide(3))

        /* New bitmap: re-upload; the plane stays. */
        scene.pendingBitmap.getAndSet(null)?.let { uploadImage(it) }

        /* New depth map: cross-fade over 0.6 s with a smoothstep. */
        scene.pendingDepth.getAndSet(null)?.let { nd ->
            blendFrom = shownDepth?.copyOf() ?: FloatArray(nd.size) { 0.35f }
            // depthReady switches the morph target from 0.25 to 1 below.
            blendTo = nd; blendT = 0f; scene.depthReady = true
        }
        blendTo?.let { to ->
            val from = blendFrom
            // Over 0.6 s at 60 fps, dt ≈ 0.0167 adds ≈ 0.028 per frame, about 36 frames.
            blendT = (blendT + dt / 0.6f).coerceAtMost(1f)
            val s = HoloMath.smooth(blendT)
            // Size mismatch or a finished blend uploads the target directly; otherwise a new mixed
            // array is built each frame.
            val mix = if (from != null && from.size == to.size && s < 1f)
                FloatArray(to.size) { i -> from[i] + (to[i] - from[i]) * s }
            else to
            uploadDepth(mix); shownDepth = mix
            // Clearing blendTo stops further depth uploads until the next map arrives.
            if (blendT >= 1f) { blendTo = null; blendFrom = null }
        }

        time += dt
        val open = scene.open

        /* --- Channels --- */
        if (scene.reducedMotion) {
            // A linear fade taking 0.18 s each way, in place of the spring.
            fade = if (open) (fade + dt / 0.18f).coerceAtMost(1f)
                   else (fade - dt / 0.18f).coerceAtLeast(0f)
        } else {
            lift.target = if (open) 1f else 0f
            lift.step(dt)
            fade = 1f
        }
        // lf is the open progress that drives geometry, tilt and effects; it is fixed at 1 under
        // reduced motion.
        val lf = if (scene.reducedMotion) 1f else lift.value

        // Drag and gyro add; the automatic orbit is layered on only when allowed.
        var rawYaw = scene.dragYaw + scene.gyroYaw
        var rawPitch = scene.dragPitch + scene.gyroPitch
        if (scene.autoRotate && !scene.reducedMotion) {
            val a = HoloMath.orbit(time); rawYaw += a.first; rawPitch += a.second
        }
        // Closing eases the tilt back to level.
        if (!open) { rawYaw = 0f; rawPitch = 0f }
        val maxTilt = scene.maxTilt
        yaw = HoloMath.approach(yaw, HoloMath.clampTilt(rawYaw, maxTilt), dt, 14f)
        // Pitch is never allowed past 85 degrees, whatever maxTilt is; both angles ease at rate
        // 14.
        pitch = HoloMath.approach(pitch, HoloMath.clampTilt(rawPitch, minOf(maxTilt, 85f)), dt, 14f)
        // Angular speed of the eased angles in degrees per second; it drives the chroma strength.
        val speed = if (dt > 0f) HoloMath.len(yaw - lastYaw, pitch - lastPitch) / dt else 0f
        val dYaw = yaw - lastYaw; val dPitch = pitch - lastPitch
        lastYaw = yaw; lastPitch = pitch

        // Zoom is clamped to 0.8–3 while open and eases back to 1 on close.
        zoom = HoloMath.approach(zoom, if (open) scene.zoom.coerceIn(0.8f, 3f) else 1f, dt, 12f)
        // Morph targets are 1 when open with depth, 0.25 when open without, and 0 when closed.
        morph = HoloMath.approach(morph, if (scene.depthReady && open) 1f else if (open) 0.25f else 0f, dt, 3.2f)

        // The sweep starts once the lift passes 0.55 and, with sweepDone set, never restarts.
        if (open && !sweepDone && lf > 0.55f) sweepOn = true
        if (sweepOn) { sweep += dt * 1.15f; if (sweep > 1.45f) { sweepOn = false; sweepDone = true } }

        /* --- Geometry --- */
        val target = HoloMath.floatRect(scene.imgW, scene.imgH, w, hgt)
        val r = HoloMath.lerp(scene.from, target, lf)
        // The effective rect the image occupies: the content rect scaled by zoom about its centre.
        val shown = HoloMath.R(r.cx - r.w * zoom / 2f, r.cy - r.h * zoom / 2f, r.w * zoom, r.h * zoom)
        scene.shownRect = shown
        scene.progress = lf
        // Plane centre in world units; plane sizes are measured in surface heights.
        val cx = HoloMath.toWorld(r.cx, r.cy, w, hgt)
        val planeW = r.w / hgt
        val planeH = r.h / hgt
        // lf may overshoot to 1.2 before clamping, so the lift ranges up to 0.36; at lf = 1 it is
        // 0.3.
        val lift3 = lf.coerceIn(0f, 1.2f) * 0.3f

        // Shrinks the plane by 0.65 of the lift as a fraction of camera distance, partly
        // offsetting the enlargement from moving it lift3 toward the camera.
        val effDist = (HoloMath.CAMERA_Z - lift3 * 0.65f) / HoloMath.CAMERA_Z * zoom
        // 40° vertical field of view, near plane 0.1, far plane 20.
        Matrix.perspectiveM(proj, 0, 40f, w.toFloat() / hgt, 0.1f, 20f)
        Matrix.setLookAtM(view, 0, 0f, 0f, HoloMath.CAMERA_Z, 0f, 0f, 0f, 0f, 1f, 0f)
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0)

        // Tilt rotation about the plane centre, mixed by t.
        val t = lf.coerceIn(0f, 1f)
        Matrix.setIdentityM(rot, 0)
        // Yaw about Y, then pitch about X, both scaled by t, so the small state is never tilted.
        Matrix.rotateM(rot, 0, yaw * t, 0f, 1f, 0f)
        Matrix.rotateM(rot, 0, -pitch * t, 1f, 0f, 0f)
        Matrix.setIdentityM(model, 0)
        // model = translate · rotate · scale; depth is scaled by the smaller side, so relief stays
        // proportional.
        Matrix.translateM(model, 0, cx[0], cx[1], lift3)
        Matrix.multiplyMM(tmp, 0, model, 0, rot, 0)
        Matrix.scaleM(tmp, 0, planeW * effDist, planeH * effDist, min(planeW, planeH) * effDist)
        Matrix.multiplyMM(mvp, 0, vp, 0, tmp, 0)

        GLES30.glViewport(0, 0, w, hgt)
        GLES30.glClearColor(0f, 0f, 0f, 0f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        GLES30.glEnable(GLES30.GL_BLEND)
        // ONE / ONE_MINUS_SRC_ALPHA blending expects premultiplied colour from the shaders.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // The page passes ignore depth; only the image mesh is depth-tested.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        // 35 degrees maps to ±1; yaw 17.5 gives 0.5.
        val tiltX = (yaw / 35f).coerceIn(-1f, 1f)
        val tiltY = (pitch / 35f).coerceIn(-1f, 1f)

        // Page strength fades with both the reduced-motion fade and the open progress.
        val alpha = fade * t
        // Page passes, skipped on the cutout path.
        if (!scene.cutout) {
        GLES30.glUseProgram(progPage)
        GLES30.glBindVertexArray(vaoQuad)
        GLES30.glUniformMatrix4fv(uPage["uVP"]!!, 1, false, vp, 0)
        GLES30.glUniform2f(uPage["uHalf"]!!, 0.96f * (planeW * effDist), 0.96f * (planeH * effDist))
        GLES30.glUniform2f(uPage["uTilt"]!!, tiltX, tiltY)
        GLES30.glUniform1f(uPage["uTime"]!!, time)
        // Shadow (mode 0): offset down-left, growing with the lift and shifting with the tilt.
        GLES30.glUniform3f(uPage["uCenter"]!!,
            cx[0] + (0.035f - tiltX * 0.07f) * t,
            cx[1] - (0.07f + tiltY * 0.05f) * t,
            0f)
        // Shadow quad: 0.96 of the plane half-size, expanded 1.7, softness growing from 0.03 to
        // 0.19 as t goes from 0 to 1.
        GLES30.glUniform1f(uPage["uExpand"]!!, 1.7f)
        GLES30.glUniform1f(uPage["uMode"]!!, 0f)
        GLES30.glUniform1f(uPage["uStrength"]!!, alpha)
        GLES30.glUniform1f(uPage["uSoft"]!!, 0.03f + 0.16f * t)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        // Second pass (mode 1): offset with the tilt, slightly in front of the shadow.
        GLES30.glUniform3f(uPage["uCenter"]!!, cx[0] + tiltX * 0.05f * t, cx[1] + 0.04f * tiltY * t, 0.02f)
        GLES30.glUniform2f(uPage["uHalf"]!!, planeW * effDist, planeH * effDist)
        // Mode 1 pass, at full plane size, with expansion 1.9 and strength 0.9 of alpha.
        GLES30.glUniform1f(uPage["uExpand"]!!, 1.9f)
        GLES30.glUniform1f(uPage["uMode"]!!, 1f)
        GLES30.glUniform1f(uPage["uStrength"]!!, alpha * 0.9f)
        GLES30.glUniform1f(uPage["uSoft"]!!, 0.05f + 0.06f * t)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        }

        // Image plane.
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glDepthFunc(GLES30.GL_LEQUAL)
        GLES30.glUseProgram(progImg)
        GLES30.glBindVertexArray(vaoMesh)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texImg)
        GLES30.glUniform1i(uImg["uTex"]!!, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texDepth)
        GLES30.glUniform1i(uImg["uDepth"]!!, 1)
        GLES30.glUniformMatrix4fv(uImg["uMVP"]!!, 1, false, mvp, 0)
        // Upper-left 3×3 of the rotation matrix.
        val nm = FloatArray(9).also {
            it[0] = rot[0]; it[1] = rot[1]; it[2] = rot[2]
            it[3] = rot[4]; it[4] = rot[5]; it[5] = rot[6]
            it[6] = rot[8]; it[7] = rot[9]; it[8] = rot[10]
        }
        GLES30.glUniformMatrix3fv(uImg["uRot"]!!, 1, false, nm, 0)
        GLES30.glUniform1f(uImg["uDepthAmp"]!!, 0.42f)
        GLES30.glUniform1f(uImg["uMorph"]!!, morph * t)
        GLES30.glUniform2f(uImg["uTilt"]!!, tiltX, tiltY)
        // Chroma is off when the governor disallows it or under reduced motion.
        val chroma = HoloMath.chroma(speed, gov.chroma && !scene.reducedMotion)
        // The 1e-4 floor avoids dividing by zero when still, leaving the direction near (0,0).
        val len = HoloMath.len(dYaw, dPitch).coerceAtLeast(1e-4f)
        GLES30.glUniform2f(uImg["uChromaDir"]!!, dYaw / len, -dPitch / len)
        GLES30.glUniform1f(uImg["uChroma"]!!, chroma)
        GLES30.glUniform1f(uImg["uTime"]!!, time)
        GLES30.glUniform1f(uImg["uSweep"]!!, sweep)
        GLES30.glUniform1f(uImg["uSweepAmt"]!!, if (sweepOn) 1f else 0f)
        GLES30.glUniform1f(uImg["uAlpha"]!!, fade)
        GLES30.glUniform1f(uImg["uRim"]!!, fade * t)
        // Falls back to aspect 1 while no image height is known.
        GLES30.glUniform1f(uImg["uAspect"]!!, if (scene.imgH > 0) scene.imgW.toFloat() / scene.imgH else 1f)
        GLES30.glUniform1f(uImg["uScan"]!!, t)
        GLES30.glUniform1f(uImg["uCut"]!!, if (scene.cutout) 1f else 0f)
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, meshCount, GLES30.GL_UNSIGNED_INT, 0)
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)

        // Particles, when the governor allows them.
        if (gov.particles && !scene.reducedMotion && t > 0.05f) {
            GLES30.glUseProgram(progPart)
            GLES30.glBindVertexArray(vaoPart)
            GLES30.glUniformMatrix4fv(uPart["uVP"]!!, 1, false, vp, 0)
            GLES30.glUniform3f(uPart["uCenter"]!!, cx[0], cx[1], lift3)
            GLES30.glUniform2f(uPart["uHalf"]!!, planeW * effDist, planeH * effDist)
            GLES30.glUniform1f(uPart["uTime"]!!, time)
            // Point size scales with surface height relative to 800 px.
            GLES30.glUniform1f(uPart["uPx"]!!, hgt / 800f)
            GLES30.glUniform1f(uPart["uStrength"]!!, t * 0.9f)
            GLES30.glDrawArrays(GLES30.GL_POINTS, 0, PARTICLES)
        }
        GLES30.glBindVertexArray(0)

        EGL14.eglSwapBuffers(dpy, surf)
        // The frame count is read back through the scene.
        scene.frames = scene.frames + 1

        // Settled while closed: report closed exactly once, on the main thread.
        val settled = if (scene.reducedMotion) fade <= 0f && !open
                      else lift.value < 0.004f && abs(lift.velocity) < 0.05f
        // scene.closed ensures a single report; clearing running ends the frame loop.
        if (!open && settled && !scene.closed) {
            scene.closed = true
            running = false
            android.os.Handler(android.os.Looper.getMainLooper()).post { scene.onClosed?.invoke() }
        }
    }

    companion object {
        /**
         * Sets both the particle buffer size and the point draw count.
         */
        const val PARTICLES = 64
    }
}
