package com.norletia.pro.browser

import android.app.Application
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import com.norletia.pro.media.PipHandoff
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Manages the WebViews of the open tabs.
 */
class TabWebViewManager(private val app: Application, private val vm: BrowserViewModel) {

    /**
     * These scripts share state through window.__avPip* globals and only work together. PIP_ON_JS
     * records the held element in __avPipEl or __avPipFrame and installs __avPipFollow once per
     * page. PIP_PAUSE_PAGE_JS sets __avPipOv, which makes __avPipFollow refuse every move and
     * re-pauses the held video on each play. PIP_QUALITY_JS moves the hold only when __avPipFollow
     * already exists. PIP_POS_JS and PIP_QUALITY_JS still answer before PIP_ON_JS has run, by
     * falling back to the largest video.
     */
    companion object {
        /**
         * Fills the viewport with the chosen video for PiP: the recently picked <video> or iframe,
         * otherwise the largest (playing first) <video>, otherwise the largest iframe. The rest of
         * the page is hidden and a capture listener lets the held element follow a newly playing
         * video. Returns 'ok', 'frame' (an iframe was chosen), 'none' or 'err'.
         */
        const val PIP_ON_JS: String =
            "(function(){try{var best=null,a=-1," +
                "__fr=Date.now()-(window.__avPipPickAt||0)<20000," +   // picks older than 20 s are ignored
                "__pk=__fr&&window.__avPipPick&&window.__avPipPick.isConnected&&window.__avPipPick.tagName==='VIDEO'?window.__avPipPick:null," +
                "__pf=__fr&&!__pk&&window.__avPipPickFrame&&window.__avPipPickFrame.isConnected?window.__avPipPickFrame:null;" +
                "if(__pk)best=__pk;else if(!__pf)document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect();" +
                // Playing videos get a large bonus so a bigger paused clone doesn't win.
                "var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;best=x;}});\n" +
                "if(!best&&__pf){best=__pf;window.__avPipFrame=__pf;}else if(!best){var fr=null,fa=0;document.querySelectorAll('iframe').forEach(function(f){var r=f.getBoundingClientRect();var s=r.width*r.height;if(s>fa){fa=s;fr=f;}});if(!fr||fa<4000)return 'none';best=fr;window.__avPipFrame=fr;}\n" +
                "else window.__avPipEl=best;" +
                // Blank the page and reveal only the chosen element; its ancestors lose transforms/filters/clipping.
                "var st=document.getElementById('__avpip');if(!st){st=document.createElement('style');st.id='__avpip';(document.head||document.documentElement).appendChild(st);}\n" +
                "st.textContent='html,body{background:#000!important;overflow:hidden!important}body *{visibility:hidden!important}'+\n" +
                "'video.__avpipv,iframe.__avpipv{visibility:visible!important;position:fixed!important;left:0!important;top:0!important;right:auto!important;bottom:auto!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;background:#000!important;object-fit:contain!important;max-width:none!important;max-height:none!important;min-width:0!important;min-height:0!important;transform:none!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;opacity:1!important}'+\n" +
                "'.__avpipa{transform:none!important;filter:none!important;contain:none!important;will-change:auto!important;perspective:none!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;clip-path:none!important;overflow:visible!important}';\n" +
                // Follow a newly playing video (at most 12 moves, 400 ms apart), installed once per page
                // as a capture listener since 'playing' doesn't bubble.
                "best.classList.add('__avpipv');var p=best.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}\n" +
                "window.__avPipFollowOn=1;window.__avPipMoves=0;if(!window.__avPipFollowSet){window.__avPipFollowSet=1;var mt=0;\n" +
                "window.__avPipFollow=function(v,why){try{if(!window.__avPipFollowOn||!v||v.tagName!=='VIDEO'||v===window.__avPipEl||!v.isConnected||window.__avPipOv)return 0;var n=Date.now();if((window.__avPipMoves||0)>=12||n-mt<400)return 0;mt=n;window.__avPipMoves=(window.__avPipMoves||0)+1;\n" +
                "document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});\n" +
                "v.classList.add('__avpipv');var p=v.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}window.__avPipEl=v;return 1;}catch(e){return 0;}};\n" +
                "document.addEventListener('playing',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!window.__avPipFollowOn||window.__avPipFrame)return;var c=window.__avPipEl;if(c&&c.tagName!=='VIDEO')return;\n" +
                // A held, playing, audible video is not replaced by a muted newcomer.
                "if(c&&c.isConnected&&!c.paused&&!c.ended&&(v.muted&&!c.muted))return;window.__avPipFollow(v,'playing');},true);}\n" +
                "if(best.tagName==='IFRAME'){try{best.contentWindow.postMessage({__avpip:'on'},'*');}catch(e){}window.__avPipAutoNext=1;return 'frame';}\n" +
                // Clear the user-pause flag and enable auto-next.
                "window.__avPipUserPause=0;window.__avPipAutoNext=1;return 'ok';}catch(e){return 'err';}})();"
        /**
         * Silences the page's own player: pauses and mutes the held video (or asks the held iframe
         * to pause) and keeps it paused and muted while the overlay flag is set.
         */
        const val PIP_PAUSE_PAGE_JS: String =
            "(function(){try{window.__avPipUserPause=1;window.__avPipOv=1;" +
                // an iframe player is asked to pause via postMessage
                "try{var f=window.__avPipFrame;if(f&&f.contentWindow)f.contentWindow.postMessage({__avpip:'pause'},'*');}catch(e){}" +
                "var v=window.__avPipEl;" +
                // remember the original muted state, then mute and pause
                "if(v){if(v.__avPipMuted===undefined)v.__avPipMuted=v.muted;v.muted=true;v.pause();" +
                // if the page starts playback again while the overlay flag is set, pause and mute at once
                "if(!v.__avPipOvG){v.__avPipOvG=1;v.addEventListener('play',function(){if(window.__avPipOv){try{v.muted=true;v.pause();}catch(e){}}},true);}}}catch(e){}})();"
        /**
         * Returns `currentTime|playing` ('1' playing, '0' paused) of the held video, or of the
         * largest (playing first) video when the held one is gone or paused; empty string when
         * there is no video.
         */
        const val PIP_POS_JS: String =
            "(function(){try{" +
                "var e=window.__avPipEl,v=null;" +
                "if(e&&e.tagName!=='VIDEO')e=null;" +
                "if(e&&e.isConnected&&!e.paused)v=e;" +
                "else{var a=-1;document.querySelectorAll('video').forEach(function(x){" +
                "if(!x.isConnected)return;var r=x.getBoundingClientRect();" +
                "var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;v=x;}});" +
                // keep the held video unless another one is playing
                "if(e&&e.isConnected&&(!v||v.paused))v=e;}\n" +
                "if(!v)return '';return String(v.currentTime||0)+'|'+(v.paused?'0':'1');" +
            "}catch(e){return '';}})();"

        /**
         * Same video lookup as [PIP_POS_JS], plus playback quality: returns
         * `t|playing|dropped|total|height`, with -1 for the frame counts when
         * getVideoPlaybackQuality is missing; empty string = no video. A different video that is
         * playing becomes the held one via __avPipFollow.
         */
        const val PIP_QUALITY_JS: String =
            "(function(){try{" +
                "var e=window.__avPipEl,v=null;" +
                "if(e&&e.tagName!=='VIDEO')e=null;" +
                "if(e&&e.isConnected&&!e.paused)v=e;" +
                "else{var a=-1;document.querySelectorAll('video').forEach(function(x){" +
                "if(!x.isConnected)return;var r=x.getBoundingClientRect();" +
                "var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;v=x;}});" +
                "if(e&&e.isConnected&&(!v||v.paused))v=e;}\n" +
                "if(v&&e&&v!==e&&!v.paused&&window.__avPipFollow)window.__avPipFollow(v,'probe');\n" +
                "if(!v)return '';var q=v.getVideoPlaybackQuality?v.getVideoPlaybackQuality():null;\n" +
                "return String(v.currentTime||0)+'|'+(v.paused?'0':'1')+'|'+" +
                "(q?q.droppedVideoFrames:-1)+'|'+(q?q.totalVideoFrames:-1)+'|'+(v.videoHeight||0);" +
            "}catch(e){return '';}})();"

        /**
         * Tells the page (through window.__avBgState, if present) that it is no longer in the
         * background state.
         */
        const val PIP_VISIBLE_JS: String = "try{window.__avBgState&&window.__avBgState(false);}catch(e){}"

        /**
         * Reads the content of the page's <meta name="theme-color">; empty string when there is
         * none or on error.
         */
        const val THEME_COLOR_JS: String =
            "(function(){try{var m=document.querySelector('meta[name=\"theme-color\"]');" +
                "return m?String(m.getAttribute('content')||''):'';}catch(e){return '';}})()"

        private val VIDEO_AUTOPLAY_HOSTS: List<String> = listOf(
            "youtube.com", "youtu.be", "youtube-nocookie.com",
            "vimeo.com", "dailymotion.com", "twitch.tv", "soundcloud.com", "open.spotify.com", "tiktok.com",
            "facebook.com", "instagram.com", "bilibili.com", "nicovideo.jp"
        )

        /**
         * Scores the page's visible videos and returns JSON with the main one (rect, size,
         * duration, sources, poster) plus og:video, ld+json VideoObject and media URLs found in
         * inline scripts, data-* attributes and a jwplayer playlist; empty string on error.
         */
        private val MAIN_VIDEO_PROBE_JS: String =
            "(function(){try{\n" +
                "  var W=window.innerWidth||1,H=window.innerHeight||1;\n" +
                "  function meta(p){var m=document.querySelector('meta[property=\"'+p+'\"],meta[name=\"'+p+'\"]');return m?(m.getAttribute('content')||''):'';}\n" +
                "  function abs(u){try{return new URL(u,document.baseURI).href;}catch(e){return u||'';}}\n" +
                "  var og=meta('og:video:secure_url')||meta('og:video:url')||meta('og:video');\n" +
                "  var ogType=meta('og:video:type');\n" +
                "  var ld=null;\n" +
                "  try{document.querySelectorAll('script[type=\"application/ld+json\"]').forEach(function(s){\n" +
                "    if(ld) return;\n" +
                "    try{var j=JSON.parse(s.textContent);var arr=Array.isArray(j)?j:(j['@graph']||[j]);\n" +
                "      arr.forEach(function(o){ if(!ld&&o&&(o['@type']==='VideoObject'||(Array.isArray(o['@type'])&&o['@type'].indexOf('VideoObject')>=0))){\n" +
                "        ld={name:o.name||'',contentUrl:o.contentUrl?abs(o.contentUrl):'',embedUrl:o.embedUrl||'',thumb:(Array.isArray(o.thumbnailUrl)?o.thumbnailUrl[0]:(o.thumbnailUrl||'')),duration:o.duration||'',uploadDate:o.uploadDate||''};}});\n" +
                "    }catch(e){}\n" +
                "  });}catch(e){}\n" +
                "  // 3.2.1: player-config JSON / data-* attributes / jwplayer playlist (sites that build the <video> late,\n" +
                "  // inside cross-origin iframes, or keep the file URL in a config object).\n" +
                "  var cfg=[],seenC={};\n" +
                "  function addC(u){ if(!u||typeof u!=='string'||cfg.length>=8) return; u=u.replace(/\\\\\\//g,'/'); if(/^\\/\\//.test(u)) u=location.protocol+u; if(u.indexOf('http')!==0) return; if(/doubleclick|googlesyndication|\\/ads?[\\/_.-]|vast|preroll|midroll|imasdk/i.test(u)) return; u=abs(u); if(seenC[u]) return; seenC[u]=1; cfg.push(u); }\n" +
                "  try{\n" +
                "    var re=/(?:https?:)?\\/\\/[^\"'\\s<>\\\\]+?\\.(?:mp4|m3u8|webm|mov|m4v)(?:\\?[^\"'\\s<>\\\\]*)?(?=[\"'\\s<>\\\\,;)]|\$)/gi;\n" +
                "    var budget=600000;\n" +
                "    document.querySelectorAll('script:not([src])').forEach(function(s){\n" +
                "      if(budget<=0||cfg.length>=8) return;\n" +
                "      var t=s.textContent||''; if(t.length<20) return; if(t.length>200000) t=t.substring(0,200000); budget-=t.length;\n" +
                "      t=t.replace(/\\\\\\//g,'/'); var m; re.lastIndex=0;\n" +
                "      while((m=re.exec(t))&&cfg.length<8){ addC(m[0]); }\n" +
                "    });\n" +
                "    document.querySelectorAll('[data-setup],[data-config],[data-video],[data-hls],[data-mp4],[data-file],[data-src]').forEach(function(el){\n" +
                "      ['data-setup','data-config','data-video','data-hls','data-mp4','data-file','data-src'].forEach(function(a){\n" +
                "        var v=el.getAttribute(a); if(!v) return; v=v.replace(/\\\\\\//g,'/'); var m; re.lastIndex=0;\n" +
                "        while((m=re.exec(v))&&cfg.length<8){ addC(m[0]); }\n" +
                "      });\n" +
                "    });\n" +
                "    try{ if(window.jwplayer){ var jp=window.jwplayer(); var it=jp&&jp.getPlaylistItem&&jp.getPlaylistItem(); if(it){ addC(it.file); (it.sources||[]).forEach(function(x){ addC(x&&x.file); }); } } }catch(e){}\n" +
                "  }catch(e){}\n" +
                "  var best=null,bestScore=-1;\n" +
                "  document.querySelectorAll('video').forEach(function(v){\n" +
                "    try{\n" +
                "      var r=v.getBoundingClientRect();\n" +
                "      if(r.width<160||r.height<90) return;\n" +
                "      var st=getComputedStyle(v);\n" +
                "      if(st.display==='none'||st.visibility==='hidden'||parseFloat(st.opacity||'1')<0.1) return;\n" +
                "      var s=(r.width*r.height)/(W*H)*100;\n" +
                "      if(r.bottom>0&&r.top<H&&r.right>0&&r.left<W) s+=20; else s-=15;\n" +
                "      if(!v.paused) s+=25;\n" +
                "      if(v.controls) s+=10;\n" +
                "      if(v.duration&&isFinite(v.duration)&&v.duration>20) s+=15;\n" +
                "      if(v.muted&&v.loop&&!v.controls) s-=70;\n" +
                "      var hay=((v.className||'')+' '+(v.id||'')+' '+((v.parentElement&&v.parentElement.className)||'')+' '+((v.closest&&v.closest('[class*=\"ad\"],[id*=\"ad\"]'))?'':'' )).toString().toLowerCase();\n" +
                "      if(/(^|[\\s_-])(ad|ads|advert|advertisement|sponsor|sponsored|preroll|promo|teaser|background|bg-video|hero-video|backdrop)([\\s_-]|\$)/.test(hay)) s-=90;\n" +
                "      var src=(v.currentSrc||v.src||'');\n" +
                "      if(/doubleclick|googlesyndication|\\/ads?\\/|vast|preroll|imasdk/i.test(src)) s-=120;\n" +
                "      if(s>bestScore){bestScore=s;best={el:v,r:r};}\n" +
                "    }catch(e){}\n" +
                "  });\n" +
                "  var out={og:og?abs(og):'',ogType:ogType,ld:ld,cfg:cfg,title:(ld&&ld.name)||meta('og:title')||meta('twitter:title')||document.title||'',page:location.href,main:null};\n" +
                "  if(best&&bestScore>5){\n" +
                "    var v=best.el,srcs=[],seen={};\n" +
                "    function add(u,t,l){ if(!u) return; u=abs(u); if(seen[u]) return; seen[u]=1; srcs.push({url:u,type:t||'',label:l||''}); }\n" +
                "    add(v.currentSrc||v.src,v.getAttribute('type')||'','');\n" +
                "    v.querySelectorAll('source').forEach(function(s){add(s.getAttribute('src'),s.type||'',s.getAttribute('label')||s.getAttribute('res')||s.getAttribute('size')||s.getAttribute('data-quality')||s.getAttribute('title')||'');});\n" +
                "    out.main={x:best.r.left/W,y:best.r.top/H,w:best.r.width/W,h:best.r.height/H,vw:v.videoWidth||0,vh:v.videoHeight||0,\n" +
                "      dur:(isFinite(v.duration)?v.duration:0),playing:!v.paused,sources:srcs,poster:v.poster?abs(v.poster):''};\n" +
                "  }\n" +
                "  return JSON.stringify(out);\n" +
                "}catch(e){return '';}})();"
    }

    /**
     * The base context of a MutableContextWrapper can be replaced with setBaseContext, so views
     * built on it can be rebound to another context without being recreated.
     */
    private val ctxWrapper: MutableContextWrapper
    /**
     * This is a plain HashMap, so reads and writes must stay on one thread or be synchronized
     * elsewhere; the same applies to priorityWaived.
     */
    private val awayState: HashMap<String, Boolean>
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var activityBridge: WebHostActivityBridge
    private var appInBackground: Boolean = false
    @Volatile
    private var floatingPage: PipHandoff.Page? = null
    @Volatile
    private var fullscreenTabId: String? = null
    private var playPollStarted: Boolean = false
    @Volatile
    private var swInstalled: Boolean = false
    private val main: Handler
    /**
     * LinkedHashMap keeps a predictable iteration order, which a plain HashMap does not.
     */
    private val entries: LinkedHashMap<String, Entry>
    private val maxLive: Int
    private val playPoll: Runnable
    private val cleanSites: MutableSet<String>
    private val cleanRetried: MutableSet<String>
    private var lastHygieneAt: Long = 0L
    private val priorityWaived: HashMap<String, Boolean>
    private val BACK_NO_CACHE_HOSTS: Set<String>
    @Volatile
    private var floatingTab: String? = null
    @Volatile
    private var media3Hidden: String? = null
    /**
     * ConcurrentHashMap rejects null keys and values, so a missing count must be absent rather
     * than stored as null.
     */
    private val stallProg: ConcurrentHashMap<String, Int>
    private val stallArmed: ConcurrentHashMap<String, Int>
    private val stallRetried: MutableSet<String>
    /**
     * lazy is synchronized by default, so the 1x1 ARGB_8888 bitmap is created once, on first
     * access, and then shared.
     */
    private val transparentPoster: Bitmap by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }
}
