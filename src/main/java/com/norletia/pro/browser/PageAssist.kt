/*
 * Builds the JavaScript that the native side of a web view injects and evaluates to interact with
 * pages. JS installs a set of window functions once per page. The other helpers wrap calls to
 * those functions in guards, so evaluating them before injection yields 'none' or a falsy no-op
 * instead of a script error. Every String argument is embedded through q, while numbers are
 * interpolated as they are. File transfer needs a fixed order: dropBeginJs and dropChunkJs for
 * each file, then dropEndJs. A drag hover is a series of dragHoverJs calls closed by dragLeaveJs
 * or a drop.
 */
package com.norletia.pro.browser

import org.json.JSONObject

/**
 * Page-side helpers: the script [JS] that is injected into pages, and the small
 * JS snippets the native side evaluates to call into it.
 *
 *   • focus-state beacons → window.NxtAssist.focus2 / focus(editable, isPassword)
 *   • __nxtPaste(text, go) → sets the right input's value (React/Vue setter-safe)
 *   • __nxtOtp(code, go) → distributes the code across single-character boxes
 *     or fills one code field
 *   • __nxtBar(cssPx) → publishes the bottom bar height as the
 *     --nxt-bottom-bar CSS variable on <html> and lifts fixed/sticky bottom
 *     elements + the active input above the bar, restoring on release
 *   • __nxtDrop / __nxtDropBegin / Chunk / Next / End → file drop: a synthetic
 *     DragEvent('drop') is delivered only when the target's dragenter/dragover
 *     cancels the event; otherwise the nearest <input type=file> gets the files;
 *     otherwise 'none' is returned.
 */
object PageAssist {

    /**
     * Button labels that count as "go". The pattern is anchored at the label start, and (?![a-z])
     * stops a match that runs into a longer word. So "next step" matches, while "google" and
     * "okay" do not, because the letter after "go" or "ok" is rejected. The page compiles this
     * pattern with the 'i' flag. isGoLabel lowercases its input first instead.
     */
    const val GO_RE = "^(continue|next|submit|verify|confirm|proceed|sign ?up|register|create( an)? account|log ?in|sign ?in|send( code)?|get code|ok|done|go|weiter|suivant|continuar|aage|\u0906\u0917\u0947|\u099c\u09ae\u09be \u09a6\u09bf\u09a8|\u09aa\u09b0\u09ac\u09b0\u09cd\u09a4\u09c0)(?![a-z])"

    /**
     * The pattern is unanchored, so a match anywhere vetoes a label. For example, "Sign in with
     * Apple" passes GO_RE but is rejected here, and "Feedback" is rejected because it contains
     * "back". In the page this also disqualifies submit buttons.
     */
    const val NO_RE = "google|apple|facebook|microsoft|github|cancel|back|resend|forgot|privacy|terms|skip"

    /**
     * The height is clamped to 0..400 CSS px, so 520 becomes 400 and -3 becomes 0. The page
     * truncates the value with px|0 and debounces it for 120 ms, then applies only a value that
     * differs from the last one. Zero restores the body's saved padding-bottom and every stored
     * transform. While the bar is up, DOM mutations, clicks and transitionend events re-run the
     * lift. These re-runs are spaced at least 900 ms after the previous one.
     */
    fun barJs(cssPx: Int): String =
        "window.__nxtBar&&window.__nxtBar(${cssPx.coerceIn(0, 400)});"

    /**
     * The script is one IIFE guarded by window.__nxtAssist, so repeated injection keeps its
     * listeners and buffers. Capture-phase focusin and focusout listeners report whether the
     * focused element is editable and whether it is a password field through the NxtAssist bridge.
     * focus2 is preferred and receives a random per-load VIS token. focusout waits one tick so
     * document.activeElement has settled; the script follows that element into open shadow roots,
     * and a focused iframe suppresses the report. isPw also flags username or email fields whose
     * form contains a password input. The last editable element is kept in __nxtLast. GO_RE and
     * NO_RE are embedded when this object is initialised.
     */
    val JS: String = """
(function(){if(window.__nxtAssist)return;window.__nxtAssist=1;
var B=window.NxtAssist;
var NON={button:1,submit:1,checkbox:1,radio:1,file:1,range:1,color:1,image:1,reset:1,hidden:1};
function editable(e){if(!e||!e.tagName)return false;var t=e.tagName;
 if(t==='TEXTAREA')return !e.disabled&&!e.readOnly;
 if(t==='INPUT'){var ty=(e.type||'text').toLowerCase();return !NON[ty]&&!e.disabled&&!e.readOnly;}
 return !!e.isContentEditable;}
function isPw(e){if(!e||e.tagName!=='INPUT')return false;var ty=(e.type||'').toLowerCase();if(ty==='password')return true;
 var ac=(e.getAttribute('autocomplete')||'').toLowerCase();if(ac.indexOf('password')>=0)return true;
 if(ac.indexOf('username')>=0||ty==='email'||/user|login/i.test(e.name||'')){var f=e.form||document;return !!f.querySelector('input[type=password]');}
 return false;}
var lastSent='';
function deep(a){try{while(a&&a.shadowRoot&&a.shadowRoot.activeElement)a=a.shadowRoot.activeElement;}catch(x){}return a;}
function report(e){var ed=editable(e)?1:0,pw=ed&&isPw(e)?1:0,k=ed+':'+pw;if(ed)window.__nxtLast=e;
 lastSent=k;try{B&&(B.focus2?B.focus2(ed,pw,VIS):B.focus(ed,pw));}catch(x){}}
var VIS=Date.now().toString(36)+Math.random().toString(36).slice(2);
document.addEventListener('focusin',function(ev){var t=ev.composedPath?ev.composedPath()[0]:ev.target;report(t&&t.nodeType===1?t:ev.target);},true);
document.addEventListener('focusout',function(ev){setTimeout(function(){var a=deep(document.activeElement);
 if(a&&(a.tagName==='IFRAME'||a.tagName==='FRAME'))return;if(!document.hasFocus()&&window.top!==window)return report(null);report(a);},0);},true);
try{var a0=deep(document.activeElement);if(editable(a0))report(a0);}catch(x){}
function setVal(el,v){try{if(el.isContentEditable){el.focus();document.execCommand('insertText',false,v);return;}
 var p=el.tagName==='TEXTAREA'?HTMLTextAreaElement.prototype:HTMLInputElement.prototype;
 var d=Object.getOwnPropertyDescriptor(p,'value');d&&d.set?d.set.call(el,v):(el.value=v);}catch(x){el.value=v;}
 el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));
 /*3.8.7(#1): caret to the END after a set value (default lands at 0 / stays stale on some inputs)*/try{var n=String(el.value||'').length;if(el.setSelectionRange&&/^(text|search|url|tel|password|)$/i.test(el.type||'')||el.tagName==='TEXTAREA')el.setSelectionRange(n,n);}catch(x){}}
function vis(e){if(!e)return false;var r=e.getBoundingClientRect();return r.width>0&&r.height>0;}
/* 3.9.1: auto-continue — press the form's submit / Continue / Next button after a temp-mail paste or an OTP fill */
var GO=new RegExp(${q(GO_RE)},'i'),NOGO=new RegExp(${q(NO_RE)},'i');
function lbl(b){return ((b.innerText||b.textContent||b.value||'')+' ').trim()||(b.getAttribute('aria-label')||'');}
function okBtn(b){if(!b||b.disabled||b.getAttribute('aria-disabled')==='true')return false;var l=lbl(b).toLowerCase().replace(/\s+/g,' ');if(NOGO.test(l))return false;return true;}
function findGo(el){var scopes=[];if(el&&el.form)scopes.push(el.form);var p=el;for(var k=0;p&&k<6;k++){p=p.parentElement;if(p)scopes.push(p);}scopes.push(document);
 for(var s=0;s<scopes.length;s++){var sc=scopes[s];
  var sub=[].slice.call(sc.querySelectorAll('button[type=submit],input[type=submit]')).filter(function(b){return vis(b)&&okBtn(b);});if(sub.length)return sub[0];
  var any=[].slice.call(sc.querySelectorAll('button,input[type=button],[role=button],a[role=button]')).filter(function(b){return vis(b)&&okBtn(b)&&GO.test(lbl(b).toLowerCase().replace(/\s+/g,' ').trim());});if(any.length)return any[0];
  if(sc===el.form){var d=[].slice.call(sc.querySelectorAll('button:not([type])')).filter(okBtn);if(d.length)return d[0];}}
 return null;}
/* 3.9.6: hands-off continue — the button often enables only after validation, so retry for ~5 s; then requestSubmit / Enter */
function goOn(el){var n=0,done=false;function enter(){try{var o={key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true};el.dispatchEvent(new KeyboardEvent('keydown',o));el.dispatchEvent(new KeyboardEvent('keypress',o));el.dispatchEvent(new KeyboardEvent('keyup',o));}catch(e){}}
 function tick(){if(done)return;var b=findGo(el);if(b){done=true;try{b.click();}catch(e){}return;}
  if(++n<16){setTimeout(tick,320);return;}done=true;try{if(el.form&&el.form.requestSubmit){el.form.requestSubmit();return;}}catch(e){}enter();}
 setTimeout(tick,350);return '+go';}
window.__nxtGoFind=findGo;
window.__nxtPaste=function(t,go){var a=document.activeElement;var el=editable(a)?a:null;
 if(!el&&window.__nxtLast&&document.contains(window.__nxtLast))el=window.__nxtLast;
 if(!el||(el.type==='password')){var c=document.querySelectorAll('input[type=email],input[autocomplete~=email],input[name*=mail i],input[id*=mail i],input[placeholder*=mail i]');
  for(var i=0;i<c.length;i++)if(vis(c[i])&&editable(c[i])){el=c[i];break;}}
 if(!el)return 'none';setVal(el,t);return 'ok'+(go?goOn(el):'');};
window.__nxtOtp=function(code,go){var all=[].slice.call(document.querySelectorAll('input')).filter(function(e){return editable(e)&&vis(e);});
 var boxes=all.filter(function(e){return e.maxLength===1||(e.getAttribute('maxlength')==='1');});
 if(boxes.length>=4){for(var i=0;i<boxes.length&&i<code.length;i++){boxes[i].focus();setVal(boxes[i],code.charAt(i));
   boxes[i].dispatchEvent(new KeyboardEvent('keyup',{key:code.charAt(i),bubbles:true}));}return 'split:'+Math.min(boxes.length,code.length)+(go?goOn(boxes[0]):'');}
 var one=all.filter(function(e){var ac=(e.getAttribute('autocomplete')||'')+' '+(e.name||'')+' '+(e.id||'')+' '+(e.placeholder||'');
   return /one-time-code|otp|code|pin|verif|token/i.test(ac);})[0];
 if(!one){var a=document.activeElement;if(editable(a))one=a;}
 if(!one)return 'none';one.focus();setVal(one,code);return 'single'+(go?goOn(one):'');};
/* #5: lift what the app's bottom bar would cover */
var lifted=[];
function important(e){if(/^(FOOTER|NAV|FORM)$/.test(e.tagName))return true;
 return !!e.querySelector&&!!e.querySelector('button,input,textarea,select,[role=button],a[href],[type=submit]');}
/* 3.8.3 (#0): coalesced + deduped — big DOMs paid a full getComputedStyle sweep on every bar show/hide */
var barLast=-1,barT=0,barPend=0;
window.__nxtBar=function(px){px=px|0;if(px===barLast&&!barT)return;barPend=px;if(barT)return;
 barT=setTimeout(function(){barT=0;if(barPend===barLast)return;barLast=barPend;barRun(barPend);},120);};
/* 3.9.40: re-run the lift when the page opens a sheet / dialog (DOM change or tap) while the bar is up */
var barMoT=0,barRan=0;function barAgain(ms){if(barLast<=0||barMoT)return;var w=Math.max(ms||250,900-(Date.now()-barRan));barMoT=setTimeout(function(){barMoT=0;barRan=Date.now();barRun(barLast);},w);}
try{new MutationObserver(function(){barAgain(250);}).observe(document.documentElement,{childList:true,subtree:true});}catch(x){}
document.addEventListener('click',function(){barAgain(400);setTimeout(function(){barAgain(10);},1000);},true);
document.addEventListener('transitionend',function(){barAgain(60);},true);
function barRun(px){try{var de=document.documentElement;de.style.setProperty('--nxt-bottom-bar',px+'px');
 lifted.forEach(function(o){o.e.style.transform=o.t;});lifted=[];
 var body=document.body;if(!body)return;
 if(body.__nxtPad==null)body.__nxtPad=body.style.paddingBottom||'';
 body.style.paddingBottom=px>0?'calc('+(body.__nxtPad||'0px')+' + var(--nxt-bottom-bar))':body.__nxtPad;
 if(px<=0)return;var H=window.innerHeight,lim=H-px;
 /* 3.9.40 (t389u): site sheets / dialogs (e.g. Settings → Delete Account) opened AFTER the bar showed were never lifted,
    and tall sheets (>60% H) or sheets inside a full-screen fixed overlay were skipped → taps fell through to our Home button. */
 function lift(e,r){for(var j=0;j<lifted.length;j++){if(lifted[j].e.contains(e))return;}
  lifted.push({e:e,t:e.style.transform});var d=Math.min(px,r.bottom-lim);e.style.transform=(e.style.transform||'')+' translateY(-'+d+'px)';}
 var els=document.body.querySelectorAll('*'),n=0;
 for(var i=0;i<els.length&&n<2500;i++,n++){var e=els[i];var cs=getComputedStyle(e);
  if(cs.position!=='fixed'&&cs.position!=='sticky')continue;var r=e.getBoundingClientRect();
  if(r.height<=0||r.bottom<=lim||r.top>=H||cs.display==='none'||cs.visibility==='hidden')continue;
  if(r.height>H*0.92){var kids=e.querySelectorAll('*'),m=0;
   for(var k=0;k<kids.length&&m<400;k++,m++){var c=kids[k],rc=c.getBoundingClientRect();
    if(rc.height>0&&rc.height<=H*0.92&&rc.bottom>lim&&rc.top<H&&rc.width>window.innerWidth*0.4&&important(c))lift(c,rc);}
   continue;}
  if(!important(e))continue;lift(e,r);}
 var a=document.activeElement;if(editable(a)){var r2=a.getBoundingClientRect();if(r2.bottom>lim)a.scrollIntoView({block:'center',inline:'nearest'});}
 }catch(x){}}
if(window.visualViewport)window.visualViewport.addEventListener('resize',function(){var a=document.activeElement;if(!editable(a))return;
 var px=parseFloat(getComputedStyle(document.documentElement).getPropertyValue('--nxt-bottom-bar'))||0;
 var r=a.getBoundingClientRect();if(r.bottom>window.visualViewport.height-px)a.scrollIntoView({block:'center',inline:'nearest'});});
/* #6 / 3.8.3 #13: file drop — files are streamed in (Begin/Chunk/Next per file, End delivers the batch) */
var buf=null,batch=[];
function mk(){if(!buf)return;var f;try{f=new File(buf.p,buf.n,{type:buf.m,lastModified:Date.now()});}catch(e){f=new Blob(buf.p,{type:buf.m});try{f.name=buf.n;}catch(e2){}}
 if(buf.r){try{Object.defineProperty(f,'webkitRelativePath',{value:buf.r,configurable:true});Object.defineProperty(f,'path',{value:'/'+buf.r,configurable:true});}catch(e){}}
 batch.push(f);buf=null;}
window.__nxtDropBegin=function(n,m,s,r){mk();buf={n:n,m:m||'application/octet-stream',p:[],r:r||''};};
window.__nxtDropChunk=function(b){if(!buf)return;var s=atob(b),a=new Uint8Array(s.length);for(var i=0;i<s.length;i++)a[i]=s.charCodeAt(i);buf.p.push(a);};
window.__nxtDropNext=function(){mk();return batch.length;};
window.__nxtDropEnd=function(x,y){mk();var fs=batch;batch=[];if(!fs.length)return 'none';try{return deliver(fs,x,y);}catch(e){return 'error:'+e;}};
/* 3.8.6 (#4): while a file from the picker is dragged over the page, the page sees a real HTML DnD hover (dragenter / dragover /
   dragleave with types ['Files']) so drop zones (GitHub "Drop to upload") light up before the release */
var hv=null;function hvDt(n){var d=new DataTransfer();try{for(var i=0;i<Math.max(1,Math.min(n||1,20));i++)d.items.add(new File([],'file'+i));d.effectAllowed='all';d.dropEffect='copy';}catch(e){}return d;}
function hvFire(type,el,x,y,d){var e;try{e=new DragEvent(type,{bubbles:true,cancelable:true,composed:true,clientX:x,clientY:y,screenX:x,screenY:y,dataTransfer:d});}catch(err){e=new Event(type,{bubbles:true,cancelable:true,composed:true});}
 if(e.dataTransfer!==d)try{Object.defineProperty(e,'dataTransfer',{value:d});}catch(err){}el.dispatchEvent(e);return e.defaultPrevented;}
window.__nxtDragHover=function(x,y,n){if(!hv)hv={t:null,d:hvDt(n)};var t=deepAt(x,y)||document.body;
 if(t!==hv.t){var o=hv.t;hvFire('dragenter',t,x,y,hv.d);if(o&&document.contains(o))hvFire('dragleave',o,x,y,hv.d);hv.t=t;}
 return hvFire('dragover',t,x,y,hv.d)?'accept':'over';};
window.__nxtDragLeave=function(){if(!hv)return 'none';var o=hv.t,d=hv.d;hv=null;if(o&&document.contains(o))hvFire('dragleave',o,0,0,d);return 'left';};
window.__nxtDrop=function(n,m,b,x,y){window.__nxtDropBegin(n,m,0);window.__nxtDropChunk(b);return window.__nxtDropEnd(x,y);};
function okInput(i){return i&&i.tagName==='INPUT'&&i.type==='file'&&!i.disabled;}
function fileInputNear(t){for(var e=t;e&&e.nodeType===1;e=e.parentElement||(e.getRootNode&&e.getRootNode().host)){
  if(okInput(e))return e;
  if(e.tagName==='LABEL'&&okInput(e.control))return e.control;
  var fo=e.getAttribute&&e.getAttribute('for');if(fo){var c=document.getElementById(fo);if(okInput(c))return c;}
  if(e===document.body||e===document.documentElement)break;
  var q=e.querySelector&&e.querySelector('input[type=file]:not([disabled])');if(q)return q;
  if(e.shadowRoot){q=e.shadowRoot.querySelector('input[type=file]:not([disabled])');if(q)return q;}}
 return null;}
function deepAt(x,y){var t=document.elementFromPoint(x,y);while(t&&t.shadowRoot){var u=t.shadowRoot.elementFromPoint(x,y);if(!u||u===t)break;t=u;}return t;}
/* folders: synthetic DataTransfer items have no entries, so give them a FileSystemEntry tree like a real folder drop */
function entries(fs){var root={d:{},f:[]};fs.forEach(function(f){var r=f.webkitRelativePath||'';var ps=r?r.split('/'):[f.name];ps.pop();var n=root;
  ps.forEach(function(p){n=n.d[p]||(n.d[p]={d:{},f:[]});});n.f.push(f);});
 function dir(name,path,n){return {isDirectory:true,isFile:false,name:name,fullPath:path,filesystem:null,
   createReader:function(){var done=false;return {readEntries:function(ok){var out=[];if(!done){done=true;
     Object.keys(n.d).forEach(function(k){out.push(dir(k,path+'/'+k,n.d[k]));});n.f.forEach(function(f){out.push(file(f,path+'/'+f.name));});}
     setTimeout(function(){ok(out);},0);}};}};}
 function file(f,path){return {_f:f,isDirectory:false,isFile:true,name:f.name,fullPath:path,filesystem:null,file:function(ok){setTimeout(function(){ok(f);},0);}};}
 var tops=[];Object.keys(root.d).forEach(function(k){tops.push(dir(k,'/'+k,root.d[k]));});root.f.forEach(function(f){tops.push(file(f,'/'+f.name));});return tops;}
function fakeItems(dt,fs){var tops=entries(fs);if(!tops.some(function(e){return e.isDirectory;}))return;
 var it=tops.map(function(e){return {kind:'file',type:e.isFile?(e._f.type||''):'',webkitGetAsEntry:function(){return e;},getAsFile:function(){return null;},getAsFileSystemHandle:undefined};});
 tops.forEach(function(e,i){if(e.isFile)it[i].getAsFile=function(){return e._f;};});
 it.add=function(){};it.remove=function(){};it.clear=function(){};
 try{Object.defineProperty(dt,'items',{value:it,configurable:true});}catch(e){}}
function deliver(fs,x,y){var dt=new DataTransfer();fs.forEach(function(f){dt.items.add(f);});
 var hasDir=fs.some(function(f){return !!f.webkitRelativePath;});var real=dt.files;if(hasDir)fakeItems(dt,fs);
 try{dt.dropEffect='copy';dt.effectAllowed='all';}catch(e){}
 var t=deepAt(x,y)||document.body;
 var fire=function(type,el){var e;try{e=new DragEvent(type,{bubbles:true,cancelable:true,composed:true,clientX:x,clientY:y,screenX:x,screenY:y,dataTransfer:dt});}
   catch(err){e=new Event(type,{bubbles:true,cancelable:true,composed:true});}
   if(e.dataTransfer!==dt)try{Object.defineProperty(e,'dataTransfer',{value:dt});}catch(err){}
   el.dispatchEvent(e);return e.defaultPrevented;};
 /* a page accepts a drop only when its dragenter/dragover handler cancels the event (HTML DnD model) */
 fire('dragenter',t);var ok=fire('dragover',t);ok=fire('dragover',t)||ok;
 if(ok){if(fire('drop',t)){try{fire('dragend',t);}catch(e){}return 'dropzone:'+fs.length;}}
 else fire('dragleave',t);
 var inp=fileInputNear(t);
 if(!inp){var all=[].slice.call(document.querySelectorAll('input[type=file]:not([disabled])'));inp=all.length===1?all[0]:(all.filter(function(i){var r=i.getBoundingClientRect();return r.width>0&&r.height>0;})[0]||all[0]||null);}
 if(inp){var d2=new DataTransfer();(inp.multiple||inp.webkitdirectory?fs:fs.slice(0,1)).forEach(function(f){d2.items.add(f);});
  try{inp.files=d2.files;}catch(e){return 'none';}
  inp.dispatchEvent(new Event('input',{bubbles:true,composed:true}));inp.dispatchEvent(new Event('change',{bubbles:true}));return 'input:'+d2.files.length;}
 return 'none';}
})();
"""

    /** Quotes [s] as a JS string literal. */
    fun q(s: String): String = JSONObject.quote(s)

    /**
     * __nxtPaste picks the focused editable element, or else __nxtLast if it is still attached. If
     * neither exists, or the target is a password field, it takes the first visible editable
     * email-like input. The value is written through the native prototype setter, followed by
     * bubbling input and change events, and the caret is moved to the end. With go set, it returns
     * 'ok+go' at once. goOn then tries findGo after 350 ms and every 320 ms after that, for 16
     * tries (about 5.1 s). If no button is found, it falls back to form.requestSubmit or synthetic
     * Enter key events.
     */
    fun pasteJs(text: String, go: Boolean = false): String =
        "(function(){return window.__nxtPaste?window.__nxtPaste(${q(text)},${if (go) 1 else 0}):'none';})();"

    /**
     * With four or more visible editable inputs that have maxlength 1, __nxtOtp writes one
     * character per box in document order, focusing each box and firing keyup. It stops at the
     * shorter of the two, so six boxes with code "1234" return 'split:4'. With three or fewer
     * boxes, it fills the first input whose autocomplete, name, id or placeholder matches
     * otp/code/pin/verif/token. Failing that, it fills the focused editable element. The result is
     * 'single', or 'none' when no target exists.
     */
    fun otpJs(code: String, go: Boolean = false): String =
        "(function(){return window.__nxtOtp?window.__nxtOtp(${q(code)},${if (go) 1 else 0}):'none';})();"

    /**
     * The same go / no-go label test the page script applies to buttons,
     * limited to labels of 1..40 characters.
     */
    fun isGoLabel(t: String): Boolean {
        // The label is normalised the same way findGo treats button text: trimmed, lowercased,
        // with whitespace runs collapsed. For example, "  Sign   In " becomes "sign in".
        val s = t.trim().lowercase().replace(Regex("\\s+"), " ")
        // An empty label or one longer than 40 characters is never a go label. The page script has
        // no length limit of its own.
        if (s.length !in 1..40) return false
        // No IGNORE_CASE flag is needed because s is already lowercase. The ^ anchor means
        // containsMatchIn still succeeds only at the label start, so "please continue" fails.
        val go = Regex(GO_RE)
        // These are the same alternatives as NO_RE, applied as a substring veto, so "continue with
        // github" fails.
        val no = Regex("google|apple|facebook|microsoft|github|cancel|back|resend|forgot|privacy|terms|skip")
        // A label passes only when the go test holds and the veto test does not. In the page,
        // findGo checks scopes in order: the element's form, up to six ancestors, then the
        // document, and the first hit wins. Within each scope, visible enabled submit buttons need
        // only pass the veto. Other buttons need both tests. Inside the form itself, a button
        // without a type attribute passes on the veto alone.
        return go.containsMatchIn(s) && !no.containsMatchIn(s)
    }

    /**
     * This one-shot form runs Begin, a single Chunk and End, so the whole base64 payload travels
     * in one script string. The point is resolved with elementFromPoint and descends into open
     * shadow roots. The script fires dragenter and two dragovers, and the target counts as
     * accepting if either dragover is cancelled. If the drop event is then also cancelled, the
     * result is 'dropzone:N'. Otherwise the files go to a nearby file input, or to the document's
     * only input, or to the first visible one. An input without multiple or webkitdirectory
     * receives only the first file.
     */
    fun dropJs(name: String, mime: String, b64: String, x: Float, y: Float): String =
        "(function(){return window.__nxtDrop?window.__nxtDrop(${q(name)},${q(mime)}," +
        "${q(b64)},$x,$y):'none';})();"

    /** Streamed file delivery: one Begin/Chunk/Next per file, then dropEndJs. */
    fun dropBeginJs(name: String, mime: String, size: Long, rel: String = ""): String =
        "window.__nxtDropBegin&&window.__nxtDropBegin(${q(name)},${q(mime)},$size,${q(rel)});"

    /**
     * This turns the open buffer into a File in the pending batch and returns the batch size.
     * Begin and End also flush an open buffer, so a missed Next does not lose data.
     */
    fun dropNextJs(): String = "window.__nxtDropNext&&window.__nxtDropNext();"

    /**
     * Each chunk is decoded with atob on its own, so every chunk must be complete, valid base64.
     * The decoded bytes are appended to the current file's parts. A chunk that arrives with no
     * open Begin is dropped.
     */
    fun dropChunkJs(b64: String): String = "window.__nxtDropChunk&&window.__nxtDropChunk(${q(b64)});"

    /** Picker drag hover: synthetic DnD enter/over at the given page point. */
    fun dragHoverJs(x: Float, y: Float, n: Int): String =
        "(function(){return window.__nxtDragHover?window.__nxtDragHover($x,$y,$n):'none';})();"

    /**
     * __nxtDragHover keeps a single DataTransfer holding 1..20 empty placeholder files, so pages
     * see a Files drag. When the target changes, it fires dragenter on the new target before
     * dragleave on the old one. It returns 'accept' when dragover is cancelled, otherwise 'over'.
     * Leaving clears that state and fires dragleave on the last target if it is still attached,
     * returning 'left', or 'none' if no hover was active.
     */
    fun dragLeaveJs(): String = "window.__nxtDragLeave&&window.__nxtDragLeave();"

    /**
     * This flushes the last buffer, takes the batch and empties it, and returns 'none' for an
     * empty batch. When any file has a relative path, the DataTransfer items are replaced with a
     * synthetic entry tree. For example, "photos/a.jpg" and "photos/b/c.jpg" become one /photos
     * directory that holds a.jpg and a subdirectory b. Each readEntries reader returns all
     * children on its first call and an empty list after that. Exceptions are returned as
     * 'error:...'.
     */
    fun dropEndJs(x: Float, y: Float): String =
        "(function(){return window.__nxtDropEnd?window.__nxtDropEnd($x,$y):'none';})();"
}
