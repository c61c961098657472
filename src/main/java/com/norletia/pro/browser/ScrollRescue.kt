/*
 * Supplies a script for injection into pages and a Kotlin predicate that states the same unlock
 * rule, so the rule can be tested without a page. The script is one self-contained function that
 * keeps its state in closure variables and schedules at most one debounced check at a time. A
 * positive check adds classes to the html element, and an injected style sheet turns those classes
 * into overrides. Once scrolling is unlocked, later checks only decide whether to remove those
 * classes. Each unlock is reported to window.NorletiaBridge.scrollRescued with the page hostname,
 * when that bridge method exists.
 */
package com.norletia.pro.browser

/**
 * Scroll-lock rescue script. It watches the page for a locked scroll (hidden overflow,
 * fixed body, blocked touch-action) and re-enables scrolling when there is more content
 * than the viewport, releasing again while a modal or special surface is showing.
 */
object ScrollRescue {
    /**
     * Margin by which content height must exceed viewport height before shouldUnlock allows an
     * unlock. The comparison is strict, so with an 800 px viewport the content must be at least
     * 861 px. The script applies the same 60 px margin as a literal in its own check.
     */
    const val MIN_EXTRA_PX = 60

    /**
     * The window.__avSR flag and the top-window test make the script run once, and only in the top
     * frame. chk clears the pending timer t so soon can schedule again. It unlocks only when all
     * of these hold: lockState finds a lock, no special surface is present, and content exceeds
     * innerHeight by more than 60 px. modal must also find neither two fixed or sticky elements
     * covering 30% of the viewport under its five sample points, nor an open dialog over 20%. A
     * fixed body's top of -400px becomes scrollTo(0, 400). Touch and wheel events recheck at most
     * every 500 ms.
     */
    val JS = """(function(){try{if(window.__avSR||window.top!==window)return;window.__avSR=1;
var D=document,on=0,t=0,last=0,n=0,y0=0;
function cs(e){try{return getComputedStyle(e);}catch(x){return null;}}
function hid(v){return /hidden|clip/.test(String(v||''));}
function noTouch(v){v=String(v||'');return v==='none'||(v.indexOf('pan-y')<0&&v.indexOf('auto')<0&&v.indexOf('manipulation')<0&&v!=='');}
function special(){try{if(D.fullscreenElement||D.webkitFullscreenElement)return true;if(D.getElementById('__avpip')||D.getElementById('__avReader'))return true;
 var h=D.documentElement;if(/(^|\s)(fp-enabled|fullpage|swiper-locked)(\s|$)/.test(h.className||''))return true;if(D.getElementById('fullpage')&&window.fullpage_api)return true;
 if(window.__avReel)return true;}catch(x){}return false;}
function content(){var b=D.body,h=D.documentElement;var m=Math.max(b.scrollHeight||0,h.scrollHeight||0);
 try{var r=b.getBoundingClientRect();if(r.height>m)m=r.height;}catch(x){}return m;}
function lockState(){var h=D.documentElement,b=D.body;if(!h||!b)return null;var a=cs(h),c=cs(b);if(!a||!c)return null;
 var L={h:hid(a.overflowY),b:hid(c.overflowY)&&(a.overflowY==='visible'||b.scrollHeight>b.clientHeight+60),f:c.position==='fixed',ta:noTouch(a.touchAction)||noTouch(c.touchAction)};
 L.any=L.h||L.b||L.f||L.ta;return L;}
function own(e){var tn=String(e.tagName||'').toLowerCase();return tn.indexOf('av-')===0||(e.id&&String(e.id).indexOf('__av')===0)||(e.hasAttribute&&e.hasAttribute('data-av-neutral'));}
function modal(){var W=innerWidth,H=innerHeight,pts=[[.5,.5],[.5,.3],[.5,.72],[.25,.5],[.75,.5]],hits=0;
 for(var i=0;i<pts.length;i++){var el=null;try{el=D.elementFromPoint(W*pts[i][0],H*pts[i][1]);}catch(x){}
  for(var e=el;e&&e!==D.body&&e!==D.documentElement&&e.nodeType===1;e=e.parentElement){if(own(e))break;var s=cs(e);if(!s)continue;
   if(s.position==='fixed'||s.position==='sticky'){var r=e.getBoundingClientRect();var w=Math.max(0,Math.min(r.right,W)-Math.max(r.left,0)),hh=Math.max(0,Math.min(r.bottom,H)-Math.max(r.top,0));
    if(w*hh>=0.3*W*H&&parseFloat(s.opacity||'1')>0.05&&s.visibility!=='hidden'&&s.pointerEvents!=='none'){hits++;}break;}}
  if(hits>=2)return true;}
 try{var dl=D.querySelector('dialog[open]');if(dl){var q=dl.getBoundingClientRect();if(q.width*q.height>0.2*W*H&&cs(dl).display!=='none')return true;}}catch(x){}
 return false;}
var st=null;function css(){if(st&&st.isConnected)return;st=D.createElement('style');st.id='__avSRs';
 st.textContent='html.__avSRh{overflow-y:auto!important}html.__avSRu body{overflow-y:visible!important}html.__avSRf body{position:static!important;top:auto!important;height:auto!important;overflow-y:visible!important}html.__avSRt,html.__avSRt body{touch-action:auto!important}';
 (D.head||D.documentElement).appendChild(st);}
var CL=['__avSRh','__avSRu','__avSRf','__avSRt'];
function release(){if(!on)return;on=0;var h=D.documentElement;CL.forEach(function(c){h.classList.remove(c);});}
function apply(L){css();var h=D.documentElement,b=D.body;var y=0;if(L.f){y=-(parseInt(b.style.top||cs(b).top||'0',10)||0);}
 if(L.h)h.classList.add('__avSRh');if(L.b||L.h)h.classList.add('__avSRu');if(L.f)h.classList.add('__avSRf');if(L.ta)h.classList.add('__avSRt');
 on=1;n++;y0=y>0?y:0;if(y0>0){try{window.scrollTo(0,y0);}catch(x){}}
 try{var B=window.NorletiaBridge;B&&B.scrollRescued&&B.scrollRescued(String(location.hostname));}catch(x){}}
function chk(){t=0;last=Date.now();try{if(!D.body)return;
 if(on){if(special()||modal())release();return;}
 var L=lockState();if(!L||!L.any||special())return;
 if(content()<=innerHeight+60)return;
 if(modal())return;apply(L);}catch(x){}}
function soon(ms){if(!t)t=setTimeout(chk,ms||250);}
window.__avSRchk=chk;window.__avSRon=function(){return on;};
try{new MutationObserver(function(){soon(300);}).observe(D.documentElement,{attributes:true,attributeFilter:['class','style']});}catch(x){}
function watchBody(){try{if(!D.body)return;new MutationObserver(function(){soon(300);}).observe(D.body,{attributes:true,attributeFilter:['class','style'],childList:true});}catch(x){}}
if(D.body)watchBody();else D.addEventListener('DOMContentLoaded',watchBody);
D.addEventListener('DOMContentLoaded',function(){soon(600);});addEventListener('load',function(){soon(500);});
[1500,3500,7000,12000].forEach(function(ms){setTimeout(function(){soon(10);},ms);});
addEventListener('touchstart',function(){if(Date.now()-last>500)chk();},{capture:true,passive:true});
addEventListener('wheel',function(){if(Date.now()-last>500)chk();},{capture:true,passive:true});
addEventListener('transitionend',function(){soon(200);},true);addEventListener('animationend',function(){soon(200);},true);
}catch(e){}})();"""

    /** Pure policy: unlock only when there is a lock AND genuine extra content
     *  AND no live modal AND no live special surface. */
    fun shouldUnlock(locked: Boolean, contentPx: Int, viewportPx: Int, modalVisible: Boolean, special: Boolean): Boolean =
        locked && !modalVisible && !special && contentPx > viewportPx + MIN_EXTRA_PX
}
