package com.norletia.pro.browser

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import com.norletia.pro.media.MediaDetector
import org.json.JSONArray

class TabWebViewManager {

    companion object {
        val VIDEO_AUTOPLAY_HOSTS = listOf(
            "youtube.com", "youtu.be",
            "vimeo.com",
            "weverse.io",
            "twitch.tv",
            "tiktok.com"
        )

        /**
         * Scores each video as area plus 1e9 if playing plus 1e6 if it has data. A playing 100x100
         * video scores 1e4+1e9+1e6, which beats a paused 1920x1080 one at about 2.07e6+1e6. So any
         * playing video wins unless a paused one exceeds 1e9 px² of area. The result is null when
         * there is no video or the probe throws.
         */
        val MAIN_VIDEO_PROBE_JS = """
            (function(){
              try{
                var best=null,ba=0;
                document.querySelectorAll('video').forEach(function(v){
                  var r=v.getBoundingClientRect();
                  var a=r.width*r.height+(v.paused?0:1e9)+(v.readyState>0?1e6:0);
                  if(a>ba){ba=a;best=v;}
                });
                return best?best.paused:null;
              }catch(e){return null;}
            })();
        """.trimIndent()

        /**
         * Targets window.__avPipFrame, or otherwise the largest iframe by on-screen area. It
         * returns 'none', 'sent' or 'err', and n is carried in the posted message.
         */
        fun pipFrameProbeJs(n: Int) =
            "(function(){try{" +
                "var f=window.__avPipFrame;" +
                "if(!f){var a=0;document.querySelectorAll('iframe').forEach(function(x){var r=x.getBoundingClientRect();var s=r.width*r.height;if(s>a){a=s;f=x;}});}" +
                "if(!f||!f.contentWindow)return 'none';" +
                "f.contentWindow.postMessage({__avpip:'probe',n:$n},'*');" +
                "return 'sent';" +
                "}catch(e){return 'err';}})();"

        /**
         * Builds the keep-playing controller script. The mode is reduced to letters before it is
         * quoted. seekMs -1 means no seek target. -2 means the target is taken from the chosen
         * video's current time, or from window.__avLastPlay when that entry is under 15 s old and
         * more than 3 s ahead of it. windowMs <= 0 means no expiry.
         */
        fun pipKeepJs(mode: String, seekMs: Long, windowMs: Long): String {
            // Only letters are kept so the mode cannot break out of the quoted JS literal.
            val m = mode.filter { it.isLetter() }
            // The script installs only once per page, guarded by window.__avKeepSet. The trailing
            // __avKeepSet call still runs every time, so repeat injections just reset the mode,
            // target and counters. Each set call allows at most 3 plays, 2 seeks and 6 holds, with
            // 1500 ms between play and seek actions. A seek that completes lets the play that
            // follows it skip that wait. The window expiry never ends 'hold'. The log keeps 40
            // lines and the stats return the last 20.
            return "(function(){if(window.__avKeepSet)return;\n" +
                "var K={mode:'off',target:-1,until:0,userAt:0,el:null,first:0,cap:0," +
                "plays:0,seeks:0,holds:0,lastAct:0,pauses:0,swaps:0,skips:0," +
                "rt:0,pt:0,offT:0,href:'',endAt:0,nexts:0};\n" +
                "var MAXP=3,MAXS=2,MAXH=6,DEB=1500,L=[];\n" +
                "function log(s){L.push(Math.round(performance.now())+' '+s);if(L.length>40)L.shift();}\n" +
                "function best(){var b=null,a=-1;document.querySelectorAll('video').forEach(function(x){" +
                "if(!x.isConnected)return;var r=x.getBoundingClientRect();" +
                "var s=r.width*r.height+(x.paused?0:1e9)+(x.readyState>0?1e6:0);" +
                "if(s>a){a=s;b=x;}});return b;}\n" +
                "function api(v){try{var p=v&&v.closest&&v.closest('.html5-video-player');" +
                "return (p&&typeof p.playVideo==='function')?p:null;}catch(e){return null;}}\n" +
                "function unmute(x){if(x.__avKMuted!==undefined){x.muted=x.__avKMuted;delete x.__avKMuted;}}\n" +
                "function hrefNow(){return String(location.href).split('#')[0];}\n" +
                "function fresh(){return (K.endAt&&Date.now()-K.endAt<120000)||(K.href&&hrefNow()!==K.href);}\n" +
                "function nextItem(why){K.endAt=0;K.href=hrefNow();K.target=0;K.first=0;" +
                "K.cap=1;K.plays=0;K.seeks=0;K.lastAct=0;K.nexts++;log('next item '+why);}\n" +
                "function off(){K.mode='off';clearTimeout(K.rt);clearTimeout(K.pt);clearTimeout(K.offT);" +
                "K.rt=K.pt=K.offT=0;document.querySelectorAll('video').forEach(unmute);}\n" +
                "function live(){if(K.mode==='off')return false;" +
                "if(K.until&&Date.now()>K.until&&K.mode!=='hold'){off();log('window over');return false;}" +
                "return true;}\n" +
                "function later(why){if(K.rt)return;" +
                "K.rt=setTimeout(function(){K.rt=0;if(live())apply(best(),why);}," +
                "Math.max(50,DEB-(Date.now()-K.lastAct)));}\n" +
                "function doPlay(v,why,pair){" +
                "if(K.plays>=MAXP){K.skips++;log('play cap '+why);return;}" +
                "if(!pair&&Date.now()-K.lastAct<DEB){later(why);return;}\n" +
                "K.plays++;K.lastAct=Date.now();log('play '+why);" +
                "try{var p=api(v);if(p)p.playVideo();" +
                "else{var r=v.play();if(r&&r.catch)r.catch(function(){});}}catch(e){}}\n" +
                "function doSeek(v,t,why){" +
                "if(K.seeks>=MAXS){K.skips++;log('seek cap '+why);return 'cap';}" +
                "if(Date.now()-K.lastAct<DEB){later(why);return 'later';}\n" +
                "K.seeks++;K.lastAct=Date.now();log('seek '+t.toFixed(1)+' '+why);" +
                "try{var p=api(v);var tt=Math.min(t,Math.max(0,v.duration-0.5));" +
                "if(p&&typeof p.seekTo==='function')p.seekTo(tt,true);else v.currentTime=tt;}catch(e){}" +
                "return 'done';}\n" +
                "function holdAll(why){" +
                "if(K.holds>=MAXH)return;K.holds++;log('hold '+why);" +
                "if(window.__avPgAllow)window.__avPgAllow(1500);" +
                "document.querySelectorAll('video').forEach(function(x){" +
                "if(x.__avKMuted===undefined)x.__avKMuted=x.muted;x.muted=true;if(!x.paused)x.pause();});}\n" +
                "function apply(v,why){try{if(!v||!live())return;" +
                "if(K.mode==='hold'){holdAll(why);return;}" +
                "if(K.mode!=='play'&&K.mode!=='pause')return;\n" +
                "document.querySelectorAll('video').forEach(unmute);\n" +
                "if(K.target===-2){var ct0=v.currentTime||0,lp=window.__avLastPlay;" +
                "K.target=Math.round(((lp&&Date.now()-lp.at<15000&&lp.t>ct0+3)?lp.t:ct0)*1000);}\n" +
                "var sk='';if(K.target>=0&&v.readyState>=1&&v.duration>0&&isFinite(v.duration)){" +
                "var t=K.target/1000,ct=v.currentTime||0;" +
                "if(K.first?Math.abs(ct-t)>3:ct<t-3){sk=doSeek(v,t,why);if(sk==='later')return;}" +
                "K.first=0;K.cap=1;}\n" +
                "if(K.mode==='play'&&v.paused&&!v.ended)doPlay(v,why,sk==='done');}catch(e){}}\n" +
                "['touchstart','pointerdown','mousedown','click','keydown'].forEach(function(t){" +
                "window.addEventListener(t,function(ev){if(ev.isTrusted)K.userAt=Date.now();},true);});\n" +
                "document.addEventListener('pause',function(ev){var v=ev.target;" +
                "if(!v||v.tagName!=='VIDEO'||K.mode!=='play'||!live())return;" +
                "K.pauses++;\n" +
                "if(window.__avPg&&window.__avPg.on){log('pause (guard on, no retry)');return;}\n" +
                "if(Date.now()-K.userAt<800&&v===best()){K.mode='pause';log('user pause');return;}\n" +
                "clearTimeout(K.pt);K.pt=setTimeout(function(){K.pt=0;" +
                "var b=best();if(b&&b.paused)apply(b,'pause');},250);},true);\n" +
                "document.addEventListener('play',function(ev){" +
                "if(K.mode==='hold'&&ev.target&&ev.target.tagName==='VIDEO')" +
                "setTimeout(function(){holdAll('replay');},0);},true);\n" +
                "document.addEventListener('loadedmetadata',function(ev){var v=ev.target;" +
                "if(!v||v.tagName!=='VIDEO'||!live())return;" +
                "var b=best();if(v!==b)return;\n" +
                "if(K.mode!=='hold'&&fresh()){K.el=v;nextItem('meta');}" +
                "else{if(v!==K.el){K.swaps++;K.el=v;log('swap');}if(K.cap)K.first=1;}" +
                "setTimeout(function(){apply(best(),'meta');},0);},true);\n" +
                "document.addEventListener('ended',function(ev){var v=ev.target;" +
                "if(!v||v.tagName!=='VIDEO'||!live()||K.mode==='hold')return;" +
                "if(v!==K.el&&v!==best())return;" +
                "K.endAt=Date.now();K.target=-1;K.first=0;log('ended');},true);\n" +
                "document.addEventListener('timeupdate',function(ev){" +
                "if(K.cap&&K.target>=0&&!ev.target.paused&&((ev.target.currentTime||0)*1000>=K.target-500||Date.now()-K.userAt<1500)&&ev.target===K.el)K.target=Math.round(ev.target.currentTime*1000);},true);\n" +
                "window.__avKeepSet=function(mode,seek,win){" +
                "clearTimeout(K.rt);clearTimeout(K.pt);clearTimeout(K.offT);K.rt=K.pt=K.offT=0;\n" +
                "K.mode=mode;K.cap=0;K.first=1;K.plays=0;K.seeks=0;K.holds=0;K.skips=0;K.lastAct=0;" +
                "K.target=(typeof seek==='number')?seek:-1;" +
                "K.until=win>0?Date.now()+win:0;K.href=hrefNow();K.endAt=0;\n" +
                "window.__avPipUserPause=(mode==='play')?0:1;" +
                "window.__avPipOv=(mode==='hold')?1:0;" +
                "window.__avMproHold=0;\n" +
                "try{var f=window.__avPipFrame;if(f&&f.contentWindow)" +
                "f.contentWindow.postMessage(mode==='hold'?{__avpip:'pause'}:" +
                "mode==='play'?(seek>=0?{__avpip:'resume',pos:seek,playing:true}:" +
                "{__avpip:'userpause',v:0}):{__avpip:'userpause',v:1},'*');}catch(e){}\n" +
                "log('set '+mode+' '+seek+' '+win);" +
                "if(mode==='off'){off();return 'off';}\n" +
                "if(win>0)K.offT=setTimeout(function(){K.offT=0;live();},win+50);\n" +
                "var v=best();K.el=v;apply(v,'set');" +
                "return mode+'|'+(v?(v.paused?'paused':'playing'):'none');};\n" +
                "window.__avKeepState=function(){var v=best();" +
                "return K.mode+'|'+(v?((v.currentTime||0).toFixed(2)+'|'+(v.paused?0:1)+'|'+(v.muted?1:0)):'none');};\n" +
                "window.__avKeepStats=function(){var g=window.__avPgStats?window.__avPgStats():null;" +
                "return JSON.stringify({mode:K.mode,plays:K.plays,seeks:K.seeks,holds:K.holds," +
                "skips:K.skips,pauses:K.pauses,swaps:K.swaps,nexts:K.nexts,guard:g,log:L.slice(-20)});};" +
                "})();window.__avKeepSet&&window.__avKeepSet('$m',$seekMs,$windowMs);"
        }

        /**
         * A negative posMs skips the seek, and the value is converted to seconds, so 12500 becomes
         * 12.5. When playing, play() is tried at once and again at 300, 900 and 1800 ms, and only
         * while the video is still paused and not ended. The mute state saved in __avPipMuted is
         * restored first.
         */
        fun pipResumePageJs(posMs: Long, playing: Boolean): String =
            "(function(){try{" +
                "window.__avPipOv=0;" +
                "try{var f=window.__avPipFrame;if(f&&f.contentWindow)" +
                "f.contentWindow.postMessage({__avpip:'resume',pos:$posMs,playing:$playing},'*');}catch(e){}" +
                "var v=window.__avPipEl||document.querySelector('video');window.__avPipUserPause=0;if(!v)return;" +
                "if(v.__avPipMuted!==undefined){v.muted=v.__avPipMuted;delete v.__avPipMuted;}" +
                "${if (posMs >= 0) "try{v.currentTime=${posMs / 1000.0};}catch(e){}" else ""}" +
                "${if (playing) "var go=function(){try{if(v.paused&&!v.ended){var r=v.play();if(r&&r.catch)r.catch(function(){});}}catch(e){}};" +
                "go();" +
                "[300,900,1800].forEach(function(t){setTimeout(go,t);});" else ""}" +
                "}catch(e){}})();"

        /**
         * Sets the same 1/0 flag on the page and in the PiP frame, so both sides agree on whether
         * the user paused.
         */
        fun pipUserPauseJs(paused: Boolean): String {
            val v = if (paused) 1 else 0
            return "window.__avPipUserPause=$v;" +
                   "try{var f=window.__avPipFrame;if(f&&f.contentWindow)" +
                   "f.contentWindow.postMessage({__avpip:'userpause',v:$v},'*');}catch(e){}"
        }

        /**
         * evaluateJavascript hands back results JSON-encoded. Wrapping a quoted result in brackets
         * lets JSONArray unescape it, so "\"a\\nb\"" becomes a, newline, b. Null, blank and the
         * literal null all map to an empty string. Unquoted values pass through unchanged.
         */
        fun decodeJsString(raw: String?): String {
            if (raw.isNullOrBlank() || raw == "null") return ""
            return try {
                if (raw.startsWith("\"")) JSONArray("[$raw]").getString(0) else raw
            } catch (e: Throwable) {
                raw.trim().removeSurrounding("\"")
            }
        }
    }

    private class Entry(
        val tabId: String,
        val webView: WebView,
        val detector: MediaDetector
    ) {
        @Volatile var trustUntil: Long = 0L
        @Volatile var tapAt: Long = 0L
        /**
         * uptimeMillis stops during deep sleep, so idle times measured against lastUsed exclude
         * time asleep.
         */
        var lastUsed: Long = android.os.SystemClock.uptimeMillis()
        var lastMainUrl: String = ""
        @Volatile var lastMainMethod: String = "GET"
        @Volatile var lastRequestedMain: String = ""
        var popupFirstKept: Boolean = false
        val scripts = ArrayList<ScriptHandler>()
        var probeGen: Int = 0
        var probedUrl: String = ""
        @Volatile var tapUrls: List<String> = emptyList()
        @Volatile var lastTouchAt: Long = 0L
        var retryCount: Int = 0
        var retryWindowStart: Long = 0L
        var retriesInWindow: Int = 0
        var identityReloadAt: Long = 0L
        @Volatile var lastCommitUrl: String = ""
        @Volatile var lastCommitAt: Long = 0L
        var cleanSite: String = ""
        var bgScriptAtStart: Boolean = false
        var pendingScrollY: Int = 0
        var clearHistoryFor: String? = null
        var clearHistoryUntil: Long = 0L
        @Volatile var bouncePending: Boolean = false
        @Volatile var backAt: Long = 0L
        @Volatile var backBounces: Int = 0
        @Volatile var backCache: Boolean = false
        @Volatile var committedOnce: Boolean = false
        @Volatile var lastDownX: Float = -1f
        @Volatile var lastDownY: Float = -1f
        @Volatile var overlayTapAt: Long = 0L
        @Volatile var docUrl: String = ""
        @Volatile var challenge: Boolean = false
        @Volatile var docAt: Long = 0L
        /**
         * Uses the same clock as lastUsed, so the two can be compared directly.
         */
        val createdAt: Long = android.os.SystemClock.uptimeMillis()
    }
}
