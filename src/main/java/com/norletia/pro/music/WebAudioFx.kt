/*
 * Drives an in-page Web Audio effects chain for media playing in a WebView, and provides offline
 * loudness and distortion helpers. The extra settings live in one state flow. params merges them
 * with the engine State into a JSON object whose keys the injected script reads into P. The host
 * then calls window.__avFx with 'start' to pick the playing media element and build the graph,
 * 'set' to apply new params, 'poll' for levels and status, and 'off' to bypass, and verdict turns
 * a poll result into ok, drm or none. Headphone EQ profiles are kept in shared preferences under a
 * device string, while loudChain, thdPercent and peak work on plain float arrays apart from the
 * WebView.
 */
package com.norletia.pro.music

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebView-based Web Audio FX: the injected JS bridge, the params it reads, and offline DSP helpers.
 */
object WebAudioFx {

    // ── Extras state ──

    data class Extras(
        val spatial8d: Boolean = false,
        val karaoke: Boolean = false,
        val subHarmonic: Int = 0,          // 0-10
        val night: Boolean = false,
        val autoEq: Boolean = false,
        val preservePitch: Boolean = true,
        val loopA: Double = -1.0,          // seconds; <0 = off
        val loopB: Double = -1.0,
        val crossfadeSec: Int = 0,
        val headphone: String = "",        // headphone profile key
        val boostDb: Int = 0,              // 0..24 dB boost
        val reverbLevel: Int = 0,
    )

    /**
     * The setters below all go through update, which passes the current value to f and publishes
     * the returned copy, so collectors of extras see each change.
     */
    private val _extras = MutableStateFlow(Extras())
    val extras: StateFlow<Extras> = _extras
    fun update(f: (Extras) -> Extras) { _extras.value = f(_extras.value) }
    fun setSpatial8d(on: Boolean) = update { it.copy(spatial8d = on) }
    fun setKaraoke(on: Boolean) = update { it.copy(karaoke = on) }
    fun setNight(on: Boolean) = update { it.copy(night = on) }
    fun setAutoEq(on: Boolean) = update { it.copy(autoEq = on) }
    /**
     * The crossfade length is truncated to whole seconds, so 2.7 becomes 2; the bridge reads it as
     * xf.
     */
    fun setCrossfade(sec: Float) = update { it.copy(crossfadeSec = sec.toInt()) }
    fun cycleLoop() = update(WebFxLoopToggle)
    fun setSubHarmonic(v: Float) = update(WebFxBassExtras(v))
    /**
     * This value is truncated but not clamped here; params clamps the larger of it and the
     * engine's pro boost to 0..BOOST_MAX_DB.
     */
    fun setBoostDb(v: Float) = update { it.copy(boostDb = v.toInt()) }

    // ── Hosts treated as DRM-protected media origins ──

    val DRM_HOSTS = setOf(
        "open.spotify.com", "spotify.com",
        "music.apple.com", "tidal.com", "listen.tidal.com",
        "netflix.com", "primevideo.com", "hotstar.com",
        "disneyplus.com", "music.amazon.com", "music.amazon.in", "jiocinema.com", "sonyliv.com",
        "zee5.com", "max.com", "hulu.com",
    )

    fun isDrmHost(host: String): Boolean {
        val h = host.lowercase().removePrefix("www.")
        // A host matches when it equals an entry or ends with a dot plus the entry, so subdomains
        // match, but a longer name that merely ends with the same letters without the dot does
        // not.
        return DRM_HOSTS.any { h == it || h.endsWith(".$it") }
    }

    // ── Auto-EQ: genre from text → a preset name ──

    fun genreOf(text: String): String? {
        val t = text.lowercase()
        // The branches are tested top to bottom and the first match wins, so text containing both
        // remix and rap is Electronic; the \b anchors keep words such as trapped or poppy from
        // matching.
        return when {
            Regex("\\b(edm|house|techno|trance|dubstep|drum ?& ?bass|dnb|remix|bass boosted)\\b").containsMatchIn(t) -> "Electronic"
            Regex("\\b(hip ?hop|rap|trap|drill)\\b").containsMatchIn(t) -> "Hip-Hop"
            Regex("\\b(rock|metal|punk|grunge)\\b").containsMatchIn(t) -> "Rock"
            Regex("\\b(jazz|blues|swing)\\b").containsMatchIn(t) -> "Jazz"
            Regex("\\b(classical|symphony|concerto|sonata|orchestra|piano)\\b").containsMatchIn(t) -> "Classical"
            // Spoken-word terms map to the Vocal name, and they win only when none of the music
            // genres above matched.
            Regex("\\b(podcast|interview|talk|news|audiobook|lecture)\\b").containsMatchIn(t) -> "Vocal"
            Regex("\\b(acoustic|unplugged|folk)\\b").containsMatchIn(t) -> "Acoustic"
            Regex("\\b(pop|bollywood|k-?pop)\\b").containsMatchIn(t) -> "Pop"
            else -> null
        }
    }

    /** The preset that auto-EQ should apply, or null if nothing matches. */
    fun autoPreset(text: String): MusicPro.EqPreset? {
        val g = genreOf(text) ?: return null
        // An exact case-insensitive name match comes first; otherwise the first preset whose name
        // contains the genre's first four letters is used, so Hip-Hop falls back to any name
        // containing Hip-, ignoring case.
        return MusicPro.PRESETS.firstOrNull { it.name.equals(g, true) }
            ?: MusicPro.PRESETS.firstOrNull { it.name.contains(g.take(4), true) }
    }

    // ── Headphone profiles: per-device EQ memory (device key → gains + boost) ──

    private const val PREFS = "webfx_hp"

    /**
     * Highest boost in dB; decodeProfile and params clamp to it.
     */
    const val BOOST_MAX_DB = 24

    fun saveProfile(ctx: Context, device: String, gains: List<Float>, boostDb: Int) {
        // Nothing is stored under a blank key, which is what outputDevice yields when no headphone
        // output is found.
        if (device.isBlank()) return
        // The value is stored as the encoded gains, a pipe, then the boost integer, which is the
        // form decodeProfile splits; apply writes asynchronously.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(device, MusicPro.encodeGains(gains) + "|" + boostDb).apply()
    }

    /** null = no saved profile for this headphone. */
    fun profile(ctx: Context, device: String): Pair<List<Float>, Int>? {
        // A missing key returns null before any decoding, but a stored malformed value can still
        // yield null from decodeProfile.
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(device, null) ?: return null
        return decodeProfile(s)
    }

    fun decodeProfile(s: String): Pair<List<Float>, Int>? {
        val parts = s.split('|')
        // Anything other than exactly one pipe is rejected.
        if (parts.size != 2) return null
        // A non-numeric boost reads as 0 and an out-of-range boost is clamped, so a stored 30
        // comes back as 24 and -3 as 0.
        return MusicPro.decodeGains(parts[0]) to (parts[1].toIntOrNull() ?: 0).coerceIn(0, BOOST_MAX_DB)
    }

    /** Product name of the first wired/Bluetooth/USB headphone output, or "" if none. */
    fun outputDevice(ctx: Context): String {
        // Any exception while querying the audio service yields an empty string through the catch.
        return try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            // Only the first output of the four listed headphone types is taken; speakers and
            // other outputs are ignored.
            val dev = am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type in intArrayOf(
                    android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES, android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, android.media.AudioDeviceInfo.TYPE_USB_HEADSET) }
            // A device without a product name also yields an empty string.
            dev?.productName?.toString() ?: ""
        } catch (_: Throwable) { "" }
    }

    // ── Pipeline params: everything the injected bridge reads, serialized to JSON ──

    fun params(st: MusicEngine.State, x: Extras, boostDb: Int = maxOf(st.pro.boostDb, x.boostDb)): JSONObject = JSONObject().apply {
        // By default the boost is the larger of the engine's pro boost and the extras boost. The
        // keys below must match the names the injected script reads from P.
        val dj = st.dj
        // With EQ off, ten zero gains are sent, one for each of the bridge's ten band filters, so
        // apply flattens them instead of leaving the old gains in place.
        put("eq", JSONArray().apply { (if (st.pro.eqOn) st.pro.gains else List(10) { 0f }).forEach { put(it.toDouble()) } })
        // The bass knob is scaled by 1.2 and becomes the gain in dB of the bridge's 110 Hz
        // low-shelf filter; treble and vocal are likewise scaled onto the 6 kHz high-shelf and 2.5
        // kHz peaking filters.
        put("bass", dj.knobs.bass * 1.2)
        put("treble", dj.knobs.treble * 0.9)
        put("vocal", (dj.knobs.vocal * 0.8))               // karaoke is its own bypass in the bridge
        // The range 0..10 maps to 0.0..1.0. The bridge uses 0.8 times this as the sub-harmonic mix
        // gain and 6 times it in its headroom sum, so a setting of 10 gives gain 0.8 and counts as
        // 6 dB.
        put("sub", (x.subHarmonic.coerceIn(0, 10)) / 10.0)
        // With karaoke on, the bridge mutes the dry path and passes only the left-minus-right mix,
        // which cancels content that is equal in both channels.
        put("karaoke", x.karaoke)
        // This flag enables the 0.12 Hz auto-pan oscillator, and while it is on the balance value
        // is not applied.
        put("d8", x.spatial8d)
        // Negative reverb is floored at 0. The bridge sets the wet gain to 0.12 per step, capped
        // at 0.6, so 3 gives 0.36 and 5 or more gives 0.6.
        put("reverb", dj.knobs.reverb.coerceAtLeast(0))
        put("width", dj.knobs.width / 10.0)
        put("bal", dj.knobs.balance)
        put("night", x.night)
        // The boost is clamped to 0..24 dB. The bridge subtracts half of the largest of the EQ
        // gains, bass and 6×sub as headroom, so boost 12 with a largest EQ gain of 6 sets its gain
        // node to 9 dB, about 2.82×, ahead of the compressor.
        put("boost", boostDb.coerceIn(0, BOOST_MAX_DB))
        put("ceil", CEILING_DB)                            // limiter ceiling in dBFS
        // The bridge changes playbackRate only when this value is non-zero and differs from the
        // current rate by more than 0.001, and it applies pp to pitch preservation at the same
        // time.
        put("rate", dj.tempo)
        put("pp", x.preservePitch)
        // The bridge seeks back to la when playback reaches lb, but only while lb > la and la >=
        // 0, so the -1 defaults leave looping off.
        put("la", x.loopA)
        put("lb", x.loopB)
        // After the tracked element ends, the bridge ramps its gain from near silence up to the
        // boost level over this many seconds; 0 skips the ramp.
        put("xf", x.crossfadeSec)
    }

    // The injected JS (WebAudio graph + message bridge): window.__avFx(op, params) returns a status
    // string or, for "poll", a JSON string.
    const val JS = "(function(){if(window.__avFx)return;var C=null,src=null,el=null,N={},on=0,drm=0,silent=0,quiet=0,P={},wl=0,xfT=0;\nvar HZ=[31,62,125,250,500,1000,2000,4000,8000,16000];\nfunction pick(){var m=Array.prototype.slice.call(document.querySelectorAll('video,audio'));m.sort(function(a,b){return (b.paused?0:2)+(b.duration>0?1:0)-((a.paused?0:2)+(a.duration>0?1:0))});return m[0]||null}\nfunction ir(sec,decay){var r=C.sampleRate,n=Math.max(1,Math.floor(r*sec)),b=C.createBuffer(2,n,r);for(var c=0;c<2;c++){var d=b.getChannelData(c);for(var i=0;i<n;i++)d[i]=(Math.random()*2-1)*Math.pow(1-i/n,decay)}return b}\nfunction curve(){var n=1024,c=new Float32Array(n);for(var i=0;i<n;i++){var x=i*2/n-1;c[i]=Math.abs(x)*0.9-0.3*x*x}return c}\nvar LIM=\"class L extends AudioWorkletProcessor{constructor(){super();this.la=Math.max(1,Math.round(sampleRate*0.005));this.b=[];this.g=1;this.c=Math.pow(10,-1/20);this.port.onmessage=e=>{this.c=Math.pow(10,e.data/20)}}process(i,o){var I=i[0],O=o[0];if(!I||!I.length)return true;var n=I[0].length,ch=I.length,la=this.la,c=this.c;for(var k=0;k<ch;k++)if(!this.b[k])this.b[k]=new Float32Array(la+n*2);for(var s=0;s<n;s++){var pk=0;for(var k=0;k<ch;k++){var a=Math.abs(I[k][s]);if(a>pk)pk=a}this.q=this.q||[];this.q.push(pk);for(var k=0;k<ch;k++){this.b[k].copyWithin(0,1);this.b[k][la]=I[k][s]}if(this.q.length>la+1)this.q.shift();var m=0;for(var j=0;j<this.q.length;j++)if(this.q[j]>m)m=this.q[j];var t=m>c?c/m:1;this.g=t<this.g?t:(0.9995*this.g+0.0005*t);for(var k=0;k<O.length;k++){var v=this.b[k%ch][0]*this.g;O[k][s]=v>c?c:(v<-c?-c:v)}}return true}}registerProcessor('nxt-lim',L)\";\nfunction build(){C=new (window.AudioContext||window.webkitAudioContext)();src=el.__avSrc=C.createMediaElementSource(el);\nN.eq=HZ.map(function(f,i){var b=C.createBiquadFilter();b.type=i==0?'lowshelf':(i==9?'highshelf':'peaking');b.frequency.value=f;b.Q.value=1.1;return b});\nN.bass=C.createBiquadFilter();N.bass.type='lowshelf';N.bass.frequency.value=110;N.treb=C.createBiquadFilter();N.treb.type='highshelf';N.treb.frequency.value=6000;\nN.voc=C.createBiquadFilter();N.voc.type='peaking';N.voc.frequency.value=2500;N.voc.Q.value=0.9;\nvar last=src;N.eq.concat([N.bass,N.treb,N.voc]).forEach(function(n){last.connect(n);last=n});\n/* sub-harmonic: low band \u2192 full-wave shaper \u2192 lowpass \u2192 mixed in */\nN.subLp=C.createBiquadFilter();N.subLp.type='lowpass';N.subLp.frequency.value=120;N.subSh=C.createWaveShaper();N.subSh.curve=curve();N.subLp2=C.createBiquadFilter();N.subLp2.type='lowpass';N.subLp2.frequency.value=70;N.subG=C.createGain();N.subG.gain.value=0;\nlast.connect(N.subLp);N.subLp.connect(N.subSh);N.subSh.connect(N.subLp2);N.subLp2.connect(N.subG);\n/* karaoke: L-R (vocals in the centre cancel) */\nN.sp=C.createChannelSplitter(2);N.mg=C.createChannelMerger(2);N.inv=C.createGain();N.inv.gain.value=-1;N.kar=C.createGain();N.kar.gain.value=0;N.dry=C.createGain();\nlast.connect(N.sp);N.sp.connect(N.mg,0,0);N.sp.connect(N.mg,0,1);N.sp.connect(N.inv,1);N.inv.connect(N.mg,0,0);N.inv.connect(N.mg,0,1);\nN.mg.connect(N.kar);last.connect(N.dry);N.mix=C.createGain();N.dry.connect(N.mix);N.kar.connect(N.mix);N.subG.connect(N.mix);\n/* 8D: auto-pan LFO + balance */\nN.pan=C.createStereoPanner();N.lfo=C.createOscillator();N.lfo.frequency.value=0.12;N.lfoG=C.createGain();N.lfoG.gain.value=0;N.lfo.connect(N.lfoG);N.lfoG.connect(N.pan.pan);N.lfo.start();N.mix.connect(N.pan);\n/* reverb send */\nN.conv=C.createConvolver();N.conv.buffer=ir(2.2,3);N.wet=C.createGain();N.wet.gain.value=0;N.post=C.createGain();N.pan.connect(N.post);N.pan.connect(N.conv);N.conv.connect(N.wet);N.wet.connect(N.post);\n/* night mode compressor, gain staging, soft-knee compressor, limiter */\nN.night=C.createDynamicsCompressor();N.night.threshold.value=0;N.night.ratio.value=1;N.night.knee.value=20;\nN.gain=C.createGain();N.comp=C.createDynamicsCompressor();N.comp.threshold.value=-12;N.comp.knee.value=12;N.comp.ratio.value=3;N.comp.attack.value=0.003;N.comp.release.value=0.12;\nN.post.connect(N.night);N.night.connect(N.gain);N.gain.connect(N.comp);\nN.an=C.createAnalyser();N.an.fftSize=2048;src.connect(N.an);\nN.fb=C.createDynamicsCompressor();N.fb.threshold.value=-1.5;N.fb.knee.value=0;N.fb.ratio.value=20;N.fb.attack.value=0.001;N.fb.release.value=0.05;\nN.comp.connect(N.fb);N.fb.connect(C.destination);N.lim=N.fb;N.oa=C.createAnalyser();N.oa.fftSize=2048;N.fb.connect(N.oa);\n/* lookahead brickwall worklet (CSP may forbid blob: \u2192 the compressor limiter above stays) */\ntry{var u=URL.createObjectURL(new Blob([LIM],{type:'application/javascript'}));C.audioWorklet.addModule(u).then(function(){var w=new AudioWorkletNode(C,'nxt-lim',{outputChannelCount:[2]});N.comp.disconnect();N.comp.connect(N.fb);N.fb.disconnect(C.destination);N.fb.connect(w);w.connect(C.destination);N.fb.disconnect(N.oa);w.connect(N.oa);N.w=w;wl=1;apply()}).catch(function(){})}catch(e){}\ndocument.addEventListener('timeupdate',function(e){if(e.target===el&&P.lb>P.la&&P.la>=0&&el.currentTime>=P.lb)el.currentTime=P.la},true);\ndocument.addEventListener('ended',function(e){if(e.target===el&&P.xf>0){N.gain.gain.setValueAtTime(0.0001,C.currentTime);N.gain.gain.exponentialRampToValueAtTime(db(P.boost||0),C.currentTime+P.xf)}},true);\n}\nfunction db(v){return Math.pow(10,v/20)}\nfunction apply(){if(!C)return;var t=C.currentTime,p=P;(p.eq||[]).forEach(function(g,i){N.eq[i].gain.setTargetAtTime(g,t,0.03)});\nN.bass.gain.setTargetAtTime(p.bass||0,t,0.03);N.treb.gain.setTargetAtTime(p.treble||0,t,0.03);N.voc.gain.setTargetAtTime(p.karaoke?0:(p.vocal||0),t,0.03);\nN.subG.gain.setTargetAtTime((p.sub||0)*0.8,t,0.05);N.kar.gain.setTargetAtTime(p.karaoke?1:0,t,0.05);N.dry.gain.setTargetAtTime(p.karaoke?0:1,t,0.05);\nN.lfoG.gain.setTargetAtTime(p.d8?0.95:0,t,0.1);if(!p.d8)N.pan.pan.setTargetAtTime(p.bal||0,t,0.05);N.wet.gain.setTargetAtTime(p.reverb?Math.min(0.6,0.12*p.reverb):0,t,0.05);\nN.night.threshold.setTargetAtTime(p.night?-30:0,t,0.05);N.night.ratio.setTargetAtTime(p.night?6:1,t,0.05);\n/* gain staging: EQ/bass headroom subtracted so the boost hits the compressor, not the DAC */\nvar hr=Math.max(0,Math.max.apply(null,(p.eq||[0]).concat([p.bass||0,(p.sub||0)*6])))*0.5;N.gain.gain.setTargetAtTime(db((p.boost||0)-hr),t,0.05);\nif(N.w)N.w.port.postMessage(p.ceil||-1);\nif(p.rate&&Math.abs(el.playbackRate-p.rate)>0.001){el.preservesPitch=p.pp!==false;el.webkitPreservesPitch=p.pp!==false;el.playbackRate=p.rate}}\nfunction off(){on=0;try{if(src){src.disconnect();src.connect(C.destination)}}catch(e){}try{N.lfo&&N.lfo.stop()}catch(e){}}\nvar buf=new Float32Array(2048);\nfunction check(){if(!on||!el||!N.an)return;if(el.mediaKeys){drm=1;off();return}if(el.paused||el.muted||el.volume==0){quiet=0;return}N.an.getFloatTimeDomainData(buf);var m=0;for(var i=0;i<buf.length;i+=4){var a=Math.abs(buf[i]);if(a>m)m=a}if(m<1e-5){quiet++;if(quiet>=6){silent=1;off()}}else quiet=0}\nsetInterval(check,250);\n/*3.8.7(#3): YouTube swaps / re-creates the <video> on SPA navigation and suspends the context \u2014 follow the element*/\nfunction reattach(){try{if(!on||!C)return;var e2=pick();if(!e2||e2===el||e2.mediaKeys)return;var s2=e2.__avSrc||(e2.__avSrc=C.createMediaElementSource(e2));try{src.disconnect()}catch(x){}try{src.connect(C.destination)}catch(x){}el=e2;src=s2;try{src.disconnect()}catch(x){}src.connect(N.eq[0]);src.connect(N.an);quiet=0;silent=0;apply()}catch(e){}}\nfunction wake(){try{if(C&&C.state!='running')C.resume()}catch(e){}}\n['pointerdown','touchend','keydown'].forEach(function(t){document.addEventListener(t,wake,true)});\ndocument.addEventListener('play',function(){wake();setTimeout(reattach,50)},true);\n['yt-navigate-finish','yt-page-data-updated','popstate'].forEach(function(t){window.addEventListener(t,function(){setTimeout(reattach,300);setTimeout(reattach,1500)},true)});\nsetInterval(reattach,1000);\nwindow.__avFx=function(c,p){try{\nif(c=='start'){if(on)return 'on';el=pick();if(!el)return 'nomedia';if(el.mediaKeys){drm=1;return 'drm'}var u=el.currentSrc||el.src||'';if(!C&&u&&u.indexOf('blob:')!=0&&u.indexOf('data:')!=0&&new URL(u,location.href).origin!==location.origin&&!el.crossOrigin)return 'cors';if(!C){try{el.crossOrigin=el.crossOrigin||null;build()}catch(e){return 'err:'+e.message}}else{src=el.__avSrc||(el.__avSrc=C.createMediaElementSource(el));src.disconnect();src.connect(N.eq[0]);src.connect(N.an);N.lfo=C.createOscillator();N.lfo.frequency.value=0.12;N.lfo.connect(N.lfoG);N.lfo.start()}on=1;drm=0;silent=0;quiet=0;if(C.state!='running')C.resume();apply();return 'on'}\nif(c=='set'){P=p||{};apply();return 'ok'}\nif(c=='poll'){var lv=[];if(N.an&&on){var f=new Uint8Array(N.an.frequencyBinCount);N.an.getByteFrequencyData(f);for(var i=0;i<32;i++)lv.push(f[Math.floor(Math.pow(i/32,2)*f.length*0.7)])}var pk=0;if(N.oa&&on){N.oa.getFloatTimeDomainData(buf);for(var i=0;i<buf.length;i++){var a=Math.abs(buf[i]);if(a>pk)pk=a}}return JSON.stringify({pk:pk,on:on,drm:drm,silent:silent,wl:wl,viz:lv,t:el?el.currentTime:0,d:el&&isFinite(el.duration)?el.duration:0,p:el?!el.paused:false})}\nif(c=='off'){off();return 'off'}}catch(e){return 'err:'+e.message}};})();"

    /**
     * Classify a poll result: DRM or silence → "drm"; started → "ok"; anything else → "none".
     */
    fun verdict(o: org.json.JSONObject?): String = when {
        o == null -> "none"
        // The bridge sets drm when the element has media keys. It sets silent after six
        // consecutive 250 ms checks hear near-zero input while the element is playing unmuted.
        // Both switch processing off, so either case is reported as drm.
        o.optInt("drm") == 1 || o.optInt("silent") == 1 -> "drm"
        // on is the bridge's running flag, set by a successful start; a missing key reads as 0
        // through optInt.
        o.optInt("on") == 1 -> "ok"
        else -> "none"
    }

    // ── Offline boost chain: soft-knee compressor + lookahead brick-wall limiter under a dBFS ceiling ──

    const val CEILING_DB = -1.0

    /**
     * The input is boosted and compressed per sample, then each sample's ceiling gain is computed,
     * a minimum is taken over the look-ahead, and finally the gain is smoothed and the output
     * clipped. Each stage needs the whole array from the one before, and empty input returns an
     * empty array.
     */
    fun loudChain(x: FloatArray, sr: Int, boostDb: Double, ceilDb: Double = CEILING_DB, lookaheadMs: Double = 5.0): FloatArray {
        // Decibels convert to linear here: 12 dB gives about 3.98, and the -1 dB ceiling gives
        // about 0.891.
        val g = Math.pow(10.0, boostDb / 20.0)
        val ceil = Math.pow(10.0, ceilDb / 20.0)
        // The look-ahead in samples is at least 1; 48000 Hz and 5 ms give 240.
        val la = Math.max(1, (sr * lookaheadMs / 1000.0).toInt())
        val atk = Math.exp(-1.0 / (0.002 * sr))
        // This per-sample release coefficient has a 120 ms time constant and is used when the
        // limiter gain recovers.
        val rel = Math.exp(-1.0 / (0.12 * sr))
        // Soft-knee downward compressor (3:1 above -12 dBFS, 12 dB knee) ahead of the limiter,
        // so the limiter only catches what the compressor can't.
        val cThr = -12.0; val cRatio = 3.0; val knee = 12.0
        var env = 0.0; var cg = 1.0
        val boosted = DoubleArray(x.size)
        for (i in x.indices) {
            val s = x[i] * g
            val mag = Math.abs(s.toDouble())
            // Rising input moves the envelope by 1.1% of the gap per sample, since 0.999·env +
            // 0.001·mag + 0.01·(mag−env) equals env + 0.011·(mag−env); falling input decays by
            // 0.05% of the gap.
            env = if (mag > env) 0.999 * env + 0.001 * mag + (mag - env) * 0.01 else 0.9995 * env + 0.0005 * mag
            // This is the envelope's level in dB above the -12 dB threshold; the 1e-9 floor keeps
            // silence finite at -180 dB.
            val over = 20 * Math.log10(Math.max(env, 1e-9)) - cThr
            // The reduction in dB is zero below the knee, two thirds of the excess above it, and a
            // quadratic blend inside that meets both ends: over 0 gives 1 dB, over 6 gives 4 dB,
            // and an envelope at 0 dBFS (over 12) gives 8 dB.
            val red = when {
                over <= -knee / 2 -> 0.0
                over >= knee / 2 -> over * (1 - 1 / cRatio)
                else -> (1 - 1 / cRatio) * Math.pow(over + knee / 2, 2.0) / (2 * knee)
            }
            val tg = Math.pow(10.0, -red / 20.0)
            // The compressor gain eases toward its target faster when reducing (0.5% of the gap
            // per sample) than when recovering (0.05%).
            cg = if (tg < cg) 0.995 * cg + 0.005 * tg else 0.9995 * cg + 0.0005 * tg
            boosted[i] = s * cg
        }
        // target gain per sample: just enough to bring that sample under the ceiling.
        val tgt = DoubleArray(x.size) { i -> if (Math.abs(boosted[i]) > ceil) ceil / Math.abs(boosted[i]) else 1.0 }
        // sliding-window MIN of the target over the look-ahead span, so the gain can start
        // dropping before the peak arrives.
        val mn = DoubleArray(x.size)
        // The deque holds indices whose tgt values increase from front to back. Scanning
        // backwards, its front is the minimum of tgt over t..t+la, and each index enters and
        // leaves once, so the pass is linear.
        val dq = ArrayDeque<Int>()
        for (t in x.indices.reversed()) {
            // A later index with an equal or larger target can never be the minimum again once t
            // is in the window.
            while (dq.isNotEmpty() && tgt[dq.last()] >= tgt[t]) dq.removeLast()
            dq.addLast(t)
            // Indices beyond the look-ahead span are dropped from the front.
            while (dq.first() > t + la) dq.removeFirst()
            mn[t] = tgt[dq.first()]
        }
        val out = FloatArray(x.size)
        // gain follows the look-ahead minimum downward (smoothed over a third of the look-ahead span)
        // and recovers with the release smoother; it never exceeds the current sample's target.
        var g0 = 1.0
        // This attack coefficient has a time constant of a third of the look-ahead; 240 samples
        // give exp(-1/80), about 0.988, so the gain is mostly down by the time the peak arrives.
        val relAhead = Math.exp(-1.0 / (la / 3.0))
        for (t in x.indices) {
            val target = mn[t]
            if (target < g0) {
                // In the falling branch, the gain moves toward the window minimum but never above
                // the current gain or the current sample's own target.
                g0 = Math.min(Math.min(g0, relAhead * g0 + (1 - relAhead) * target), tgt[t])
            } else {
                // The rising branch recovers with the 120 ms release.
                g0 = rel * g0 + (1 - rel) * target
            }
            // Capping at tgt[t] also after release keeps boosted[t]·g0 within the ceiling for
            // every sample.
            g0 = Math.min(g0, tgt[t])
            // The final clamp bounds each output to ±ceil, about ±0.891 at the default ceiling.
            out[t] = (boosted[t] * g0).coerceIn(-ceil, ceil).toFloat()
        }
        return out
    }

    // ── THD meter: Goertzel power at f0 and its harmonics 2..10 below Nyquist ──

    fun thdPercent(x: FloatArray, sr: Int, f0: Double): Double {
        // Only the second half is measured, so 1000 samples analyse indices 500..999; an empty
        // buffer gives 0.
        val seg = x.size / 2  // analyse the second half of the buffer only
        // The Goertzel recurrence runs from index i to the end as s0 = x[n] + c·s1 − s2, and s1² +
        // s2² − c·s1·s2 is then the squared magnitude at f.
        fun pw(i: Int, f: Double): Double {
            val c = 2 * Math.cos(2 * Math.PI * f / sr)
            var s1 = 0.0; var s2 = 0.0
            for (n in i until x.size) { val s0 = x[n] + c * s1 - s2; s2 = s1; s1 = s0 }
            return s1 * s1 + s2 * s2 - c * s1 * s2
        }
        val fund = pw(seg, f0)
        var harm = 0.0
        // Harmonics 2 to 10 count only below Nyquist: f0 = 3 kHz at 48 kHz keeps 2 through 7,
        // since 8·3 = 24 kHz is excluded.
        for (k in 2..10) { val f = k * f0; if (f < sr / 2) harm += pw(seg, f) }
        // Because the powers are squared magnitudes, the square root gives an amplitude ratio:
        // harmonic power 0.0001 against a fundamental power of 1 reads 1%. The 1e-12 floor avoids
        // dividing by zero.
        return 100.0 * Math.sqrt(harm / Math.max(fund, 1e-12))
    }

    /**
     * This returns the largest absolute sample; maxOf throws NoSuchElementException on an empty
     * array.
     */
    fun peak(x: FloatArray): Double = x.maxOf { kotlin.math.abs(it).toDouble() }
}
