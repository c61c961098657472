package com.norletia.pro.browser

// JavaScript snippets injected into tab pages: background colour sampling, blank-page detection,
// night mode and picture-in-picture handling.
class TabWebViewManager {

    /**
     * BACKDROP_JS climbs from the element at each point past transparent backgrounds, falling back
     * to the root colour, then white. It returns an empty string on error.
     */
    companion object {
        // Samples the page background near the bottom and at the centre, as "bottom|centre".
        const val BACKDROP_JS =
            "(function(){try{function bg(x,y){var e=document.elementFromPoint(x,y);" +
            "while(e){var c=getComputedStyle(e).backgroundColor;" +
            "if(c&&c.indexOf('rgba(0, 0, 0, 0)')<0&&c!='transparent')return c;e=e.parentElement;}" +
            "return getComputedStyle(document.documentElement).backgroundColor||'rgb(255,255,255)';}" +
            "var w=innerWidth,h=innerHeight;return bg(w/2,h-8)+'|'+bg(w/2,h/2);}catch(e){return '';}})()"
        /**
         * BLANK_CHECK_JS treats a missing body as 'blank'. Text, any media or form element, or a
         * body background image means 'ok'. Otherwise the page is 'blank' only when its markup is
         * under 2000 characters. Errors return 'ok', so a failing check never flags a page.
         */
        const val BLANK_CHECK_JS =
            "(function(){try{var d=document,b=d.body;if(!b)return 'blank';" +
            "if((b.innerText||'').trim().length>0)return 'ok';" +
            "if(d.querySelector('img,video,audio,iframe,frame,canvas,svg,embed,object,input,button,select,textarea,picture'))return 'ok';" +
            "var cs=getComputedStyle(b);if(cs.backgroundImage&&cs.backgroundImage!=='none')return 'ok';" +
            "return (d.documentElement.innerHTML.length<2000)?'blank':'ok';}catch(e){return 'ok';}})()"
        /**
         * NIGHT_ON_JS inverts images and video a second time so they look normal under the
         * inverted page. The fixed style id makes a repeat injection add nothing.
         */
        const val NIGHT_ON_JS =
            "(function(){var s=document.getElementById('norletia-night');if(!s){s=document.createElement('style');s.id='norletia-night';" +
            "s.textContent='html{filter:invert(1) hue-rotate(180deg);}img,video,picture{filter:invert(1) hue-rotate(180deg);}';" +
            "document.documentElement.appendChild(s);}return 'night-on';})();"
        /**
         * PIP_FRAME_JS runs only inside a child frame, once per frame, and obeys {__avpip}
         * messages only from its parent. On 'on' it picks a recent user pick (under 20 s old),
         * otherwise the largest video, with playing ones scored 1e9 higher. If the frame has no
         * video, it uses the largest iframe of at least 4000 px² and forwards commands to it.
         * Ancestors lose transform, filter and the like because these would otherwise pin the
         * fixed-position element to the ancestor instead of the viewport. Restarts are capped at
         * 3, 1500 ms apart, and happen only if the video was playing at 'on'. 'pause' saves the
         * muted flag once and 'resume' restores it, seeking to pos/1000 seconds. Probe replies use
         * the form "n#time|playing|dropped|total|height", with -1 where the playback quality API
         * is absent.
         */
        const val PIP_FRAME_JS =
            "(function(){if(window.top===window||window.__avPipF)return;window.__avPipF=1;\n" +
            "var on=null,child=null,keep=false,kicks=0,kickAt=0,user=0,hold=0;\n" +
            "function best(){var b=null,a=-1;" +
            "if(Date.now()-(window.__avPipPickAt||0)<20000){" +
            "if(window.__avPipPick&&window.__avPipPick.isConnected)return window.__avPipPick;}" +
            "document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect();" +
            "var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;b=x;}});return b;}\n" +
            "function bigFrame(){var b=null,a=0;" +
            "if(Date.now()-(window.__avPipPickAt||0)<20000&&window.__avPipPickFrame&&window.__avPipPickFrame.isConnected)return window.__avPipPickFrame;" +
            "document.querySelectorAll('iframe').forEach(function(f){var r=f.getBoundingClientRect();" +
            "var s=r.width*r.height;if(s>a){a=s;b=f;}});return a>=4000?b:null;}\n" +
            "function fwd(m){try{if(child&&child.contentWindow)child.contentWindow.postMessage(m,'*');}catch(e){}}\n" +
            "function iso(el){var st=document.getElementById('__avpip');if(!st){st=document.createElement('style');st.id='__avpip';" +
            "(document.head||document.documentElement).appendChild(st);}\n" +
            "st.textContent='html,body{background:#000!important;overflow:hidden!important}body *{visibility:hidden!important}'+\n" +
            "'video.__avpipv,iframe.__avpipv{visibility:visible!important;position:fixed!important;left:0!important;top:0!important;right:auto!important;bottom:auto!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;background:#000!important;object-fit:contain!important;max-width:none!important;max-height:none!important;min-width:0!important;min-height:0!important;transform:none!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;opacity:1!important}'+\n" +
            "'.__avpipa{transform:none!important;filter:none!important;contain:none!important;will-change:auto!important;perspective:none!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;clip-path:none!important;overflow:visible!important}';\n" +
            "el.classList.add('__avpipv');var p=el.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}}\n" +
            "function unIso(){var st=document.getElementById('__avpip');if(st)st.remove();" +
            "document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});" +
            "document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});}\n" +
            "function play(v){try{var r=v.play();if(r&&r.catch)r.catch(function(){});}catch(e){}}\n" +
            "function kick(v){if(window.__avPg&&window.__avPg.on)return;var n=Date.now();" +
            "if(kicks>=3||n-kickAt<1500||!v.paused||v.ended||on!==v||!keep||user||hold)return;" +
            "kicks++;kickAt=n;play(v);}\n" +
            "function guard(v){if(v.__avPipG)return;v.__avPipG=1;" +
            "v.addEventListener('pause',function(){if(on!==v||!keep||user||hold||v.ended||kicks>=3)return;" +
            "setTimeout(function(){kick(v);},250);});\n" +
            "v.addEventListener('play',function(){if(hold&&on===v){try{v.muted=true;v.pause();}catch(e){}}},true);}\n" +
            "function q(v){var x=v.getVideoPlaybackQuality?v.getVideoPlaybackQuality():null;" +
            "return String(v.currentTime||0)+'|'+(v.paused?'0':'1')+'|'+(x?x.droppedVideoFrames:-1)+'|'+(x?x.totalVideoFrames:-1)+'|'+(v.videoHeight||0);}\n" +
            "window.addEventListener('message',function(ev){try{var d=ev.data;if(!d||typeof d!=='object'||typeof d.__avpip!=='string'||ev.source!==window.parent)return;var c=d.__avpip;\n" +
            "if(c==='on'){window.__avPipOv=0;window.__avPipUserPause=0;if(window.__avPgOn)window.__avPgOn(1);var v=best();if(v){on=v;child=null;iso(v);user=0;hold=0;kicks=0;keep=!v.paused;kickAt=0;guard(v);if(!(window.__avPg&&window.__avPg.on))setTimeout(function(){kick(v);},400);}\n" +
            "else{var f=bigFrame();if(f){child=f;iso(f);fwd(d);}}}\n" +
            "else if(c==='off'){fwd(d);unIso();on=null;child=null;hold=0;window.__avPipOv=0;if(window.__avPgOn)window.__avPgOn(0);}\n" +
            "else if(c==='userpause'){user=d.v?1:0;window.__avPipUserPause=user;fwd(d);}\n" +
            "else if(c==='pause'){fwd(d);hold=1;window.__avPipOv=1;var v=on;if(v){if(v.__avPipMuted===undefined)v.__avPipMuted=v.muted;v.muted=true;v.pause();}}\n" +
            "else if(c==='resume'){fwd(d);hold=0;window.__avPipOv=0;var v=on||best();if(v){if(v.__avPipMuted!==undefined){v.muted=v.__avPipMuted;delete v.__avPipMuted;}var ps=Number(d.pos);if(ps>=0){try{v.currentTime=ps/1000;}catch(e){}}if(d.playing){play(v);[300,900,1800].forEach(function(t){setTimeout(function(){if(v.paused&&!v.ended)play(v);},t);});}}}\n" +
            "else if(c==='probe'){var v=on||best();if(v){var B=window.NorletiaBridge;if(B&&B.onPipFrameProbe)B.onPipFrameProbe(String(d.n|0)+'#'+q(v));}else{child=child||bigFrame();fwd(d);}}\n" +
            "}catch(e){}},false);})();"
        /**
         * PIP_GUARD_JS installs once per window. While __avPgOn(1) is in effect, it replaces
         * HTMLMediaElement.prototype.pause so that pause calls on a playing, connected element are
         * swallowed and counted instead of run. A pause still goes through within the __avPgAllow
         * window (2000 ms by default), within 1000 ms of a trusted input made while any media was
         * playing, or while __avPipOv or __avPipUserPause is 1. When a video starts playing under
         * the guard, every other playing video is paused through the original pause, so only one
         * keeps playing. __avPgOn relays its state to every iframe; a frame accepts that message
         * only from its parent, and never in the top window. Turning the guard on resets the
         * swallowed and allowed counters.
         */
        const val PIP_GUARD_JS =
            "(function(){if(window.__avPgSet)return;window.__avPgSet=1;\n" +
            "var P=HTMLMediaElement.prototype,orig=P.pause,G={on:0,allowUntil:0,user:0,swallowed:0,allowed:0,top:'',wrapped:0};window.__avPg=G;\n" +
            "function anyPlaying(){try{var m=document.querySelectorAll('video,audio');for(var i=0;i<m.length;i++)if(!m[i].paused&&!m[i].ended)return true;}catch(e){}return false;}\n" +
            "['touchstart','pointerdown','mousedown','keydown'].forEach(function(t){window.addEventListener(t,function(e){if(e.isTrusted){if(anyPlaying())G.user=Date.now();else G.user=0;}},true);});\n" +
            "function ok(){var n=Date.now();return n<G.allowUntil||n-G.user<1000||window.__avPipOv===1||window.__avPipUserPause===1;}\n" +
            "function guarded(){try{if(G.on&&!this.paused&&!this.ended&&this.isConnected&&!ok()){G.swallowed++;try{var s=String(new Error().stack||'').split('\\n');G.top=String(s[2]||s[1]||'').trim().slice(0,160);}catch(e){}return;}}catch(e){}if(G.on)G.allowed++;return orig.apply(this,arguments);}\n" +
            "function wrap(on){try{if(on&&!G.wrapped){P.pause=guarded;G.wrapped=1;}else if(!on&&G.wrapped){P.pause=orig;G.wrapped=0;}}catch(e){}}\n" +
            "function kids(m){try{var f=document.querySelectorAll('iframe');for(var i=0;i<f.length;i++){try{f[i].contentWindow.postMessage(m,'*');}catch(e){}}}catch(e){}}\n" +
            "document.addEventListener('playing',function(e){if(!G.on)return;var t=e.target;if(!t||t.tagName!=='VIDEO')return;try{var m=document.querySelectorAll('video');for(var i=0;i<m.length;i++){var x=m[i];if(x!==t&&!x.paused&&!x.ended){try{orig.call(x);}catch(_){}}}}catch(_){}},true);\n" +
            "window.__avPgAllow=function(ms){G.allowUntil=Date.now()+(ms||2000);};window.__avPgDeny=function(){G.allowUntil=0;G.user=0;};\n" +
            "window.__avPgOn=function(on){var v=on?1:0;if(v&&!G.on){G.swallowed=0;G.allowed=0;G.top='';}G.on=v;wrap(!!v);kids({__avpg:v});return v;};\n" +
            "window.__avPgStats=function(){return {on:G.on,swallowed:G.swallowed,allowed:G.allowed,top:G.top};};\n" +
            "window.addEventListener('message',function(e){var d=e.data;if(!d||typeof d!=='object'||!('__avpg' in d))return;if(window.top===window||e.source!==window.parent)return;window.__avPgOn(d.__avpg);},false);})();"
        /**
         * The early return tests for the __avKeepSet function this script defines, so injecting it
         * again does nothing. Each __avKeepSet call allows at most 3 plays and 2 seeks, and 6
         * holds overall. Actions come at least 1500 ms apart; one arriving too early is deferred
         * by no less than 50 ms. The target is in milliseconds: -1 means no seek. -2 resolves on
         * first use to __avLastPlay.t when that was recorded within 15 s and is more than 3 s
         * ahead, otherwise to currentTime. Seeks clamp to 0.5 s before the end, so a target of
         * 125000 on a 120 s clip seeks to 119.5. The first seek fires when off by more than 3 s in
         * either direction, later ones only when behind by more than 3 s. Hold mode ignores the
         * expiry window. Metadata after a URL change, or within 120 s of an ended event, counts as
         * a new item with target 0. The log keeps the last 40 entries.
         */
        const val PIP_KEEP_JS =
            "(function(){if(window.__avKeepSet)return;\n" +
            "var K={mode:'off',target:-1,until:0,userAt:0,el:null,first:0,cap:0,plays:0,seeks:0,holds:0,lastAct:0,pauses:0,swaps:0,skips:0,rt:0,pt:0,offT:0,href:'',endAt:0,nexts:0};\n" +
            "var MAXP=3,MAXS=2,MAXH=6,DEB=1500,L=[];\n" +
            "function log(s){L.push(Math.round(performance.now())+' '+s);if(L.length>40)L.shift();}\n" +
            "function best(){var b=null,a=-1;document.querySelectorAll('video').forEach(function(x){if(!x.isConnected)return;var r=x.getBoundingClientRect();var s=r.width*r.height+(x.paused?0:1e9)+(x.readyState>0?1e6:0);if(s>a){a=s;b=x;}});return b;}\n" +
            "function api(v){try{var p=v&&v.closest&&v.closest('.html5-video-player');return (p&&typeof p.playVideo==='function')?p:null;}catch(e){return null;}}\n" +
            "function unmute(x){if(x.__avKMuted!==undefined){x.muted=x.__avKMuted;delete x.__avKMuted;}}\n" +
            "function hrefNow(){return String(location.href).split('#')[0];}\n" +
            "function fresh(){return (K.endAt&&Date.now()-K.endAt<120000)||(K.href&&hrefNow()!==K.href);}\n" +
            "function nextItem(why){K.endAt=0;K.href=hrefNow();K.target=0;K.first=0;K.cap=1;K.plays=0;K.seeks=0;K.lastAct=0;K.nexts++;log('next item '+why);}\n" +
            "function off(){K.mode='off';clearTimeout(K.rt);clearTimeout(K.pt);clearTimeout(K.offT);K.rt=K.pt=K.offT=0;document.querySelectorAll('video').forEach(unmute);}\n" +
            "function live(){if(K.mode==='off')return false;if(K.until&&Date.now()>K.until&&K.mode!=='hold'){off();log('window over');return false;}return true;}\n" +
            "function later(why){if(K.rt)return;K.rt=setTimeout(function(){K.rt=0;if(live())apply(best(),why);},Math.max(50,DEB-(Date.now()-K.lastAct)));}\n" +
            "function doPlay(v,why,pair){if(K.plays>=MAXP){K.skips++;log('play cap '+why);return;}if(!pair&&Date.now()-K.lastAct<DEB){later(why);return;}\n" +
            "K.plays++;K.lastAct=Date.now();log('play '+why);try{var p=api(v);if(p)p.playVideo();else{var r=v.play();if(r&&r.catch)r.catch(function(){});}}catch(e){}}\n" +
            "function doSeek(v,t,why){if(K.seeks>=MAXS){K.skips++;log('seek cap '+why);return 'cap';}if(Date.now()-K.lastAct<DEB){later(why);return 'later';}\n" +
            "K.seeks++;K.lastAct=Date.now();log('seek '+t.toFixed(1)+' '+why);try{var p=api(v);var tt=Math.min(t,Math.max(0,v.duration-0.5));if(p&&typeof p.seekTo==='function')p.seekTo(tt,true);else v.currentTime=tt;}catch(e){}return 'done';}\n" +
            "function holdAll(why){if(K.holds>=MAXH)return;K.holds++;log('hold '+why);if(window.__avPgAllow)window.__avPgAllow(1500);document.querySelectorAll('video').forEach(function(x){if(x.__avKMuted===undefined)x.__avKMuted=x.muted;x.muted=true;if(!x.paused)x.pause();});}\n" +
            "function apply(v,why){try{if(!v||!live())return;if(K.mode==='hold'){holdAll(why);return;}if(K.mode!=='play'&&K.mode!=='pause')return;\n" +
            "document.querySelectorAll('video').forEach(unmute);\n" +
            "if(K.target===-2){var ct0=v.currentTime||0,lp=window.__avLastPlay;K.target=Math.round(((lp&&Date.now()-lp.at<15000&&lp.t>ct0+3)?lp.t:ct0)*1000);}\n" +
            "var sk='';if(K.target>=0&&v.readyState>=1&&v.duration>0&&isFinite(v.duration)){var t=K.target/1000,ct=v.currentTime||0;if(K.first?Math.abs(ct-t)>3:ct<t-3){sk=doSeek(v,t,why);if(sk==='later')return;}K.first=0;K.cap=1;}\n" +
            "if(K.mode==='play'&&v.paused&&!v.ended)doPlay(v,why,sk==='done');}catch(e){}}\n" +
            "['touchstart','pointerdown','mousedown','click','keydown'].forEach(function(t){window.addEventListener(t,function(ev){if(ev.isTrusted)K.userAt=Date.now();},true);});\n" +
            "document.addEventListener('pause',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||K.mode!=='play'||!live())return;K.pauses++;\n" +
            "if(window.__avPg&&window.__avPg.on){log('pause (guard on, no retry)');return;}\n" +
            "if(Date.now()-K.userAt<800&&v===best()){K.mode='pause';log('user pause');return;}\n" +
            "clearTimeout(K.pt);K.pt=setTimeout(function(){K.pt=0;var b=best();if(b&&b.paused)apply(b,'pause');},250);},true);\n" +
            "document.addEventListener('play',function(ev){if(K.mode==='hold'&&ev.target&&ev.target.tagName==='VIDEO')setTimeout(function(){holdAll('replay');},0);},true);\n" +
            "document.addEventListener('loadedmetadata',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!live())return;var b=best();if(v!==b)return;\n" +
            "if(K.mode!=='hold'&&fresh()){K.el=v;nextItem('meta');}else{if(v!==K.el){K.swaps++;K.el=v;log('swap');}if(K.cap)K.first=1;}setTimeout(function(){apply(best(),'meta');},0);},true);\n" +
            "document.addEventListener('ended',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!live()||K.mode==='hold')return;if(v!==K.el&&v!==best())return;K.endAt=Date.now();K.target=-1;K.first=0;log('ended');},true);\n" +
            "document.addEventListener('timeupdate',function(ev){if(K.cap&&K.target>=0&&!ev.target.paused&&((ev.target.currentTime||0)*1000>=K.target-500||Date.now()-K.userAt<1500)&&ev.target===K.el)K.target=Math.round(ev.target.currentTime*1000);},true);\n" +
            "window.__avKeepSet=function(mode,seek,win){clearTimeout(K.rt);clearTimeout(K.pt);clearTimeout(K.offT);K.rt=K.pt=K.offT=0;\n" +
            "K.mode=mode;K.cap=0;K.first=1;K.plays=0;K.seeks=0;K.holds=0;K.skips=0;K.lastAct=0;K.target=(typeof seek==='number')?seek:-1;K.until=win>0?Date.now()+win:0;K.href=hrefNow();K.endAt=0;\n" +
            "window.__avPipUserPause=(mode==='play')?0:1;window.__avPipOv=(mode==='hold')?1:0;window.__avMproHold=0;\n" +
            "try{var f=window.__avPipFrame;if(f&&f.contentWindow)f.contentWindow.postMessage(mode==='hold'?{__avpip:'pause'}:mode==='play'?(seek>=0?{__avpip:'resume',pos:seek,playing:true}:{__avpip:'userpause',v:0}):{__avpip:'userpause',v:1},'*');}catch(e){}\n" +
            "log('set '+mode+' '+seek+' '+win);if(mode==='off'){off();return 'off';}\n" +
            "if(win>0)K.offT=setTimeout(function(){K.offT=0;live();},win+50);\n" +
            "var v=best();K.el=v;apply(v,'set');return mode+'|'+(v?(v.paused?'paused':'playing'):'none');};\n" +
            "window.__avKeepState=function(){var v=best();return K.mode+'|'+(v?((v.currentTime||0).toFixed(2)+'|'+(v.paused?0:1)+'|'+(v.muted?1:0)):'none');};\n" +
            "window.__avKeepStats=function(){var g=window.__avPgStats?window.__avPgStats():null;return JSON.stringify({mode:K.mode,plays:K.plays,seeks:K.seeks,holds:K.holds,skips:K.skips,pauses:K.pauses,swaps:K.swaps,nexts:K.nexts,guard:g,log:L.slice(-20)});};})();"
        /**
         * PIP_OFF_JS switches the guard off before telling the frame 'off'. It removes the same
         * '__avpip' style and the classes that the frame script adds. It returns 'ok', or 'err' if
         * anything throws.
         */
        const val PIP_OFF_JS =
            "(function(){try{window.__avPipFollowOn=0;window.__avPipAutoNext=0;try{if(window.__avPgOn)window.__avPgOn(0);}catch(e){}try{var f=window.__avPipFrame;if(f&&f.contentWindow)f.contentWindow.postMessage({__avpip:'off'},'*');}catch(e){}window.__avPipFrame=null;" +
            "var st=document.getElementById('__avpip');if(st)st.remove();\n" +
            "document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});\n" +
            "document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});" +
            "window.__avPipEl=null;return 'ok';}catch(e){return 'err';}})();"
    }
}
