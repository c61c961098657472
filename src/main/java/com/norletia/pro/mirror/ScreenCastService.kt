/*
 * Captures the device screen through a MediaProjection virtual display and streams it, together
 * with captured playback audio, to a PC on the LAN over one WebSocket at base + "/scr". Video goes
 * either as JPEG frames compressed from an ImageReader or as H.264 from a MediaCodec input
 * surface, and the virtual display's target surface is swapped between the two as h264 changes.
 * Setup, rotation polling and encoder changes run on the "nxt-cast" HandlerThread, while socket
 * callbacks, the audio loop and encoder output run on their own threads. Binary messages carry a
 * leading tag byte and text messages are JSON keyed by "t". shutdown releases everything and sets
 * closed, which stops reconnects, polling and the audio loop.
 */
package com.norletia.pro.mirror

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager
import com.norletia.pro.keepalive.KeepAlive
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** Foreground service: MediaProjection + JPEG (or H.264) frames over ws(s)://host/scr */
class ScreenCastService : Service() {
    private var proj: MediaProjection? = null
    private var reader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Current stream size after scaling in size(). checkRotate compares new sizes against it, and
     * both the ImageReader and the encoder are created at it.
     */
    private var width = 0
    private var height = 0
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var webSocket: WebSocket? = null
    /**
     * Read from the audio thread and OkHttp threads. shutdown and the "denied" message set it, and
     * it gates reconnects, rotation polling and the audio loop.
     */
    @Volatile private var closed = false
    private var base = ""                  // PC base URL
    /**
     * JPEG quality, changed by the PC's "q" message and clamped to 30..90.
     */
    private var quality = 70
    /**
     * Cap on the longer side of the stream in pixels, clamped to 640..2560 by the "q" message and
     * applied in size().
     */
    private var maxSide = 1920
    /**
     * Uptime in ms of the last JPEG sent, used to keep sends at least 33 ms apart.
     */
    private var lastFrame = 0L

    // H.264 (MediaCodec → WebCodecs VideoDecoder)
    private var encoder: MediaCodec? = null
    private var encSurface: Surface? = null
    @Volatile private var h264 = false
    /**
     * Last output buffer flagged BUFFER_FLAG_CODEC_CONFIG. It is held back and prepended to every
     * keyframe sent, so the PC can start decoding at any keyframe.
     */
    private var codecConfig: ByteArray? = null
    private var encThread: HandlerThread? = null
    private var encHandler: Handler? = null
    /**
     * H.264 target bitrate in bits per second, default 8 Mbps, with the "codec" message clamping
     * it to 2..25 Mbps.
     */
    private var bitrate = 8_000_000

    /**
     * The audio loop keeps running only while this still refers to its own AudioRecord, so
     * clearing or replacing it ends the loop.
     */
    @Volatile private var rec: AudioRecord? = null

    /**
     * The "stop" action comes from the notification button. Any other start needs the "data"
     * projection Intent and a non-empty base URL, and every path returns START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") {
            shutdown()
            stopSelf()
            return START_NOT_STICKY
        }
        val code = intent?.getIntExtra("code", 0) ?: 0
        val data = intent?.getParcelableExtra<Intent>("data")
        base = intent?.getStringExtra("base") ?: ""
        if (data == null || base.isEmpty()) {
            stopSelf(); return START_NOT_STICKY
        }
        // Puts the service in the foreground, with the media-projection type on API 29+, before
        // the projection token is used.
        showForegroundNotification()
        try {
            // Releases any earlier session first. shutdown sets closed to true, so closed is
            // cleared again before anything reads it.
            shutdown()
            closed = false
            proj = getSystemService(MediaProjectionManager::class.java)!!.getMediaProjection(code, data)
                ?: throw IllegalStateException("no projection")
            thread = HandlerThread("nxt-cast").apply { start() }
            handler = Handler(thread!!.looper)
            // Runs on the cast thread when the system or user ends the projection, and then stops
            // the whole service.
            proj!!.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { ScreenCast.set("Phone screen stopped"); shutdown(); stopSelf() }
            }, handler)
            // Order matters here: the display needs proj and handler, and connect comes last so
            // the meta sent in onOpen reports the final size and audioOn.
            startDisplay()
            startAudio(proj!!)
            connect()
            ScreenCast.running = true
            KeepAlive.setActive(applicationContext, true)
            // Auto-rotate: if the screen orientation/size changed, rebuild the virtual display
            // so the PC view always matches the device (landscape ↔ portrait).
            handler?.postDelayed(object : Runnable {
                override fun run() {
                    if (closed) return
                    checkRotate()
                    handler?.postDelayed(this, 1000)
                }
            }, 1000)
        } catch (t: Throwable) {
            // Report the failure reason instead of crashing.
            ScreenCast.set("Phone screen failed: ${t.javaClass.simpleName} ${t.message ?: ""}")
            shutdown(); stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun showForegroundNotification() {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("nxt_cast", "NxT phone screen → PC", NotificationManager.IMPORTANCE_LOW))
        // Request code 3 with the "stop" action, which routes the button press back into
        // onStartCommand.
        val stop = PendingIntent.getService(this, 3, Intent(this, ScreenCastService::class.java).setAction("stop"),
            PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, "nxt_cast")
            .setSmallIcon(android.R.drawable.ic_menu_slideshow)
            .setContentTitle("NxT PrO: phone screen → PC")
            .setContentText("Casting to PC (hotspot / Wi-Fi)")
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .setOngoing(true).build()
        // API 29+ declares the media-projection foreground type, and older versions use the
        // untyped call. Notification id 56 is used in both.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(56, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        else startForeground(56, n)
    }

    /**
     * Returns (width, height, dpi). The width and height are the full display size scaled so the
     * longer side fits maxSide, never upscaled, and rounded down to even numbers.
     */
    private fun size(): Triple<Int, Int, Int> {
        val dm = resources.displayMetrics
        val w: Int; val h: Int
        // Both branches measure the whole display including system bars. On rotation the width and
        // height swap, which is what checkRotate detects.
        if (Build.VERSION.SDK_INT >= 30) {
            val b = getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
            w = b.width(); h = b.height()
        } else {
            val tmp = DisplayMetrics()
            @Suppress("DEPRECATION") getSystemService(WindowManager::class.java)!!.defaultDisplay.getRealMetrics(tmp)
            w = tmp.widthPixels; h = tmp.heightPixels
        }
        // Example: a 1080x2400 screen with maxSide 1920 gives s = 0.8, so 864x1920. With maxSide
        // 2560, s = 1 and the size is kept.
        val s = minOf(1f, maxSide.toFloat() / maxOf(w, h))
        return Triple(((w * s).toInt() / 2) * 2, ((h * s).toInt() / 2) * 2, dm.densityDpi)
    }

    /**
     * Builds the JPEG path: the virtual display renders into the ImageReader surface, and onImage
     * runs on the cast thread for each frame.
     */
    private fun startDisplay() {
        val (w, h, dpi) = size()
        width = w; height = h
        // Two buffers combined with acquireLatestImage means older frames are skipped instead of
        // queued.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        reader!!.setOnImageAvailableListener({ onImage(it) }, handler)
        virtualDisplay = proj!!.createVirtualDisplay(
            "NxT-cast", width, height, dpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader!!.surface, null, handler
        )
    }

    /** If the device rotated / its size changed, rebuild the stream at the new size. */
    private fun checkRotate() {
        val (w, h, dpi) = size()
        if (w == width && h == height) return
        width = w; height = h
        val old = reader
        // The new reader is attached before the old one is closed, so the display never targets a
        // closed surface.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        reader!!.setOnImageAvailableListener({ onImage(it) }, handler)
        try {
            virtualDisplay?.resize(width, height, dpi)
            virtualDisplay?.setSurface(reader!!.surface)
        } catch (_: Throwable) {}
        try { old?.close() } catch (_: Throwable) {}
        // In H.264 mode the display was just pointed at the reader. startEncoder moves it to a new
        // encoder surface at the new size.
        if (h264) startEncoder()   // encoder is bound to the old size — rebuild it
        // Tells the PC the new frame size.
        sendMeta()
    }

    /**
     * Every acquired image is closed at the end, including in H.264 mode and for dropped frames.
     * Without that, the reader's two slots would fill and frame delivery would stop.
     */
    private fun onImage(r: ImageReader) {
        val img = try { r.acquireLatestImage() } catch (_: Throwable) { null } ?: return
        if (!h264) try {
            val now = SystemClock.uptimeMillis()
            val ws = webSocket
            // Drop frames when idle or congested (discard rather than buffer → stays live).
            if (ws != null && now - lastFrame >= 33 /* ~30 fps cap */ && ws.queueSize() <= 600_000) {
                lastFrame = now
                val plane = img.planes[0]
                val pixelStride = plane.pixelStride
                // Rows can be padded past width. The bitmap is made rowStride/pixelStride wide so
                // the buffer copy lines up, then cropped. Example: width 864 with rowStride 3584
                // and pixelStride 4 gives rowPixels 896, and the bitmap is cropped back to 864.
                val rowPixels = plane.rowStride / pixelStride
                val bmp = Bitmap.createBitmap(rowPixels, img.height, Bitmap.Config.ARGB_8888)
                bmp.copyPixelsFromBuffer(plane.buffer)
                val cropped = if (rowPixels != img.width) Bitmap.createBitmap(bmp, 0, 0, img.width, img.height) else bmp
                val bos = ByteArrayOutputStream(64 * 1024)
                cropped.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                // Both bitmaps are recycled at once, since a new pair is made for every frame
                // sent.
                if (cropped !== bmp) cropped.recycle()
                bmp.recycle()
                ws.send(bos.toByteArray().toByteString())   // binary → PC renders
            }
        } catch (_: Throwable) {}
        try { img.close() } catch (_: Throwable) {}
    }

    private fun client(): OkHttpClient {
        // readTimeout 0 turns off the read timeout for the long-lived socket, and the 10 s pings
        // keep it checked.
        val b = OkHttpClient.Builder()
            .pingInterval(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .socketFactory(NoDelaySockets)   // TCP_NODELAY — no Nagle stalls on video frames
        if (base.startsWith("https")) {
            // Self-signed PC cert, but ONLY ever a LAN address — never a public internet host.
            val tm = object : X509TrustManager {
                override fun checkClientTrusted(a: Array<X509Certificate>, t: String) {}
                override fun checkServerTrusted(a: Array<X509Certificate>, t: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), null) }
            b.sslSocketFactory(ctx.socketFactory, tm)
            b.hostnameVerifier { host, _ -> MirrorActivity.isLan(host) }
        }
        return b.build()
    }

    private fun connect() {
        if (closed) return
        val wsUrl = base.replaceFirst("http", "ws").trimEnd('/') + "/scr"
        // Safety guard: refuse anything that isn't a private/LAN host (never stream to the internet).
        if (!MirrorActivity.isLan(Uri.parse(base).host)) {
            ScreenCast.set("Blocked: PC is not a LAN address"); return
        }
        ScreenCast.set("Connecting phone screen → $base …")
        // Listener methods run on OkHttp threads, so anything touching the display or encoder is
        // posted to the cast thread.
        webSocket = client().newWebSocket(Request.Builder().url(wsUrl).build(), object : WebSocketListener() {
            // The hello message goes first, then meta, so the PC has the PIN before any frames
            // arrive.
            override fun onOpen(ws: WebSocket, response: Response) {
                // hello message carries the PIN
                ws.send(JSONObject().put("t", "hello").put("role", "phone")
                    .put("name", Build.MODEL).put("pin", ScreenCast.pin).toString())
                sendMeta()
                ScreenCast.set("✅ Phone screen live on PC" +
                    (if ((ScreenCast.audio).isNotEmpty()) " · ${ScreenCast.audio}" else ""))
            }
            // Text that is not JSON is ignored, and so is an unknown "t" value.
            override fun onMessage(ws: WebSocket, text: String) {
                val msg = try { JSONObject(text) } catch (_: Throwable) { return }
                when (msg.optString("t")) {
                    "q" -> {
                        // Keys that are missing keep their current value. Example:
                        // {"t":"q","q":95,"max":4000} sets quality 90 and maxSide 2560.
                        quality = msg.optInt("q", quality).coerceIn(30, 90)
                        maxSide = msg.optInt("max", maxSide).coerceIn(640, 2560)
                        handler?.post { checkRotate() }
                    }
                    "key" -> handler?.post { keyFrame() }   // request an instant keyframe
                    "codec" -> handler?.post {
                        if (msg.optString("v") == "h264") {
                            // "v" = "h264" switches to the encoder, and any other value switches
                            // back to JPEG.
                            bitrate = msg.optInt("br", bitrate).coerceIn(2_000_000, 25_000_000)
                            val ok = startEncoder()
                            // When the encoder cannot start, the mode goes back to JPEG with the
                            // display on the reader.
                            if (!ok) { h264 = false; virtualDisplay?.setSurface(reader?.surface) }
                        } else stopEncoder()
                    }
                    "in" -> ScreenCast.inputSink?.invoke(msg)    // DeX touch/key from the PC
                    "stop" -> { ScreenCast.set("PC stopped phone screen"); handler?.post { shutdown(); stopSelf() } }
                    "denied" -> {
                        // Wrong PIN — stop everything and let the UI ask for the PIN again.
                        closed = true
                        ScreenCast.set("❌ Wrong PIN — enter the PIN shown on the PC screen")
                        // onDenied is invoked on the main thread.
                        Handler(Looper.getMainLooper()).post { ScreenCast.onDenied?.invoke() }
                        handler?.post { shutdown(); stopSelf() }
                    }
                }
            }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                // The identity check skips callbacks from a socket that was already replaced or
                // cleared by shutdown.
                if (webSocket !== ws) return
                webSocket = null
                ScreenCast.set("PC link lost (${t.javaClass.simpleName}) — retrying… " +
                    "Same Wi-Fi / VPN off / PC firewall YES")
                // Retries after 2 s on the cast thread. connect returns early if closed was set in
                // the meantime.
                handler?.postDelayed({ connect() }, 2000)
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (webSocket !== ws) return
                webSocket = null
                // A close after shutdown does not get this far, because shutdown clears webSocket
                // before the callback arrives.
                if (!closed) handler?.postDelayed({ connect() }, 2000)
            }
        })
    }

    /** Desktop/media audio (Android 10+). Sent to PC over the same /scr socket (0x41 prefix). */
    @Volatile var audioOn = false
    /**
     * Captures playback audio with media, game or unknown usage through the projection. It needs
     * API 29+ and RECORD_AUDIO, and its outcome is stored as text in ScreenCast.audio for the
     * status shown in onOpen.
     */
    private fun startAudio(p: MediaProjection) {
        if (Build.VERSION.SDK_INT < 29) { ScreenCast.audio = "no sound (Android < 10)"; return }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ScreenCast.audio = "no sound (mic/audio permission off)"; return
        }
        try {
            val cfg = AudioPlaybackCaptureConfiguration.Builder(p)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build()
            val fmt = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build()
            val minBuf = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            rec = AudioRecord.Builder().setAudioFormat(fmt)
                .setBufferSizeInBytes(maxOf(minBuf, 240 * 4 * 4) * 4).setAudioPlaybackCaptureConfig(cfg).build()
            val self = rec!!
            self.startRecording()
            audioOn = true
            ScreenCast.audio = "sound on"
            Thread {
                try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) } catch (_: Throwable) {}
                // 480 frames * 2 channels * 2 bytes is 1920 bytes, plus one tag byte, for 1921.
                val buf = ByteArray(1 + 480 * 2 * 2)      // 10 ms stereo 16-bit @ 48 kHz + tag byte
                buf[0] = 0x41
                // Ends when closed is set, when rec no longer points to this recorder, or when
                // read reports an error.
                while (!closed && rec === self) {
                    // Reads start at offset 1, so the tag byte at index 0 is never overwritten.
                    val n = try { self.read(buf, 1, buf.size - 1) } catch (_: Throwable) { -1 }
                    if (n > 0) {
                        val ws = webSocket
                        // Chunks are dropped while 400000 or more bytes are queued. copyOf(1 + n)
                        // sends only the bytes read, in a fresh array, because buf is reused.
                        if (ws != null && ws.queueSize() < 400_000) try {
                            ws.send(buf.copyOf(1 + n).toByteString())
                        } catch (_: Throwable) {}
                    }
                    // A read of zero bytes simply loops again.
                    if (n < 0) break
                }
            }.apply { name = "nxt-cast-audio" }.start()
        } catch (t: Throwable) {
            ScreenCast.audio = "no sound (" + t.javaClass.simpleName + ")"
        }
    }

    // ── H264 encoder (async MediaCodec → WebCodecs VideoDecoder on the PC) ──
    private fun getEncoderHandler(): Handler {
        // The encoder thread is created once and reused across encoder restarts. shutdown quits it
        // and clears encHandler, so the next session makes a new one.
        encHandler?.let { return it }
        // Display priority for the thread that delivers encoded frames.
        encThread = HandlerThread("nxt-cast-enc", android.os.Process.THREAD_PRIORITY_DISPLAY).apply { start() }
        return Handler(encThread!!.looper).also { encHandler = it }
    }

    /** Ask the encoder for an instant keyframe. */
    private fun keyFrame() {
        // Has no effect in JPEG mode, because encoder is null there.
        try { encoder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) } catch (_: Throwable) {}
    }

    /** Try to start hardware H.264. Returns false on any failure. */
    private fun startEncoder(): Boolean {
        stopEncoder(keepModeFlag = true)   // tear down the old encoder, KEEP h264 and the
                                           // virtual display's current surface
        return try {
            val mime = MediaFormat.MIMETYPE_VIDEO_AVC
            val format = MediaFormat.createVideoFormat(mime, width, height)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 60)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1) // keyframe every 1 s
            // Baseline: no B-frames → decodes in display order
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
            // Example: a 2560x1152 stream has a longer side over 1920 and gets level 5.2, while
            // 1920x864 gets level 4.2.
            val big = maxOf(width, height) > 1920
            format.setInteger(MediaFormat.KEY_LEVEL, if (big) MediaCodecInfo.CodecProfileLevel.AVCLevel52 else MediaCodecInfo.CodecProfileLevel.AVCLevel42)
            // If the screen stops changing, re-send the last frame every 100 ms.
            format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000L)
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
            if (Build.VERSION.SDK_INT >= 30)
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)   // low-latency encoding
            format.setInteger(MediaFormat.KEY_PRIORITY, 0)             // realtime priority
            try { format.setInteger("max-bframes", 0) } catch (_: Throwable) {}   // no B-frames anywhere
            val enc = MediaCodec.createEncoderByType(mime)
            encoder = enc   // stored at once so a failed configure/start is released
            enc.setCallback(object : MediaCodec.Callback() {
                                override fun onInputBufferAvailable(mc: MediaCodec, i: Int) {}
                                // Runs on the encoder thread. Each sent message is one tag byte,
                                // one keyframe flag byte, the codec config (keyframes only) and
                                // the frame. Example: a 50000-byte keyframe with a 30-byte config
                                // becomes a 50032-byte message.
                                override fun onOutputBufferAvailable(mc: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                                    try {
                                        val out: ByteBuffer? = mc.getOutputBuffer(index)
                                        if (out != null && info.size > 0) {
                                            out.position(info.offset); out.limit(info.offset + info.size)
                                            val n = info.size
                                            val data = ByteArray(n); out.get(data)
                                            // Config buffers are stored only, never sent on their
                                            // own.
                                            val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                                            if (isConfig) {
                                                codecConfig = data
                                            } else {
                                                val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                                                val ws = webSocket
                                                // P-frames are dropped while the socket is backed up;
                                                // keyframes are always sent, with the codec config prepended.
                                                if (ws != null && (key || ws.queueSize() < 700_000)) {
                                                    // Before any config buffer has arrived, keyframes go
                                                    // out without one.
                                                    val cfg = if (key) (codecConfig ?: ByteArray(0)) else ByteArray(0)
                                                    val f = ByteArray(2 + cfg.size + n)
                                                    f[0] = 0x56; f[1] = (if (key) 0x01 else 0x00).toByte()
                                                    System.arraycopy(cfg, 0, f, 2, cfg.size)
                                                    System.arraycopy(data, 0, f, 2 + cfg.size, n)
                                                    ws.send(f.toByteString())
                                                }
                                            }
                                        }
                                    } catch (_: Throwable) {
                                    } finally {
                                        // Released in finally, on every path, so the codec never
                                        // runs out of output buffers.
                                        try { mc.releaseOutputBuffer(index, false) } catch (_: Throwable) {}
                                    }
                                }
                                override fun onOutputFormatChanged(mc: MediaCodec, f: MediaFormat) {}
                                override fun onError(mc: MediaCodec, e: MediaCodec.CodecException) {
                                    // Posted to the cast thread, where stopEncoder moves the
                                    // display back to the reader and clears h264.
                                    handler?.post { stopEncoder() }   // fall back to JPEG
                                }
                            }, getEncoderHandler())
            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val surface = enc.createInputSurface()
            enc.start()
            // h264 becomes true only after start succeeds, so onImage keeps sending JPEG until
            // then.
            encoder = enc; encSurface = surface; h264 = true
            virtualDisplay?.setSurface(surface)
            // Sends meta with "codec" set to "h264" and the current size.
            sendMeta()
            true
        } catch (t: Throwable) {
            // The default call clears h264 and points the display back at the ImageReader.
            stopEncoder()
            false
        }
    }

    /**
     * keepModeFlag is passed as true only by startEncoder, which sets the mode and the display
     * surface itself afterwards. Other callers also restore JPEG mode.
     */
    private fun stopEncoder(keepModeFlag: Boolean = false) {
        if (!keepModeFlag) {
            h264 = false
            try { virtualDisplay?.setSurface(reader?.surface) } catch (_: Throwable) {}
        }
        // Clearing codecConfig keeps a new encoder's keyframes from carrying the old encoder's
        // config.
        val e = encoder; encoder = null; codecConfig = null
        try { e?.stop() } catch (_: Throwable) {}
        try { e?.release() } catch (_: Throwable) {}
        try { encSurface?.release() } catch (_: Throwable) {}
        encSurface = null
    }

    /**
     * Does nothing when no socket is open, and send errors are swallowed. "dex" reports whether an
     * input sink is set, and "canH264" is always true.
     */
    private fun sendMeta() {
        try {
            webSocket?.send(JSONObject().put("t", "meta").put("w", width).put("h", height)
                .put("dex", ScreenCast.inputSink != null).put("audio", audioOn)
                .put("codec", if (h264) "h264" else "jpeg").put("canH264", true).toString())
        } catch (_: Throwable) {}
    }

    /**
     * Safe to call more than once, since every step handles null and errors. closed is set first
     * so loops and reconnects stop. Clearing webSocket makes late socket callbacks fail their
     * identity check, and rec = null ends the audio loop.
     */
    private fun shutdown() {
        closed = true
        ScreenCast.running = false
        try { webSocket?.close(1000, "bye") } catch (_: Throwable) {}
        webSocket = null
        val r = rec; rec = null; audioOn = false
        try { r?.stop() } catch (_: Throwable) {}
        try { r?.release() } catch (_: Throwable) {}
        // The display is released before the encoder and reader, so it stops rendering into
        // surfaces that are about to be freed.
        try { virtualDisplay?.release() } catch (_: Throwable) {}
        virtualDisplay = null
        stopEncoder()
        try { reader?.close() } catch (_: Throwable) {}
        reader = null
        try { proj?.stop() } catch (_: Throwable) {}
        proj = null
        try { thread?.quitSafely() } catch (_: Throwable) {}
        thread = null
        try { encThread?.quitSafely() } catch (_: Throwable) {}
        encThread = null; encHandler = null
        KeepAlive.setActive(applicationContext, false)
    }

    /**
     * Runs shutdown again, which is harmless after an earlier shutdown.
     */
    override fun onDestroy() { shutdown(); ScreenCast.set("Phone screen off"); super.onDestroy() }
    /**
     * Started-only service, so binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
