package com.norletia.pro.shield

/**
 * Page scripts for the shield, in the style of uBlock Origin's scriptlet resources.
 *
 *  - [JS] runs the scriptlets the bridge returns for the page's host, and always traps the
 *    [GENERIC_AOPR] globals.
 *  - [COSMETIC_JS] injects the host's cosmetic CSS plus generic CSS for the ids and classes
 *    found on the page, followed by [ANTI_MODAL_JS].
 *  - [ANTI_MODAL_JS] closes or hides large fixed overlays whose text announces a new domain,
 *    a Telegram channel or an app download.
 *
 * Each script returns at once unless `NorletiaBridge.shieldOn` allows it for the page.
 */
object Scriptlets {

    /**
     * Globals that get an `aopr` trap (reading them throws) on every page, in addition to the
     * scriptlets matched for the host.
     */
    val GENERIC_AOPR = listOf(
        "PopAds", "popns", "popMagic", "_pop", "zfgformats", "popunderjs",
        "adsterra_pop", "AaDetector",
    )

    /** Scriptlet runner; the list entries are `[name, args...]`, at most 200 of them are applied. */
    val JS = """
(function(){
if(window.__avSl)return;window.__avSl=1;
var B=window.NorletiaBridge;
try{if(!B||!B.shieldOn||!B.shieldOn(window.top===window?location.href:''))return;}catch(e){return;}
var list=[];try{list=JSON.parse(B.scriptlets(location.hostname)||'[]');}catch(e){}
var G=""" + GENERIC_AOPR.joinToString(",", "[", "]") { "'$it'" } + """;
for(var gi=0;gi<G.length;gi++)list.push(['aopr',G[gi]]);
var W=window,D=document,magic='avSl'+Math.random().toString(36).slice(2),noop=function(){};
var toStr=Function.prototype.toString;
function fs(f){try{return toStr.call(f);}catch(e){return String(f);}}
function pat(s){if(s===undefined||s===null||s==='')return null;s=String(s);var m=/^\/(.+)\/([gimsu]*)$/.exec(s);if(m){try{return new RegExp(m[1],m[2]);}catch(e){return null;}}return{test:function(x){return String(x).indexOf(s)>=0;}};}
function matcher(s){if(s===undefined||s===null||s==='')return function(){return true;};var neg=false;s=String(s);if(s[0]==='!'){neg=true;s=s.slice(1);}var p=pat(s);return function(x){var r=!p||p.test(x);return neg?!r:r;};}
function abort(){throw new ReferenceError(magic);}
W.addEventListener('error',function(e){if(e&&e.message&&String(e.message).indexOf(magic)>=0){e.preventDefault();}},true);
function cv(v){if(v===undefined)return{u:1};switch(String(v)){case 'undefined':return{v:undefined};case 'false':return{v:false};case 'true':return{v:true};case 'null':return{v:null};case "''":case 'emptyStr':case '':return{v:''};case '[]':case 'emptyArr':return{v:[]};case '{}':case 'emptyObj':return{v:{}};case 'noopFunc':return{v:function(){}};case 'trueFunc':return{v:function(){return true;}};case 'falseFunc':return{v:function(){return false;}};case 'throwFunc':return{v:function(){throw new Error();}};case 'noopThis':return{v:function(){return this;}};case 'yes':return{v:'yes'};case 'no':return{v:'no'};}
 if(/^-?\d+(\.\d+)?$/.test(v)){var n=+v;if(Math.abs(n)<=32767)return{v:n};}if(/^(['"]).*\1$/.test(v))return{v:v.slice(1,-1)};return{u:1};}
function chain(root,path,mk){var i=path.indexOf('.');if(i<0){try{var d=Object.getOwnPropertyDescriptor(root,path);if(d&&d.configurable===false)return;Object.defineProperty(root,path,mk(d,root[path]));}catch(e){}return;}
 var h=path.slice(0,i),rest=path.slice(i+1),v=root[h];if(v!==null&&(typeof v==='object'||typeof v==='function')){chain(v,rest,mk);return;}
 var cur=v;try{Object.defineProperty(root,h,{configurable:true,get:function(){return cur;},set:function(n){cur=n;if(n!==null&&(typeof n==='object'||typeof n==='function'))chain(n,rest,mk);}});}catch(e){}}
var S={};
S.set=function(p,v){var c=cv(v);if(c.u||!p)return;chain(W,p,function(){return{configurable:true,get:function(){return c.v;},set:noop};});};
S.aopr=function(p){if(!p)return;chain(W,p,function(){return{configurable:true,get:abort,set:noop};});};
S.aopw=function(p){if(!p)return;chain(W,p,function(d,old){return{configurable:true,get:function(){return old;},set:abort};});};
S.aost=function(p,needle){var m=matcher(needle);if(!p)return;chain(W,p,function(d,old){var val=old;return{configurable:true,get:function(){if(m(new Error().stack||''))abort();return val;},set:function(n){if(m(new Error().stack||''))abort();val=n;}};});};
S.acs=function(p,needle,ctx){if(!p)return;var re=pat(needle),cx=pat(ctx);var parts=p.split('.'),owner=W;var last=parts.pop();
 for(var i=0;i<parts.length;i++){owner=owner[parts[i]];if(!owner)return;}
 var d=Object.getOwnPropertyDescriptor(owner,last),val=owner[last];
 function chk(){var s=D.currentScript;if(!(s instanceof HTMLScriptElement))return;var t=s.src?s.src:s.textContent;if(cx&&!cx.test(t))return;if(!re||re.test(t))abort();}
 try{Object.defineProperty(owner,last,{configurable:true,get:function(){chk();return d&&d.get?d.get.call(this):val;},set:function(n){chk();if(d&&d.set)d.set.call(this,n);else val=n;}});}catch(e){}};
S.aeld=function(type,needle){var mt=matcher(type),mn=matcher(needle),o=EventTarget.prototype.addEventListener;
 EventTarget.prototype.addEventListener=function(t,f){try{if(mt(t)&&mn(fs(f)))return;}catch(e){}return o.apply(this,arguments);};};
function timer(name,needle,delay){var m=matcher(needle),o=W[name],dn=delay===undefined||delay===''?null:String(delay),dneg=false;if(dn&&dn[0]==='!'){dneg=true;dn=dn.slice(1);}
 W[name]=function(f,t){try{var ok=m(typeof f==='function'?fs(f):String(f));if(ok&&dn!==null){var eq=String(t|0)===dn;ok=dneg?!eq:eq;}if(ok)return o.call(W,noop,t);}catch(e){}return o.apply(W,arguments);};}
S.nostif=function(n,d){timer('setTimeout',n,d);};S.nosiif=function(n,d){timer('setInterval',n,d);};
S.norafif=function(n){var m=matcher(n),o=W.requestAnimationFrame;if(!o)return;W.requestAnimationFrame=function(f){if(m(fs(f)))return o.call(W,noop);return o.apply(W,arguments);};};
function boost(name,needle,delay,b){var m=matcher(needle),o=W[name],dl=delay===undefined||delay===''?1000:+delay,bf=b===undefined||b===''?0.05:+b;if(!(bf>0.001&&bf<50))bf=0.05;
 W[name]=function(f,t){try{if((t|0)===dl&&m(fs(f)))return o.call(W,f,t*bf);}catch(e){}return o.apply(W,arguments);};}
S['nano-sib']=function(n,d,b){boost('setInterval',n,d,b);};S['nano-stb']=function(n,d,b){boost('setTimeout',n,d,b);};
S.nowoif=function(needle){var m=matcher(needle),o=W.open;
 W.open=function(u){try{if(m(u===undefined?'':String(u))){var fake={closed:false,close:function(){this.closed=true;},focus:noop,blur:noop,postMessage:noop,location:{href:'',assign:noop,replace:noop},document:{write:noop,close:noop}};fake.window=fake;fake.self=fake;return fake;}}catch(e){}return o.apply(W,arguments);};};
function onDom(f){if(D.readyState==='loading')D.addEventListener('DOMContentLoaded',f);else f();}
function observe(f){f();onDom(f);try{new MutationObserver(f).observe(D.documentElement||D,{childList:true,subtree:true});}catch(e){}W.addEventListener('load',f);}
S.rmnt=function(node,needle){var nn=String(node||'').toUpperCase(),m=matcher(needle);var busy=0;
 observe(function(){if(busy)return;busy=1;try{var els=D.getElementsByTagName(nn||'*');for(var i=els.length-1;i>=0;i--){var e=els[i];if(m(e.textContent||''))e.parentNode&&e.parentNode.removeChild(e);}}catch(e){}busy=0;});};
S.ra=function(attrs,sel){var a=String(attrs||'').split('|');if(!a[0])return;sel=sel||('['+a.join('],[')+']');observe(function(){try{var els=D.querySelectorAll(sel);for(var i=0;i<els.length;i++)for(var k=0;k<a.length;k++)els[i].removeAttribute(a[k]);}catch(e){}});};
S.rc=function(cls,sel){var c=String(cls||'').split('|');if(!c[0])return;sel=sel||('.'+c.join(',.'));observe(function(){try{var els=D.querySelectorAll(sel);for(var i=0;i<els.length;i++)for(var k=0;k<c.length;k++)els[i].classList.remove(c[k]);}catch(e){}});};
S['set-attr']=function(sel,attr,val){if(!sel||!attr||/^on/i.test(attr))return;observe(function(){try{var els=D.querySelectorAll(sel);for(var i=0;i<els.length;i++)els[i].setAttribute(attr,val===undefined?'':val);}catch(e){}});};
function propsMatch(props,obj){if(!props)return true;var ps=String(props).split(/\s+/);for(var i=0;i<ps.length;i++){var kv=ps[i].split(':'),k=kv.length>1?kv[0]:'url',v=kv.length>1?kv.slice(1).join(':'):kv[0];if(!v)continue;if(!matcher(v)(obj[k]===undefined?'':obj[k]))return false;}return true;}
S['no-fetch-if']=function(props){var o=W.fetch;if(!o)return;W.fetch=function(r,init){try{var obj={url:typeof r==='string'?r:(r&&r.url)||'',method:(init&&init.method)||(r&&r.method)||'GET'};if(propsMatch(props,obj))return Promise.resolve(new Response('',{status:200,statusText:'OK'}));}catch(e){}return o.apply(this,arguments);};};
S['no-xhr-if']=function(props){var X=W.XMLHttpRequest;if(!X)return;var op=X.prototype.open,sd=X.prototype.send;
 X.prototype.open=function(m,u){try{this.__avNo=propsMatch(props,{url:String(u),method:m});}catch(e){}return op.apply(this,arguments);};
 X.prototype.send=function(){if(!this.__avNo)return sd.apply(this,arguments);var x=this;try{Object.defineProperty(x,'readyState',{value:4});Object.defineProperty(x,'status',{value:200});Object.defineProperty(x,'responseText',{value:''});Object.defineProperty(x,'response',{value:''});}catch(e){}
  setTimeout(function(){try{x.dispatchEvent(new Event('readystatechange'));x.dispatchEvent(new Event('load'));x.dispatchEvent(new Event('loadend'));if(x.onreadystatechange)x.onreadystatechange();if(x.onload)x.onload();}catch(e){}},1);};};
S['json-prune']=function(paths,need){if(!paths)return;var ps=String(paths).split(/\s+/),nd=need?String(need).split(/\s+/):[],o=JSON.parse;
 function get(obj,p){var c=obj,s=p.split('.');for(var i=0;i<s.length;i++){if(c==null)return undefined;c=c[s[i]];}return c;}
 function del(obj,p){if(obj==null)return;var s=p.split('.'),k=s[0];if(k==='[]'){if(Array.isArray(obj)){for(var i=0;i<obj.length;i++)del(obj[i],s.slice(1).join('.'));}else for(var q in obj)del(obj[q],s.slice(1).join('.'));return;}if(s.length===1){try{delete obj[k];}catch(e){}return;}del(obj[k],s.slice(1).join('.'));}
 JSON.parse=function(){var r=o.apply(this,arguments);try{for(var i=0;i<nd.length;i++)if(get(r,nd[i])===undefined)return r;for(var j=0;j<ps.length;j++)del(r,ps[j]);}catch(e){}return r;};};
S['noeval-if']=function(n){var m=matcher(n),o=W.eval;W.eval=function(s){if(m(String(s)))return;return o.apply(W,arguments);};};
S.noeval=function(){W.eval=noop;};
S['set-cookie']=function(n,v,path){if(!n)return;try{D.cookie=encodeURIComponent(n)+'='+encodeURIComponent(v===undefined?'':v)+'; path='+(path||'/')+'; max-age=31536000';}catch(e){}};
S['remove-cookie']=function(n){var m=matcher(n);function rm(){try{D.cookie.split(';').forEach(function(c){var k=c.split('=')[0].trim();if(k&&m(k)){D.cookie=k+'=; path=/; max-age=0';D.cookie=k+'=; max-age=0';}});}catch(e){}}rm();W.addEventListener('beforeunload',rm);};
function store(s,k,v){if(!k)return;try{var c=cv(v);var val=c.u?String(v):c.v;if(v==='${'$'}remove${'$'}'){s.removeItem(k);return;}s.setItem(k,String(val));}catch(e){}}
S['set-ls']=function(k,v){try{store(localStorage,k,v);}catch(e){}};S['set-ss']=function(k,v){try{store(sessionStorage,k,v);}catch(e){}};
S.click=function(sels){if(!sels)return;var list=String(sels).split(/\s*,\s*(?![^\[]*\])/),done={},t0=Date.now();
 var f=function(){if(Date.now()-t0>10000)return;for(var i=0;i<list.length;i++){if(done[i])continue;try{var e=D.querySelector(list[i]);if(e){done[i]=1;e.click();}}catch(x){done[i]=1;}}};observe(f);};
S['popads-dummy']=function(){try{var o={};Object.defineProperty(W,'PopAds',{value:o});Object.defineProperty(W,'popns',{value:o});}catch(e){}};
S.nobab=function(){try{var B2=function(){};B2.prototype={check:noop,clearEvent:noop,emitEvent:noop,on:function(a,f){if(!a&&f)f();return this;},onDetected:function(){return this;},onNotDetected:function(f){f&&f();return this;},setOption:noop};
 Object.defineProperty(W,'BlockAdBlock',{value:B2});Object.defineProperty(W,'blockAdBlock',{value:new B2()});}catch(e){}};
S.nofab=function(){try{var F=function(){};F.prototype={check:noop,clearEvent:noop,emitEvent:noop,on:function(a,f){if(!a&&f)f();return this;},onDetected:function(){return this;},onNotDetected:function(f){f&&f();return this;},setOption:noop,options:{set:function(){return this;},get:noop}};
 var f=new F();['FuckAdBlock','BlockAdBlock'].forEach(function(n){try{Object.defineProperty(W,n,{value:F});}catch(e){}});['fuckAdBlock','blockAdBlock'].forEach(function(n){try{Object.defineProperty(W,n,{value:f});}catch(e){}});}catch(e){}};
S.nowebrtc=function(){var R=W.RTCPeerConnection;if(!R)return;var P=function(){};P.prototype={close:noop,createDataChannel:noop,createOffer:noop,setRemoteDescription:noop,addEventListener:noop};try{W.RTCPeerConnection=P;W.webkitRTCPeerConnection=P;}catch(e){}};
S['refresh-defuser']=function(){observe(function(){try{var ms=D.querySelectorAll('meta[http-equiv="refresh" i]');for(var i=0;i<ms.length;i++)ms[i].remove();}catch(e){}});};
S['disable-newtab-links']=function(){D.addEventListener('click',function(e){var a=e.target&&e.target.closest&&e.target.closest('a[target="_blank"]');if(a)a.removeAttribute('target');},true);};
S['href-sanitizer']=function(sel,src){if(!sel)return;observe(function(){try{var els=D.querySelectorAll(sel);for(var i=0;i<els.length;i++){var a=els[i],t;if(src&&/^\[.+\]$/.test(src))t=a.getAttribute(src.slice(1,-1));else if(src&&src[0]==='?'){try{t=new URL(a.href).searchParams.get(src.slice(1));}catch(e){}}else t=a.textContent;if(t&&/^https?:\/\//.test(t.trim()))a.href=t.trim();}}catch(e){}});};
S['close-window']=function(n){if(matcher(n)(location.href)){try{W.close();}catch(e){}}};
var ran=0;
for(var i=0;i<list.length&&i<200;i++){var it=list[i];var f=S[it[0]];if(!f)continue;try{f.apply(null,it.slice(1));ran++;}catch(e){}}
W.__avSlRan=ran;
})();
"""

    /** Closes or hides large fixed "new domain / join our channel" overlays in the top frame. */
    const val ANTI_MODAL_JS = """
(function(){
if(window.__avAm||window.top!==window)return;window.__avAm=1;
var B=window.NorletiaBridge;
try{if(!B||!B.shieldOn||!B.shieldOn(location.href))return;}catch(e){return;}
var TXT=/bookmark (our|this|the)( new)?( official)? (domain|site|website|link)|new official (domain|site|website|link)|our (new|official|latest) (domain|address|url|link)|save (our|the|this) (new )?(domain|site|link)|(visit|use) (our|the) (new|official) (domain|site)|join (our|us on) telegram|join (our )?telegram (channel|group)|domain (has )?(changed|moved)|we have moved to|download (our|the) (official )?app/i;
var NO=/sign ?in|log ?in|password|cookie|consent|privacy|gdpr|\bage\b|18\+|payment|checkout|captcha|verify/i;
var CLOSE=/^\s*(dismiss|close|×|✕|✖|x|no thanks|not now|maybe later|later|skip|got it|ok|okay|continue to site|continue)(?!\w)/i;
function vis(el){try{var cs=getComputedStyle(el);if(cs.display==='none'||cs.visibility==='hidden'||parseFloat(cs.opacity)<0.2)return false;var r=el.getBoundingClientRect();return r.width>0&&r.height>0;}catch(e){return false;}}
function big(el){try{var r=el.getBoundingClientRect(),vw=window.innerWidth||1,vh=window.innerHeight||1;return Math.max(0,Math.min(r.right,vw)-Math.max(r.left,0))*Math.max(0,Math.min(r.bottom,vh)-Math.max(r.top,0))>=0.45*vw*vh;}catch(e){return false;}}
function closer(el){var c=el.querySelectorAll('button,[role=button],a,[class*=close],[class*=dismiss],[data-dismiss]');var best=null;
for(var i=0;i<c.length&&i<80;i++){var b=c[i];var t=(b.innerText||b.textContent||'').trim(),al=(b.getAttribute('aria-label')||'')+' '+(b.getAttribute('title')||'');
var attrs='';for(var k=0;k<b.attributes.length;k++)attrs+=' '+b.attributes[k].name;
if(b.tagName==='A'){var h=b.getAttribute('href')||'';if(h&&h!=='#'&&!/^javascript:/i.test(h))continue;}
if(/dismiss/i.test(t)||/dismiss|close/i.test(al)||/close|dismiss/i.test(attrs)){best=b;if(/dismiss/i.test(t+attrs))return b;}
else if(!best&&t.length<=24&&CLOSE.test(t))best=b;}
return best;}
function unlock(){try{[document.documentElement,document.body].forEach(function(e){if(!e)return;var cs=getComputedStyle(e);if(cs.overflow==='hidden'||cs.overflowY==='hidden')e.style.setProperty('overflow','auto','important');
var cl=(typeof e.className==='string'?e.className:'').split(/\s+/);cl.forEach(function(c){if(/(^|-)(locked|lock|modal-open|no-?scroll|noscroll|overflow-hidden)(-|$)/i.test(c))e.classList.remove(c);});});}catch(e){}}
var done=new WeakSet();
function handle(el){if(done.has(el))return;done.add(el);var b=closer(el);
if(b){try{b.click();}catch(e){}}
setTimeout(function(){if(vis(el)&&big(el)){try{el.style.setProperty('display','none','important');}catch(e){}}unlock();try{B.popupBlocked&&B.popupBlocked();}catch(e){}},b?500:0);}
function scan(){try{if(!document.body)return;var c=document.querySelectorAll('body>*,body>*>*,[role=dialog],[aria-modal],dialog,[class*=modal],[class*=popup],[class*=notice],[id*=modal],[id*=popup],[id*=notice]');var n=0;
for(var i=0;i<c.length&&i<300&&n<60;i++){var el=c[i];var cs;try{cs=getComputedStyle(el);}catch(e){continue;}if(cs.position!=='fixed')continue;n++;
if(done.has(el)||!vis(el)||!big(el))continue;var t=(el.innerText||'').replace(/\s+/g,' ');if(t.length<8||t.length>1500)continue;if(!TXT.test(t)||NO.test(t))continue;handle(el);}}catch(e){}}
/* 3.6.1 (#6): bounded — a scan looks at top-level / modal-like elements only (3.6.0 computed the style of EVERY element
   on each DOM change: heavy on YouTube and other busy pages), at most every 1 s, and stops after 60 s; never on YouTube. */
if(/(^|\.)(youtube\.com|google\.[a-z.]+)$/.test(location.hostname))return;
var k=0,tm=0,t0=Date.now();function soon(){if(!tm&&Date.now()-t0<60000)tm=setTimeout(function(){tm=0;scan();},1000);}
try{new MutationObserver(function(){if(k<600){k++;soon();}}).observe(document.documentElement,{childList:true,subtree:true});}catch(e){}
document.addEventListener('DOMContentLoaded',soon);var iv=setInterval(function(){if(Date.now()-t0>60000){clearInterval(iv);return;}scan();},4000);
window.__avAmScan=scan;
})();
"""

    /** Cosmetic filtering for the host (specific and generic CSS), followed by [ANTI_MODAL_JS]. */
    val COSMETIC_JS = """
(function(){
if(window.__avCos)return;window.__avCos=1;
var B=window.NorletiaBridge;
try{if(!B||!B.shieldOn||!B.shieldOn(window.top===window?location.href:''))return;}catch(e){return;}
var h=location.hostname;if(!h)return;var css='';try{css=B.cosmetic(h)||'';}catch(e){}
var st=document.createElement('style');st.setAttribute('data-av','cos');st.textContent=css;
function put(){var p=document.head||document.documentElement;if(p&&st.parentNode!==p){try{p.appendChild(st);}catch(e){}}}
put();
var seen=Object.create(null),pend=[],timer=0,total=0;
function add(t){if(!seen[t]){seen[t]=1;pend.push(t);}}
function scan(n){if(!n||n.nodeType!==1)return;if(n.id&&n.id.length<80)add('#'+n.id);var c=n.classList;if(c)for(var i=0;i<c.length&&i<20;i++)if(c[i].length<80)add('.'+c[i]);}
function flush(){timer=0;if(!pend.length||total>40000)return;var b=pend.splice(0,1500);total+=b.length;try{var g=B.genericCss(h,b.join(' '));if(g)st.textContent+=g;}catch(e){}put();if(pend.length)timer=setTimeout(flush,30);}
function sched(){if(!timer)timer=setTimeout(flush,60);}
function all(){try{var els=document.querySelectorAll('[id],[class]');for(var i=0;i<els.length&&i<20000;i++)scan(els[i]);}catch(e){}sched();put();}
try{new MutationObserver(function(ms){for(var i=0;i<ms.length;i++){var m=ms[i];if(m.type==='attributes'){scan(m.target);continue;}var a=m.addedNodes;for(var j=0;j<a.length;j++){var n=a[j];if(n.nodeType!==1)continue;scan(n);if(n.querySelectorAll){var q=n.querySelectorAll('[id],[class]');for(var k=0;k<q.length&&k<400;k++)scan(q[k]);}}}sched();put();}).observe(document.documentElement||document,{childList:true,subtree:true,attributes:true,attributeFilter:['class','id']});}catch(e){}
document.addEventListener('DOMContentLoaded',all);if(document.readyState!=='loading')all();
window.__avCosCss=function(){return st.textContent;};
})();

""" + ANTI_MODAL_JS
}
