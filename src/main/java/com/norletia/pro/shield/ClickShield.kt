/*
 * Produces the text of a script that a browser injects into pages to stop ad popups and invisible
 * click traps. AD_RE escapes and joins the host lists into one alternation, and JS is a raw
 * template whose __AD__ placeholder is replaced by it once, when the object is first initialised.
 * JS reads AD_RE during that initialisation, so AD_RE must stay declared above it or the
 * replacement would see it unset. Inside the script, the open and click hooks decide only from
 * state that the tap listener writes (last, pd, cur). The listeners therefore use the capture
 * phase, so a tap is recorded before page handlers can open anything.
 */
package com.norletia.pro.shield

import com.norletia.pro.browser.NavPolicy

/**
 * Click-layer ad blocker injected into pages. The ad-host regex ([AD_RE]) is built from
 * `NavPolicy.REDIRECT_AD_HOSTS` plus a list of ad/tracker network domains, and substituted
 * into the page script ([JS]).
 *
 * What the page script does:
 *  • hooks `window.open`, `HTMLElement.click` and `dispatchEvent`, and records every tap
 *    (`pointerdown`/`touchstart`/`mousedown`/`click`) with the hrefs it would lead to;
 *  • neutralises invisible full-view or off-site overlays by disabling their pointer events,
 *    and hands them back once they no longer look like a trap;
 *  • refuses `window.open` calls that go to ad hosts or off-site without a matching recent tap,
 *    reporting each refusal to the bridge.
 */
object ClickShield {

    /**
     * Duplicates between the two lists are dropped, and each dot becomes a backslash pair plus
     * dot, which the JavaScript string literal turns into the regex escape for a literal dot. In
     * the script the alternation sits between (^|\.) and $, so for criteo.com the hosts criteo.com
     * and ads.criteo.com match while notcriteo.com and criteo.com.evil.net do not.
     */
    val AD_RE: String = (
        NavPolicy.REDIRECT_AD_HOSTS +
            listOf(
                "googleadservices.com",
                "amazon-adsystem.com",
                "taboola.com",
                "outbrain.com",
                "criteo.com",
                "criteo.net",
                "moatads.com",
                "pubmatic.com",
                "rubiconproject.com",
                "casalemedia.com",
                "openx.net",
                "adsrvr.org",
                "2mdn.net",
                "serving-sys.com",
                "flashtalking.com",
                "adroll.com",
                "clickbank.net",
                "shareasale.com",
                "awin1.com",
            )
    ).distinct().joinToString("|") { it.replace(".", "\\\\.") }

    /**
     * ${'$'} puts a literal dollar sign into the raw string, and the window.__avCs flag stops a
     * second injection from wrapping the hooks twice. Open decisions use a 1500 ms window after
     * the last tap: after a tap on a link to example.com, window.open to another site 400 ms later
     * has no host hit, a different site and kind 'a', so it is refused unless it matches the
     * login/payment or share patterns. An overlay must cover 60% of the viewport, for a 390x844
     * view 197496 square pixels; sweeps run on DOMContentLoaded and 21 times at 1500 ms intervals.
     */
    val JS: String = ("""(function(){if(window.__avCs)return;window.__avCs=1;
var B=window.NorletiaBridge;try{if(B&&B.shieldOn&&!B.shieldOn(String(location.href)))return;}catch(e){}
var AD=new RegExp('(^|\\.)(__AD__)${'$'}','i');
var LP=/accounts\.|login\.|signin\.|\/oauth|\/login|\/signin|\/auth\/|checkout|payment|\/pay\/|paypal\.com|stripe\.com|razorpay\.com|paytm\.com|phonepe\.com|billdesk\.com|ccavenue\.com|payu\.in|cashfree\.com|appleid\.apple\.com|facebook\.com\/dialog|login\.microsoftonline\.com|3dsecure|acs\./i;
function abs(u){try{return new URL(String(u),location.href).href;}catch(e){return '';}}
function H(u){try{return new URL(String(u),location.href).hostname.toLowerCase();}catch(e){return '';}}
function site(h){h=String(h||'').replace(/^www\./,'');var p=h.split('.');if(p.length<=2)return h;var s=p[p.length-2];if(s.length<=3&&p[p.length-1].length===2&&/^(co|com|net|org|gov|ac|edu|or|ne|gob)$/.test(s))return p.slice(-3).join('.');return p.slice(-2).join('.');}
function isAd(u){var h=H(u);if(!h)return false;if(AD.test(h))return true;try{return !!(B&&B.isAdUrl&&B.isAdUrl(abs(u)));}catch(e){return false;}}
function hn(u){return H(u).replace(/^www\./,'');}
var SHARE=/(^|\.)(twitter\.com|x\.com|facebook\.com|wa\.me|whatsapp\.com|linkedin\.com|pinterest\.com|reddit\.com|t\.me|telegram\.me|tumblr\.com|vk\.com|mail\.google\.com)${'$'}/i;
var last={t:0,u:[],ov:false,k:''};window.__avLastTap=function(){return last;};
function vw(){return Math.max(document.documentElement.clientWidth||0,window.innerWidth||0);}
function vh(){return Math.max(document.documentElement.clientHeight||0,window.innerHeight||0);}
function transparent(cs){var op=parseFloat(cs.opacity);if(!isNaN(op)&&op<0.15)return true;var bg=String(cs.backgroundColor||'').replace(/\s/g,'');
return (bg===''||bg==='transparent'||bg==='rgba(0,0,0,0)')&&(!cs.backgroundImage||cs.backgroundImage==='none');}
var PL=/(^|[\s_-])(jw|jwplayer|vjs|video-js|plyr|mejs|flowplayer|shaka|dplayer|artplayer|art-|xgplayer|fp-|player|vjs-|ytp-|html5-video|video-container|media-controls|play-?btn|play-?button|big-play|controls?)([\s_-]|${'$'})/i;
function ov2(a,b){var x=Math.max(0,Math.min(a.right,b.right)-Math.max(a.left,b.left)),y=Math.max(0,Math.min(a.bottom,b.bottom)-Math.max(a.top,b.top));return x*y;}
function playerLayer(el,cs){try{var la=el.tagName==='A'?el:(el.closest?el.closest('a[href]'):null);if(la&&la.href){try{if(new URL(la.href,location.href).host!==location.host)return false;}catch(x){return false;}}
for(var e=el,i=0;e&&i<5&&e!==document.body;e=e.parentElement,i++){var c=(typeof e.className==='string'?e.className:'')+' '+(e.id||'');if(PL.test(c))return true;}
if(cs.position==='absolute'){var r=el.getBoundingClientRect();var vs=document.querySelectorAll('video');for(var k=0;k<vs.length&&k<20;k++){var vr=vs[k].getBoundingClientRect();var va=Math.max(1,vr.width*vr.height);if(ov2(r,vr)>0.5*va)return true;}}}catch(x){}return false;}
function isOverlay(el){try{if(!el||el.nodeType!==1||el===document.body||el===document.documentElement)return false;if(el.getAttribute('data-avdl'))return false;
if(el.getAttribute('role')==='dialog'||el.getAttribute('role')==='alertdialog'||el.getAttribute('aria-modal')==='true'||el.tagName==='DIALOG')return false;
if(el.querySelector('input,select,textarea')||(el.querySelector('button,[role=button]')&&el.querySelector('[aria-label*=lose],[aria-label*=ismiss],[class*=close],[class*=dismiss]')))return false;
var cs=getComputedStyle(el);if(cs.position!=='fixed'&&cs.position!=='absolute')return false;if(!transparent(cs))return false;
if(playerLayer(el,cs))return false;
var r=el.getBoundingClientRect(),va=vw()*vh();if(va<=0)return false;var area=Math.max(0,r.width)*Math.max(0,r.height);
var op=parseFloat(cs.opacity);var content=((el.innerText||el.textContent||'').trim().length>0)||!!el.querySelector('img,video,canvas,svg,iframe,input,button,select,textarea,picture');
if(content&&!(op<0.15))return false;
if(area>=0.6*va)return true;
var a=el.closest?el.closest('a[href]'):null;if(a&&area>=0.2*va&&site(H(a.href))!==site(location.hostname))return true;
return false;}catch(e){return false;}}
function neutral(el){try{el.__avPe=[el.style.getPropertyValue('pointer-events'),el.style.getPropertyPriority('pointer-events')];el.style.setProperty('pointer-events','none','important');el.setAttribute('data-av-neutral','1');watch(el);try{B&&B.popupBlocked();}catch(e){}}catch(e){}}
/* 3.6.0 (C): a modal that is still invisible (opacity 0, shown after a delay — hdhub4u's "bookmark our domain" notice)
   looked like a transparent click trap and was neutralised; once visible, taps fell through it (onto a movie link) and
   its Dismiss never ran, so the site never stored "hide for 7d" and the notice came back on every page. A neutralised
   element is re-checked whenever its class/style changes or it finishes a transition, and handed back if it no longer
   is a trap. */
function unneutral(el){try{if(!el.getAttribute('data-av-neutral'))return;el.removeAttribute('data-av-neutral');var o=el.__avPe||['',''];if(o[0])el.style.setProperty('pointer-events',o[0],o[1]);else el.style.removeProperty('pointer-events');}catch(e){}}
function recheck(el){try{if(el.getAttribute('data-av-neutral')&&!isOverlay(el))unneutral(el);}catch(e){}}
function watch(el){try{if(el.__avW)return;el.__avW=1;var t=0;var f=function(){clearTimeout(t);t=setTimeout(function(){recheck(el);},30);};
new MutationObserver(f).observe(el,{attributes:true,attributeFilter:['class','style','hidden','aria-hidden','open']});el.addEventListener('transitionend',f);el.addEventListener('animationend',f);}catch(e){}}
var pd=null,cur=null,redo=null,gb=0,rdo={h:'',t:0};
function ph(h){h=String(h==null?'':h).trim();return !h||h.charAt(0)==='#'||/^javascript:/i.test(h);}
var BLC=/(^|[\s_-])(btn|button|download|dl|dwn|server|mirror|watch|getlink|get-link)([\s_-]|\d|${'$'})/i,BLT=/download|watch online|server|mirror|telegram|get link|direct link|copy/i;
function btnLike(t){try{for(var e=t,i=0;e&&i<4&&e!==document.body;e=e.parentElement,i++){var c=(typeof e.className==='string'?e.className:'')+' '+(e.id||'');if(BLC.test(c))return e;
var tx=String(e.textContent||'').trim();if(tx&&tx.length<=60&&BLT.test(tx))return e;}}catch(e2){}return null;}
function rep(){try{B&&B.onTap&&B.onTap(JSON.stringify({u:last.u,ov:last.ov,k:last.k}));}catch(e){}}
function tap(ev){try{var t=ev.target;if(t&&t.nodeType!==1)t=t.parentElement;if(!t)return;
var ov=null;for(var e=t,i=0;e&&i<6;e=e.parentElement,i++){if(e.getAttribute&&e.getAttribute('data-av-neutral')){if(isOverlay(e)){ov=e;break;}unneutral(e);continue;}if(isOverlay(e)){ov=e;break;}}
if(ov){neutral(ov);try{ev.preventDefault();}catch(x){}try{ev.stopImmediatePropagation();}catch(x){}
last={t:Date.now(),u:[],ov:true,k:'overlay'};rep();
if(ev.type==='click'){var x=ev.clientX,y=ev.clientY;var un=null;try{un=document.elementFromPoint(x,y);}catch(x2){}if(un&&un!==ov&&!ov.contains(un)&&!isOverlay(un)){try{un.click();}catch(x3){}}}
return;}
var now=Date.now();if(ev.type!=='click'){var gs=(ev.type==='pointerdown'||ev.type==='touchstart');pd={t:now,el:t,s:gs?now:((pd&&now-pd.s<1500)?pd.s:now)};if(gs)cur=null;}
var a=t.closest?t.closest('a[href],area[href]'):null;var us=[];
if(a){if(!ph(a.getAttribute('href')))us.push(abs(a.getAttribute('href')));['data-rw','data-href','data-url','ping'].forEach(function(k){var v=a.getAttribute(k);if(v)us.push(abs(String(v).split(' ')[0]));});}
var f=t.closest?t.closest('form'):null;if(f&&f.getAttribute('action'))us.push(abs(f.getAttribute('action')));
var bt=a?null:((t.closest&&t.closest('button,input,select,textarea,label,summary,[role=button],[role=link],[onclick],[tabindex]'))||btnLike(t));var k=a?'a':(bt?'btn':'other');
last={t:now,u:us.filter(function(x){return !!x;}),ov:false,k:k};rep();
if(ev.type==='click'&&!redo&&(a||bt)&&(ev.isTrusted||(pd&&now-pd.t<1500&&pd.el&&(pd.el===t||(pd.el.contains&&(pd.el.contains(t)||t.contains(pd.el))))))){
var c={el:a||bt,a:a,href:(a&&!ph(a.getAttribute('href')))?a.href:'',tg:a?String(a.getAttribute('target')||''):'',t:now,pt:(pd&&now-pd.t<1500)?pd.s:now,ev:ev,hj:false};cur=c;setTimeout(function(){done(c);},0);}}catch(e){}}
function done(c){try{if(cur===c)cur=null;var wb=c.wb||gb>=c.pt;if(!c.hj&&!(wb&&c.a&&c.href))return;
if(c.a&&c.href){if(!c.ev.defaultPrevented||isAd(c.href))return;if(rdo.h===c.href&&Date.now()-rdo.t<3000)return;rdo={h:c.href,t:Date.now()};var tg=c.tg.toLowerCase();
if(tg&&tg!=='_self'&&tg!=='_top'&&tg!=='_parent')_o.call(window,c.href,'_blank');else location.href=c.href;return;}
if(redo||c.acted)return;redo=c;try{_c.call(c.el);}catch(x){}redo=null;}catch(e){}}
function hijack(el){try{var c=cur||redo;if(!c||Date.now()-c.t>1500||!el||el.nodeType!==1)return false;
var a2=el.closest?el.closest('a[href],area[href]'):null;if(!a2||a2===c.a||(c.el&&c.el.contains&&c.el.contains(a2)))return false;if(pd&&pd.el&&Date.now()-pd.t<1500&&(a2===pd.el||a2.contains(pd.el)))return false;
var h2=a2.href||abs(a2.getAttribute('href'));if(!h2||ph(a2.getAttribute('href'))||/^(blob:|data:)/i.test(h2))return false;
var s2=site(H(h2));if(s2===site(location.hostname)||(c.href&&s2===site(H(c.href))))return false;if(!c.href&&!isAd(h2))return false;
c.hj=true;try{B&&B.popupBlocked();}catch(x){}return true;}catch(e){return false;}}
function acted(){try{var c=cur;if(c&&Date.now()-c.t<1500)c.acted=true;}catch(e){}}
try{var _c=HTMLElement.prototype.click;HTMLElement.prototype.click=function(){if(hijack(this))return;if(this&&this.closest&&this.closest('a[href]'))acted();return _c.apply(this,arguments);};}catch(e){}
try{var _de=EventTarget.prototype.dispatchEvent;EventTarget.prototype.dispatchEvent=function(e){try{if(e&&e.type==='click'&&!e.isTrusted&&hijack(this))return false;}catch(x){}return _de.apply(this,arguments);};}catch(e){}
['pointerdown','touchstart','mousedown','click'].forEach(function(n){window.addEventListener(n,tap,{capture:true,passive:false});});
var _o=window.open;
function blocked(){try{gb=Date.now();if(cur&&Date.now()-cur.t<1500)cur.wb=true;B&&B.popupBlocked();}catch(e){}return null;}
window.open=function(u){try{var s=(u==null)?'':String(u);var recent=Date.now()-last.t<1500;
var hit=last.u.some(function(x){return hn(x)===hn(s);});
if(s&&isAd(s)&&!(recent&&hit))return blocked();
if(recent&&last.ov)return blocked();
if(s&&recent&&last.k==='other'&&!/^(about:|javascript:|blob:|data:)/i.test(s)&&site(H(s))!==site(location.hostname)&&!LP.test(s))return blocked();
if(s&&!/^(about:|javascript:|blob:|data:)/i.test(s)&&!hit&&site(H(s))!==site(location.hostname)&&!LP.test(s)&&!SHARE.test(H(s))&&(last.k==='a'||last.k==='btn')&&last.u.length&&recent)return blocked();
}catch(e){}acted();return _o.apply(window,arguments);};
try{var cwd=Object.getOwnPropertyDescriptor(HTMLIFrameElement.prototype,'contentWindow');if(cwd&&cwd.get){Object.defineProperty(HTMLIFrameElement.prototype,'contentWindow',{configurable:true,enumerable:cwd.enumerable,get:function(){var w=cwd.get.call(this);
try{if(w&&w!==window&&!w.__avCs&&!w.__avOp){w.__avOp=1;w.open=function(){return window.open.apply(window,arguments);};}}catch(x){}return w;}});}}catch(e){}
function sweep(){try{if(!document.body)return;var nn=document.querySelectorAll('[data-av-neutral]');for(var j=0;j<nn.length;j++)recheck(nn[j]);var c=document.querySelectorAll('body>div,body>a,body>span,div[style*="z-index"],a[style*="z-index"]');for(var i=0;i<c.length&&i<300;i++){var el=c[i];if(!el.getAttribute('data-av-neutral')&&isOverlay(el))neutral(el);}}catch(e){}}
var n=0;var iv=setInterval(function(){sweep();if(++n>20)clearInterval(iv);},1500);document.addEventListener('DOMContentLoaded',sweep);
window.__avCsSweep=sweep;window.__avIsOverlay=isOverlay;
})();""").replace("__AD__", AD_RE)
}
