/*
 * Tracks the single media source, either a web tab or the built-in player, that currently owns the
 * system media notification, and keeps MediaPlaybackService in step with it. Web tabs run an
 * injected script that reports play state and metadata through a JavaScript bridge, and the player
 * reports directly; both reach update, which stores current and posts a service sync to the main
 * thread. Every write to current goes through its setter, which refreshes playingSource,
 * lastPlayingAt and userPaused and then fires onChange. Media-session buttons come back through
 * command, which routes them to the music engine, the player callback or the tab callback.
 * keepsAlive combines the stored timestamps to decide whether a source stays held while briefly
 * paused or between tracks.
 */
package com.norletia.pro.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.norletia.pro.music.MusicPlatforms
import com.norletia.pro.music.WebMusicPro
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Background media host. Web tabs report play state and metadata through an
 * in-page bridge script ([PAGE_JS]); the built-in player reports through
 * [onPlayerState]. [MediaPlaybackService] is synced on every change so the
 * system media notification follows the current source, and its commands are
 * routed back via [command].
 */
object BackgroundMedia {
    /**
     * Source id used for the built-in player in place of a tab id. Tab ids and this value share
     * NowPlaying.source, so a tab whose id equalled this string would be handled as the player by
     * isPlayerPlaying and command.
     */
    const val PLAYER = "__player__"
    /**
     * How long after a skip keepsAlive still holds a paused source. It is longer than the 8000 ms
     * pause grace because the next track may take a while to start. Example: a skip at uptime
     * 100000 ms and a check at 110000 ms give 10000 < 15000, so the source is kept. A check at
     * 116000 ms falls through to the pause grace instead.
     */
    const val SKIP_GRACE_MS = 15000L

    /** Page bridge script; `__NXT_NEXT_ALL__` / `__NXT_PREV_ALL__` are filled in by [PAGE_JS]. */
    const val JS = """(function(){if(window.__avBg)return;if(/(^|\.)(youtube\.com|youtube-nocookie\.com|youtu\.be)$/.test(location.hostname))return;window.__avBg=1;
var last=null,playing=false,bg=false,bgAt=0,userAt=0,cmdAt=0,pausedAt=0,resumes=0,armed=0;
function ro(o,k,v){try{Object.defineProperty(o,k,{configurable:true,get:function(){return v;}});}catch(e){}}
function arm(){if(armed)return;armed=1;
try{var dp=Document.prototype;ro(dp,'hidden',false);ro(dp,'webkitHidden',false);ro(dp,'visibilityState','visible');ro(dp,'webkitVisibilityState','visible');
try{dp.hasFocus=function(){return true;};}catch(e){}}catch(e){}
ro(document,'hidden',false);ro(document,'webkitHidden',false);ro(document,'visibilityState','visible');ro(document,'webkitVisibilityState','visible');
try{document.hasFocus=function(){return true;};}catch(e){}
try{var IO=window.IntersectionObserver;if(IO&&!IO.__av){var W=function(cb,opt){var f=function(list,obs){try{var pg=window.__avPg&&window.__avPg.on;if((bg||pg)&&last&&!last.paused){list=Array.prototype.map.call(list,function(en){var t=en.target;if(en.isIntersecting||!(t===last||(t&&t.contains&&t.contains(last))))return en;return pg?{target:t,time:en.time,rootBounds:en.rootBounds,boundingClientRect:en.boundingClientRect,intersectionRect:en.boundingClientRect,isIntersecting:true,isVisible:true,intersectionRatio:1}:null;}).filter(function(x){return !!x;});if(!list.length)return;}}catch(e){}return cb.call(this,list,obs);};return new IO(f,opt);};
W.prototype=IO.prototype;W.__av=1;window.IntersectionObserver=W;}}catch(e){}}
if(/(^|\.)(youtube\.com|youtube-nocookie\.com|youtu\.be)$/.test(location.hostname))arm();
function now(){return Date.now();}
function stop(ev){ev.stopImmediatePropagation();}
['visibilitychange','webkitvisibilitychange','freeze','pagehide'].forEach(function(t){document.addEventListener(t,stop,true);window.addEventListener(t,stop,true);});
function winBlur(ev){if(ev.target===window||ev.target===document)ev.stopImmediatePropagation();}
window.addEventListener('blur',winBlur,true);document.addEventListener('blur',winBlur,true);
['touchstart','pointerdown','mousedown','click','keydown'].forEach(function(t){window.addEventListener(t,function(){userAt=now();},true);});
function q(s){var e=document.querySelector(s);return e?(e.getAttribute('content')||e.textContent||'').trim():'';}
function meta(){var yt=/youtube\.com$/.test(location.hostname);
var t=(navigator.mediaSession&&navigator.mediaSession.metadata&&navigator.mediaSession.metadata.title)||q('h1.ytd-watch-metadata')||q('.slim-video-information-title')||q('meta[property="og:title"]')||document.title||'';
var a=(navigator.mediaSession&&navigator.mediaSession.metadata&&navigator.mediaSession.metadata.artist)||(yt?(q('ytd-channel-name#channel-name a')||q('.slim-owner-channel-name')):'')||location.hostname;
var n=yt||!!document.querySelector('.ytp-next-button,.player-controls-next-button')||!!window.__avNext;try{if(!n&&typeof NEXT_ALL!=='undefined')n=!!btn(NEXT_ALL);}catch(e){}
return {title:String(t).slice(0,200),artist:String(a).slice(0,120),next:n};}
function mpro(el){try{if(el&&!el.muted&&window.NorletiaBridge&&NorletiaBridge.mproLinked&&NorletiaBridge.mproLinked()){el.muted=true;window.__avMproAuto=1;return true;}}catch(e){}return false;}
function audible(el){if(window.__avMproOn)return true;try{return !el.muted&&el.volume>0&&!(el.duration&&el.duration<3);}catch(e){return true;}}
function report(p){playing=p;try{var m=meta();var v=!!(last&&last.tagName==='VIDEO');
NorletiaBridge.onMediaState(JSON.stringify({playing:p,title:m.title,artist:m.artist,next:m.next,video:v,w:v?(last.videoWidth||0):0,h:v?(last.videoHeight||0):0}));}catch(e){}}
function isMedia(el){return el&&el.tagName&&/^(VIDEO|AUDIO)$/.test(el.tagName);}
function unrequested(){var t=now();return t-userAt>600&&t-cmdAt>1500;}
function inBgWindow(){return bg&&bgAt&&now()-bgAt<1000;}
function resume(el){if(resumes>20)return;resumes++;setTimeout(function(){try{if(el.paused&&!el.ended){var p=el.play();if(p&&p.catch)p.catch(function(){});}}catch(e){}},50);}
var AVONE=Math.random().toString(36).slice(2);
function avOnly(keep){try{cmdAt=now();document.querySelectorAll('video,audio').forEach(function(m){try{if(m!==keep&&!m.paused&&!m.muted&&m.volume>0)m.pause();}catch(e){}});if(last&&last!==keep&&!last.isConnected&&!last.paused&&!last.muted)last.pause();}catch(e){}}
function avRelay(tok,src){try{document.querySelectorAll('iframe').forEach(function(f){try{if(f.contentWindow&&f.contentWindow!==src)f.contentWindow.postMessage({__avone:tok},'*');}catch(e){}});}catch(e){}}
window.addEventListener('message',function(ev){try{var d=ev.data;if(!d||typeof d!=='object'||typeof d.__avone!=='string')return;if(d.__avone!==AVONE)avOnly(null);if(d.up){if(window.top===window)avRelay(d.__avone,ev.source);}else avRelay(d.__avone,null);}catch(e){}},false);
var AVH={};document.addEventListener('play',AVH['play']=function(ev){var el=ev.target;if(!isMedia(el)||mpro(el)||!audible(el))return;avOnly(el);try{if(window.top!==window)window.top.postMessage({__avone:AVONE,up:1},'*');else avRelay(AVONE,null);}catch(e){}try{if(NorletiaBridge.mediaWillPlay)NorletiaBridge.mediaWillPlay();}catch(e){}},true);
document.addEventListener('playing',AVH['playing']=function(ev){var el=ev.target;if(!isMedia(el))return;arm();mpro(el);if(!audible(el)){if(!last||last.paused)last=el;return;}last=el;report(true);},true);
document.addEventListener('pause',AVH['pause']=function(ev){var el=ev.target;if(el!==last)return;pausedAt=now();
if(now()<skipUntil||window.__avMproHold)return;
if(playing&&inBgWindow()&&unrequested()&&!el.ended){resume(el);return;}
report(false);},true);
document.addEventListener('timeupdate',function(ev){var v=ev.target;try{if(v&&v.tagName==='VIDEO'&&!v.paused&&v.currentTime>0.5&&v.duration>0&&isFinite(v.duration))window.__avLastPlay={t:v.currentTime,at:now()};}catch(e){}},true);
document.addEventListener('ended',AVH['ended']=function(ev){if(ev.target===last){var u0=location.href,el0=last;setTimeout(function(){if(last&&last.paused)report(false);},1500);
if(window.__avAutoNext||window.__avPipAutoNext)setTimeout(function(){try{var cur=document.querySelector('video,audio');if(location.href===u0&&(!cur||cur===el0)&&(!cur||cur.paused||cur.ended))skip(1);}catch(e){}},2500);}},true);
document.addEventListener('volumechange',AVH['volumechange']=function(ev){var el=ev.target;if(!isMedia(el)||el.paused||mpro(el))return;
if(audible(el)){if(!playing||el!==last){avOnly(el);last=el;report(true);}}else if(el===last&&playing)report(false);},true);
try{var AVP=HTMLMediaElement.prototype,avop=AVP.play;AVP.play=function(){try{var el=this;if(!el.isConnected&&!el.__avBgH){el.__avBgH=1;['play','playing','pause','ended','volumechange'].forEach(function(t){el.addEventListener(t,AVH[t],true);});}}catch(e){}return avop.apply(this,arguments);};}catch(e){}
window.__avBgState=function(on){bg=!!on;if(on){bgAt=now();resumes=0;
var el=last;if(el&&el.paused&&!el.ended&&playing===false&&pausedAt&&now()-pausedAt<1000&&pausedAt-userAt>600&&pausedAt-cmdAt>1500){playing=true;resume(el);}}};
window.__avMedia=function(cmd){try{cmdAt=now();if((cmd==='pause'||cmd==='stop')&&window.__avPgAllow)window.__avPgAllow(2000);else if(cmd==='play'&&window.__avPgDeny)window.__avPgDeny();var el=last||document.querySelector('video,audio');
if(!el&&/^(play|pause|stop|next|prev)$/.test(cmd)){document.querySelectorAll('iframe').forEach(function(f){try{f.contentWindow.postMessage({__avmedia:cmd},'*');}catch(e){}});return;}
if(cmd==='play'){if(el)el.play();}
else if(cmd==='pause'||cmd==='stop'){if(el)el.pause();avAllPause(cmd);}
else if(cmd==='next'){skip(1);}else if(cmd==='prev'){skip(-1);}}catch(e){}};
window.addEventListener('message',function(ev){try{var d=ev.data;if(d&&typeof d==='object'&&typeof d.__avmedia==='string'&&ev.source===window.parent&&/^(play|pause|stop|next|prev)$/.test(d.__avmedia))window.__avMedia(d.__avmedia);}catch(e){}},false);
function avAllPause(cmd){try{document.querySelectorAll('video,audio').forEach(function(m){try{if(!m.paused)m.pause();}catch(e){}});document.querySelectorAll('iframe').forEach(function(f){try{f.contentWindow.postMessage({__avmedia:cmd},'*');}catch(e){}});}catch(e){}}
function isYt(){return /(^|\.)youtube\.com$/.test(location.hostname);}
function vid(u){var m=/[?&]v=([\w-]{6,})/.exec(u||'');return m?m[1]:'';}
function vis(e){try{if(!e||e.disabled||e.getAttribute('aria-disabled')==='true')return false;var st=getComputedStyle(e);return st.display!=='none'&&st.visibility!=='hidden';}catch(x){return !!e;}}
function btn(sels){for(var i=0;i<sels.length;i++){var b=document.querySelector(sels[i]);if(b&&vis(b))return b;}return null;}
var NEXT_ALL=__NXT_NEXT_ALL__,PREV_ALL=__NXT_PREV_ALL__;
var NEXTB=['#movie_player .ytp-next-button','.player-controls-next-button','#player-control-container button[aria-label*="Next"]','.player-controls-content button[aria-label*="Next"]','#movie_player button[aria-label*="Next"]'];
var PREVB=['#movie_player .ytp-prev-button','.player-controls-prev-button','#player-control-container button[aria-label*="Previous"]','.player-controls-content button[aria-label*="Previous"]','#movie_player button[aria-label*="Previous"]'];
function plItem(d){var sel=document.querySelector('ytm-playlist-panel-video-renderer[selected],ytd-playlist-panel-video-renderer[selected],ytm-playlist-panel-video-renderer[aria-selected="true"]');if(!sel)return null;
var t=d>0?sel.nextElementSibling:sel.previousElementSibling;while(t&&!t.querySelector('a[href*="/watch"]'))t=d>0?t.nextElementSibling:t.previousElementSibling;return t?t.querySelector('a[href*="/watch"]'):null;}
function upNext(){var cur=vid(location.href);var roots=['ytm-autonav-renderer','ytm-compact-autoplay-renderer','ytm-single-column-watch-next-results-renderer','ytm-watch-next-secondary-results-renderer','ytm-item-section-renderer','#related','ytd-watch-next-secondary-results-renderer'];
for(var i=0;i<roots.length;i++){var r=document.querySelectorAll(roots[i]);for(var j=0;j<r.length;j++){var as=r[j].querySelectorAll('a[href*="/watch?v="]');for(var k=0;k<as.length;k++){var v=vid(as[k].getAttribute('href'));if(v&&v!==cur&&!as[k].closest('ytm-playlist-panel-video-renderer,ytd-playlist-panel-video-renderer'))return as[k];}}}return null;}
function go(a){var before=location.href,h=a.href||a.getAttribute('href');try{a.click();}catch(e){}setTimeout(function(){if(location.href===before&&h)location.href=h;},1500);}
function seekBy(el,s){if(!el)return false;try{var d=el.duration;var t=(el.currentTime||0)+s;if(d&&isFinite(d))t=Math.min(t,Math.max(0,d-0.25));el.currentTime=Math.max(0,t);return true;}catch(e){return false;}}
function callH(h,a){try{h({action:a});return true;}catch(e){return false;}}
var skipUntil=0,kickT=0;
function kick(){skipUntil=now()+12000;clearInterval(kickT);var n=0;kickT=setInterval(function(){n++;try{var el=document.querySelector('video,audio');if(el)last=el;
if(el&&el.paused&&!el.ended&&now()-userAt>600){var p=el.play();if(p&&p.catch)p.catch(function(){});}
if(n>30||(el&&!el.paused&&n>3)){clearInterval(kickT);skipUntil=0;if(el&&!el.paused)report(true);}}catch(e){}},400);}
function skip(d){var el=last||document.querySelector('video,audio');window.__avSkipped=doSkip(d,el);if(window.__avSkipped!=='restart'&&window.__avSkipped!=='seek')kick();return window.__avSkipped;}
function doSkip(d,el){var t=el?(el.currentTime||0):0;
if(d<0&&t>3&&isYt()){el.currentTime=0;return 'restart';}
if(isYt()){var a=plItem(d);if(a){go(a);return 'playlist';}
var mp=document.getElementById('movie_player');try{if(mp&&mp.getPlaylistId&&mp.getPlaylistId()){if(d>0&&mp.nextVideo){mp.nextVideo();return 'api';}if(d<0&&mp.previousVideo){mp.previousVideo();return 'api';}}}catch(e){}
var b=btn(d>0?NEXTB:PREVB);if(b){b.click();return 'button';}
if(d>0){var u=upNext();if(u){go(u);return 'upnext';}}
else if(prevWatched()){history.back();return 'back';}
var h=d>0?window.__avNext:window.__avPrev;if(h&&callH(h,d>0?'nexttrack':'previoustrack'))return 'handler';
return seekBy(el,d*10)?'seek':'none';}
var h2=d>0?window.__avNext:window.__avPrev;if(h2&&callH(h2,d>0?'nexttrack':'previoustrack'))return 'handler';
var b2=btn(d>0?NEXT_ALL:PREV_ALL);if(b2){b2.click();return 'button';}
if(d>0&&reelNext())return 'reel';
return seekBy(el,d*10)?'seek':'none';}
function reelNext(){if(!/(^|\.)(facebook|instagram)\.com$/.test(location.hostname))return false;try{var vs=[].slice.call(document.querySelectorAll('video'));var cur=last||vs[0];var i=vs.indexOf(cur);
var nx=i>=0?vs[i+1]:null;if(nx){nx.scrollIntoView({block:'center'});setTimeout(function(){try{var p=nx.play();if(p&&p.catch)p.catch(function(){});}catch(e){}},700);return true;}
window.scrollBy(0,window.innerHeight);return true;}catch(e){return false;}}
window.__avSkip=skip;
function watched(){try{return JSON.parse(sessionStorage.getItem('__avYtW')||'[]');}catch(e){return [];}}
function noteWatch(){if(!isYt())return;var v=vid(location.href);if(!v)return;var a=watched();if(a[a.length-1]!==v){a.push(v);if(a.length>50)a.shift();try{sessionStorage.setItem('__avYtW',JSON.stringify(a));}catch(e){}}}
function prevWatched(){var a=watched(),v=vid(location.href);var i=a.lastIndexOf(v);return i>0&&history.length>1;}
document.addEventListener('playing',function(){noteWatch();},true);
try{if(navigator.mediaSession&&navigator.mediaSession.setActionHandler){var o=navigator.mediaSession.setActionHandler.bind(navigator.mediaSession);navigator.mediaSession.setActionHandler=function(a,h){if(a==='nexttrack')window.__avNext=h;if(a==='previoustrack')window.__avPrev=h;return o(a,h);};}}catch(e){}
})();"""

    /**
     * update, onSourceGone and command post their work through this main-thread handler. Service
     * syncs and command callbacks therefore run on the main thread whatever thread the bridge call
     * arrived on.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The script actually injected, built once on first access. It marks the window so a second
     * injection does nothing, and it swallows visibilitychange, freeze, pagehide and window blur
     * events in the capture phase. It tracks the last audible media element and reports JSON
     * {playing,title,artist,next,video,w,h} to NorletiaBridge.onMediaState. It pauses other
     * audible media in the page and its frames so only one plays. It re-plays an element that
     * paused within 1000 ms of going to background with no recent touch or command. Commands enter
     * through window.__avMedia.
     */
    val PAGE_JS: String by lazy {
        // The next and previous selector lists for non-YouTube pages come from
        // MusicPlatforms.jsArray, with true for next and false for previous. The result replaces
        // the placeholder tokens directly, so it has to be a JavaScript array literal; btn walks
        // it by index. On those pages the script's skip order is the page's mediaSession handler,
        // then a visible button, then the next reel on Facebook or Instagram, then a 10 s seek.
        JS.replace("__NXT_NEXT_ALL__", MusicPlatforms.jsArray(true))
            .replace("__NXT_PREV_ALL__", MusicPlatforms.jsArray(false))
    }

    /**
     * Holds the source id of current only while that item is playing, and null otherwise, so
     * collectors see null on pause even though current still names the source. Only the current
     * setter writes it.
     */
    val playingSource = MutableStateFlow<String?>(null)
    /** Uptime ms of the last playing report. */
    @Volatile
    var lastPlayingAt = 0L
        /**
         * Only the current setter writes this, each time it stores a playing item. keepsAlive
         * measures the pause grace from this moment.
         */
        private set
    /** Uptime ms of the last user-initiated track skip - keeps the source alive while the next track loads. */
    @Volatile
    var lastSkipAt = 0L
        /**
         * Only command writes this, on next or prev. The skip grace therefore starts when the
         * media-session button is pressed, not when the tab later reports.
         */
        private set
    /**
     * Called from the current setter inside runCatching, so an exception here cannot undo or block
     * the state change. It runs on the thread that set current, which for update is the bridge
     * caller's thread, not necessarily main.
     */
    @Volatile var onChange: (() -> Unit)? = null
    /**
     * Receives the tab id and the raw command string when the current source is a tab that is not
     * an MPRO master skipping tracks. command always invokes it on the main thread.
     */
    @Volatile var webCommand: ((String, String) -> Unit)? = null
    /** Set on the user's pause/stop; cleared by the next playing report or a track skip. */
    @Volatile var userPaused = false
        /**
         * Changed only by markPlaying, command and the current setter. The setter clears it only
         * when it stores a playing item, so a paused report keeps a user pause in force.
         */
        private set

    /**
     * The one now-playing item the notification reflects; null means nothing is held.
     */
    @Volatile
    var current: NowPlaying? = null
        /**
         * The field is written first so onChange and playingSource collectors read the new value.
         * A non-playing value leaves lastPlayingAt unchanged, so the pause grace counts from the
         * last real playing report.
         */
        private set(value) {
            field = value
            // Example: storing NowPlaying("tab1", playing = false, …) sets playingSource to null
            // while current.source is still "tab1".
            playingSource.value = value?.takeIf { it.playing }?.source
            if (value?.playing == true) {
                lastPlayingAt = SystemClock.uptimeMillis()
                userPaused = false
            }
            // The listener fires for every assignment, including null from onSourceGone and
            // unchanged copies from markPlaying.
            runCatching { onChange?.invoke() }
        }

    /**
     * Receives the raw command string when the built-in player is the current source. It is
     * invoked on the main thread.
     */
    @Volatile
    var playerCommand: ((String) -> Unit)? = null

    /** True while [source] is playing, was just skipped, or paused within [graceMs] without a user pause. */
    fun keepsAlive(
        cur: NowPlaying?,
        source: String,
        lastPlaying: Long,
        userPausedNow: Boolean,
        now: Long,
        graceMs: Long = 8000L,
        skipAt: Long = 0L
    ): Boolean {
        // A null current or a different source is never kept alive, so only one source can hold
        // the session at a time.
        val c = cur ?: return false
        if (c.source != source) return false
        if (c.playing) return true
        // The skip grace applies only after a real skip (skipAt > 0) and is cancelled by a later
        // user pause, since pause and stop set userPausedNow.
        if (!userPausedNow && skipAt > 0 && now - skipAt < SKIP_GRACE_MS) return true
        // Pause grace example with the default 8000 ms: lastPlaying = 50000 and now = 56000 give
        // 6000 < 8000, so the result is true; at now = 59000 it is false. A lastPlaying of 0 means
        // the source never played, so there is no grace.
        return !userPausedNow && lastPlaying > 0 && now - lastPlaying < graceMs
    }

    /** [keepsAlive] against the current state. */
    fun keepsAlive(source: String): Boolean = keepsAlive(current, source, lastPlayingAt, userPaused, SystemClock.uptimeMillis(), skipAt = lastSkipAt)

    /**
     * True only when the tab is current and its last report or markPlaying said playing. A tab
     * that is paused but still inside its grace returns false here.
     */
    fun isTabPlaying(tabId: String): Boolean {
        val c = current ?: return false
        return c.source == tabId && c.playing
    }

    /**
     * Same check as isTabPlaying, against the PLAYER id.
     */
    fun isPlayerPlaying(): Boolean {
        val c = current ?: return false
        return c.source == PLAYER && c.playing
    }

    /**
     * Wraps a tab's bridge report in a NowPlaying; w and h become videoW and videoH, which the
     * script sends as 0 for audio.
     */
    fun onWebState(ctx: Context, tabId: String, playing: Boolean, title: String, artist: String, hasNext: Boolean, isVideo: Boolean = false, w: Int = 0, h: Int = 0) = update(ctx, NowPlaying(tabId, playing, title, artist, hasNext, isVideo, w, h))
    /** True only while the tab is actually playing video. */
    fun isTabPlayingVideo(tabId: String): Boolean { val c = current ?: return false; return c.source == tabId && c.playing && c.isVideo }

    /**
     * Player reports always carry the fixed artist label and hasNext = false, so the notification
     * gets no next-track flag from this path.
     */
    fun onPlayerState(ctx: Context, playing: Boolean, title: String) = update(ctx, NowPlaying(PLAYER, playing, title, "Norletia player", false))

    private fun update(ctx: Context, np: NowPlaying) {
        val c = current
        // Example: tab A is playing and tab B reports paused, so the report is dropped and A stays
        // current. If B reports playing it takes over, and if nothing is current a paused report
        // is stored.
        if (!np.playing && c != null && c.source != np.source) return // a paused report from another source doesn't replace the current one
        current = np
        // The application context is captured so the posted sync does not keep an Activity
        // reachable.
        val app = ctx.applicationContext
        // The sync is posted rather than called, so it runs on the main thread after current has
        // already changed.
        main.post { MediaPlaybackService.sync(app) }
    }

    /**
     * Flips only the playing flag on the existing item; if current is null it stays null. For
     * false, userPaused is set before the setter runs. For true, the setter clears it and restamps
     * lastPlayingAt.
     */
    fun markPlaying(playing: Boolean) {
        if (!playing) userPaused = true
        val c = current
        current = c?.copy(playing = playing)
    }
    /**
     * Ignores any source that is not current, so closing a background tab cannot clear another
     * source's notification.
     */
    fun onSourceGone(ctx: Context, source: String) {
        if (current?.source != source) return
        current = null
        val app = ctx.applicationContext
        main.post { MediaPlaybackService.sync(app) }
    }

    /**
     * Does nothing when no source is current. c is captured before posting, so the command goes to
     * the source that was current at call time even if current changes before the post runs.
     */
    fun command(ctx: Context, cmd: String) {
        val c = current ?: return
        if (cmd == "pause" || cmd == "stop") {
            // Set synchronously so keepsAlive stops granting pause and skip grace straight away,
            // before the command reaches the page or player.
            userPaused = true
            // Tells AudioFocusHub about the user pause under the key "player" or "tab:<id>".
            // runCatching keeps a failure there from stopping the command.
            runCatching { com.norletia.pro.media.AudioFocusHub.userPause(if (c.source == PLAYER) "player" else "tab:${c.source}") }
        }
        // A skip restarts the skip grace and clears a previous user pause, so pressing next while
        // paused keeps the source held while the next track loads.
        if (cmd == "next" || cmd == "prev") { lastSkipAt = SystemClock.uptimeMillis(); userPaused = false }
        // All callback and engine calls run on the main thread, each inside one runCatching, so an
        // exception ends the rest of that posted block but not command itself.
        main.post { runCatching {
            // next/prev on a tab that is the MPRO master -> the engine owns the playlist order.
            if (c.source != PLAYER && (cmd == "next" || cmd == "prev") && WebMusicPro.isMaster(c.source)) {
                // MusicEngine.next or MusicEngine.prev, chosen by cmd.
                if (cmd == "next") com.norletia.pro.music.MusicEngine.next() else com.norletia.pro.music.MusicEngine.prev()
            } else if (c.source == PLAYER) {
                // Play, pause and stop for the player go only here; if playerCommand is null the
                // command is dropped.
                playerCommand?.invoke(cmd)
            } else webCommand?.invoke(c.source, cmd)
            // MPRO master play/pause also drives the engine so it stays in sync.
            if (c.source != PLAYER && WebMusicPro.isMaster(c.source)) when (cmd) {
                "play" -> if (WebMusicPro.background) com.norletia.pro.music.MusicEngine.syncPlay(true)
                "pause", "stop" -> com.norletia.pro.music.MusicEngine.syncPlay(false)
            }
        } }
        // stop = the media-session STOP button: fully relinquish the session.
        if (cmd == "stop") onSourceGone(ctx, c.source)
    }

    /**
     * Immutable snapshot of one source's state; markPlaying changes it through copy. videoW and
     * videoH stay 0 unless a tab reports video dimensions.
     */
    data class NowPlaying(val source: String, val playing: Boolean, val title: String, val artist: String, val hasNext: Boolean, val isVideo: Boolean = false, val videoW: Int = 0, val videoH: Int = 0)
}
