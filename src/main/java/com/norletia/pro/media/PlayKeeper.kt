package com.norletia.pro.media

object PlayKeeper {

    /**
     * __avPkSet makes the script run only once per page. YouTube hosts are skipped. A video
     * becomes the intent on play within 2.5 s of a trusted click or key press, or while an intent
     * is already held. A resume is re-checked after 350 ms and capped at 6 tries per rolling 60 s.
     */
    const val JS = """(function(){if(window.__avPkSet)return;window.__avPkSet=1;if(/(^|\.)(youtube\.com|youtube-nocookie\.com|youtu\.be)$/i.test(location.hostname))return;
var K={intent:null,userAt:0,tries:[],resumed:0};window.__avPk=K;
['click','keydown','auxclick'].forEach(function(t){window.addEventListener(t,function(e){if(e.isTrusted)K.userAt=Date.now();},true);});
function hold(){return window.__avPipOv===1||window.__avPipUserPause===1||window.__avMproHold===1||(window.__avPg&&Date.now()<window.__avPg.allowUntil);}
function api(v){try{var p=v.closest&&v.closest('.html5-video-player');return (p&&typeof p.playVideo==='function')?p:null;}catch(e){return null;}}
document.addEventListener('play',function(e){var v=e.target;if(!v||v.tagName!=='VIDEO')return;if(Date.now()-K.userAt<2500||K.intent)K.intent=v;},true);
document.addEventListener('ended',function(e){if(e.target===K.intent)K.intent=null;},true);
document.addEventListener('pause',function(e){var v=e.target;if(!v||v.tagName!=='VIDEO'||!K.intent)return;
var n=Date.now();if(n-K.userAt<1000){K.intent=null;return;}
if(v.ended||hold()||document.visibilityState!=='visible')return;
K.tries=K.tries.filter(function(t){return n-t<60000;});if(K.tries.length>=6)return;
setTimeout(function(){try{if(!K.intent||hold()||Date.now()-K.userAt<1000)return;var x=v.isConnected?v:document.querySelector('video');if(!x||!x.paused||x.ended)return;
K.tries.push(Date.now());K.resumed++;K.intent=x;var p=api(x);if(p)p.playVideo();else{var r=x.play();if(r&&r.catch)r.catch(function(){});}}catch(_){}} ,350);},true);
window.__avPkPlaying=function(){var v=K.intent;return !!(v&&!v.paused&&!v.ended);};})();"""

    // Decision core (mirrors the JS). Resume only when:
    //  - the pause didn't come from the user (no tap/key within the last second);
    //  - the page is visible + the video hasn't ended;
    //  - no hold of our own is keeping the video paused;
    //  - and we haven't burned the per-minute safety cap.
    fun shouldResume(
        sinceUserMs: Long, visible: Boolean, ended: Boolean,
        ourHold: Boolean, retriesLastMin: Int,
    ): Boolean = sinceUserMs >= 1000L && visible && !ended && !ourHold && retriesLastMin < MAX_PER_MIN

    /**
     * This must match the JS check K.tries.length>=6, which counts tries over a 60 s window.
     */
    const val MAX_PER_MIN = 6
}
