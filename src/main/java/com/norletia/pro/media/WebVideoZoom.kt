package com.norletia.pro.media

/**
 * Pinch-zoom + pan for HTML5 `<video>` elements inside a WebView, injected as a JS snippet.
 *
 * Behaviour:
 * - Fires **only when both pointers land on a `<video>`.** A two-finger pinch anywhere
 *   else on the page is left to the page.
 * - Two-finger pan + pinch zoom from 1.0× up to 4×; the pan is clamped so the scaled
 *   frame keeps covering its box.
 * - Double-tap resets a zoomed video, otherwise cycles Fit ⇄ Fill ⇄ Stretch.
 * - The transform is applied to the `<video>` element; a close-fitting parent gets
 *   `overflow:hidden` while zoomed (unless it already clips) and is restored afterwards.
 * - One-finger vertical drags on the left / right edge of a recently tapped video are
 *   reported to `NorletiaBridge.webGesture` as brightness / volume.
 * - The script does not initialise on youtube.com / youtube-nocookie.com / youtu.be.
 * - Fullscreen helpers are exported as `window.__avVZapi`.
 */
object WebVideoZoom {

    /**
     * How long a tap on a video arms the one-finger brightness / volume drag on it.
     */
    const val INLINE_ARM_MS = 4000L

    /**
     * ARM_MS is taken from INLINE_ARM_MS, so the script and inlineArmed use the same window, and
     * both require strictly less than it. The __avVZ flag makes a repeat injection a no-op, but
     * the YouTube host check returns before setting it. Every listener is registered on window in
     * the capture phase, so it runs before the page's own handlers, and its body is wrapped in
     * try/catch so a failure never reaches the page. Only the touchmove listeners are non-passive,
     * because they are the ones that call preventDefault.
     */
    const val JS: String = "(function(){try{if(window.__avVZ)return;if(/(^|\\.)(youtube\\.com|youtube-nocookie\\.com|youtu\\.be)$/.test(location.hostname))return;" +
        "/* 1.0.17 (t720u): YouTube plays exactly as default — no zoom / brightness / volume gestures */" +
        "window.__avVZ=1;\n" +
        "var MIN=1,MAX=4,TAP=260,DBL=380,ARM_MS=$INLINE_ARM_MS,FITS=['contain','cover','fill'],LBL={contain:'Fit',cover:'Fill',fill:'Stretch'};\n" +
        "var g=null,lastTap=0;\n" +
        "function clamp(v,a,b){return Math.max(a,Math.min(b,v));}\n" +
        "function mid(t){return {x:(t[0].clientX+t[1].clientX)/2,y:(t[0].clientY+t[1].clientY)/2};}\n" +
        "function dist(t){var dx=t[0].clientX-t[1].clientX,dy=t[0].clientY-t[1].clientY;return Math.sqrt(dx*dx+dy*dy)||1;}\n" +
        "function inside(r,p){return p.x>=r.left&&p.x<=r.right&&p.y>=r.top&&p.y<=r.bottom;}\n" +
        "function videoAt(p){var best=null,ba=0,vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++){var v=vs[i],r=v.getBoundingClientRect(),a=r.width*r.height;if(a>ba&&inside(r,p)){best=v;ba=a;}}\n" +
        " if(!best){var fe=document.fullscreenElement||document.webkitFullscreenElement;if(fe){best=fe.tagName==='VIDEO'?fe:fe.querySelector('video');}}return best;}\n" +
        "function st(v){return v.__avZ||(v.__avZ={s:1,x:0,y:0,fit:''});}\n" +
        // Nearest ancestor (up to 5 levels, below body) that covers at least 90% of the
        // video's layout box; it is clipped while the video is zoomed.
        "function box(v,z){try{var r=v.getBoundingClientRect(),w=(v.offsetWidth||r.width/z.s),h=(v.offsetHeight||r.height/z.s);if(!(w>0&&h>0))return null;\n" +
        " for(var p=v.parentElement,i=0;p&&i<5&&p!==document.body&&p!==document.documentElement;p=p.parentElement,i++){var q=p.getBoundingClientRect();if(q.width>=0.9*w&&q.height>=0.9*h)return p;}}catch(e){}return null;}\n" +
        "function unclip(z){try{if(z.cb){if(z.ov!==null&&z.ov!==undefined)z.cb.style.overflow=z.ov;}}catch(e){}z.cb=null;z.ov=null;}\n" +
        "function apply(v){var z=st(v);v.style.transformOrigin='50% 50%';\n" +
        " if(z.s>1.001){if(!z.wc)z.wc=v.style.willChange||'-';v.style.willChange='transform';v.style.transform='translate('+z.x+'px,'+z.y+'px) scale('+z.s+')';\n" +
        "  if(!z.cb){var p=box(v,z);if(p){z.cb=p;z.ov=null;try{var o=getComputedStyle(p).overflow;if(!/hidden|clip/.test(String(o))){z.ov=p.style.overflow||'';p.style.overflow='hidden';}}catch(e){}}}}\n" +
        " else{v.style.transform='';if(z.wc){v.style.willChange=(z.wc==='-'?'':z.wc);z.wc='';}unclip(z);}}\n" +
        "function label(v,txt){try{var d=document.createElement('div');d.textContent=txt;d.setAttribute('style','position:fixed;left:50%;top:12%;transform:translateX(-50%);z-index:2147483647;background:rgba(0,0,0,.66);color:#fff;font:600 14px sans-serif;padding:6px 12px;border-radius:14px;pointer-events:none');(document.fullscreenElement||document.body||document.documentElement).appendChild(d);setTimeout(function(){try{d.remove();}catch(e){}},900);}catch(e){}}\n" +
        // Did the element actually take our scale? Rendered width over layout width must be
        // within 4% of the stored scale.
        "function applied(v){try{var z=st(v),r=v.getBoundingClientRect(),w=v.offsetWidth||v.clientWidth;if(!(w>0))return false;return Math.abs(r.width/w-z.s)<=0.04*z.s;}catch(e){return false;}}\n" +
        "function maxOff(len,s){return Math.max(0,(s-1)*len/2);}\n" +
        // Scale the stored offset with the zoom, add the pan, and clamp so the frame keeps covering its box.
        "function step(v,zoom,px,py){var z=st(v),r=v.getBoundingClientRect(),w=r.width/z.s,h=r.height/z.s;var ns=clamp(z.s*(zoom>0?zoom:1),MIN,MAX);\n" +
        " if(ns<=1.001){z.s=1;z.x=0;z.y=0;return;}var k=ns/z.s,mx=maxOff(w,ns),my=maxOff(h,ns);z.x=clamp(z.x*k+px,-mx,mx);z.y=clamp(z.y*k+py,-my,my);z.s=ns;}\n" +
        "function reset(v){var z=st(v);z.s=1;z.x=0;z.y=0;apply(v);}\n" +
        "function cycle(v){var z=st(v),cur=z.fit||'contain',n=FITS[(FITS.indexOf(cur)+1)%FITS.length];z.fit=n;v.style.objectFit=n;label(v,LBL[n]);}\n" +
        "window.addEventListener('touchstart',function(e){try{if(e.touches.length!==2){return;}var p=mid(e.touches),v=videoAt(p);if(!v){g=null;return;}\n" +
        " g={v:v,d:dist(e.touches),m:p,t:Date.now(),moved:false};e.stopPropagation();}catch(x){}},{capture:true,passive:true});\n" +
        "window.addEventListener('touchmove',function(e){try{if(!g||e.touches.length!==2)return;var d=dist(e.touches),m=mid(e.touches);var zoom=d/g.d,px=m.x-g.m.x,py=m.y-g.m.y;\n" +
        " if(Math.abs(zoom-1)>0.01||Math.abs(px)+Math.abs(py)>2){g.moved=true;step(g.v,zoom,px,py);apply(g.v);g.d=d;g.m=m;}\n" +
        " if(e.cancelable)e.preventDefault();e.stopPropagation();}catch(x){}},{capture:true,passive:false});\n" +
        "window.addEventListener('touchend',function(e){try{if(!g)return;if(e.touches.length===0){var now=Date.now();\n" +
        " if(!g.moved&&now-g.t<=TAP){if(lastTap&&now-lastTap<=DBL){if(st(g.v).s>1.001){reset(g.v);label(g.v,'100%');}else cycle(g.v);lastTap=0;}else lastTap=now;}\n" +
        " else if(g.moved){var s=st(g.v).s;if(s>1.001&&applied(g.v))label(g.v,Math.round(s*100)+'%');}g=null;}}catch(x){}},{capture:true,passive:true});\n" +
        // One-finger gestures: vertical drag on the left edge → brightness, right edge → volume.
        "var vg=null,VB=window.NorletiaBridge;\n" +
        "function fsOn(){return !!(document.fullscreenElement||document.webkitFullscreenElement);}\n" +
        "var vt=null;\n" +
        "function reelOn(){try{return !!(window.__avReel||window.top.__avReel);}catch(x){return !!window.__avReel;}}\n" +
        "window.addEventListener('touchstart',function(e){try{vg=null;vt=null;if(e.touches.length!==1||fsOn()||!VB||!VB.webGesture||reelOn())return;var t=e.touches[0],p={x:t.clientX,y:t.clientY},v=videoAt(p);if(!v)return;\n" +
        // A drag is only eligible if this video was tapped within ARM_MS.
        " vt={v:v,x:p.x,y:p.y,t:Date.now()};\n" +
        " if(!(v.__avArm&&Date.now()-v.__avArm<ARM_MS))return;\n" +
        " var r=v.getBoundingClientRect();if(r.width<160||r.height<90)return;var fx=(p.x-r.left)/r.width,side=fx<=0.22?'bright':(fx>=0.78?'vol':'');if(!side)return;\n" +
        " vg={side:side,x:p.x,y:p.y,h:r.height,on:false,v:v};}catch(x){}},{capture:true,passive:true});\n" +
        "window.addEventListener('touchend',function(e){try{if(vt&&e.touches.length===0&&Date.now()-vt.t<=350){var c=e.changedTouches&&e.changedTouches[0];\n" +
        " if(c&&Math.abs(c.clientX-vt.x)<12&&Math.abs(c.clientY-vt.y)<12)vt.v.__avArm=Date.now();}vt=null;}catch(x){}},{capture:true,passive:true});\n" +
        "window.addEventListener('touchmove',function(e){try{if(vt){var m0=e.touches[0];if(m0&&(Math.abs(m0.clientX-vt.x)>12||Math.abs(m0.clientY-vt.y)>12))vt=null;}if(!vg)return;if(e.touches.length!==1){if(vg.on)VB.webGesture(vg.side,0,vg.h,1);vg=null;return;}var t=e.touches[0],dx=t.clientX-vg.x,dy=t.clientY-vg.y;\n" +
        " if(!vg.on){if(Math.abs(dy)<10&&Math.abs(dx)<10)return;if(Math.abs(dy)<2*Math.abs(dx)||!e.cancelable){vg=null;return;}vg.on=true;}\n" +
        " if(e.cancelable)e.preventDefault();e.stopPropagation();VB.webGesture(vg.side,dy,vg.h,0);}catch(x){}},{capture:true,passive:false});\n" +
        "window.addEventListener('touchend',function(e){try{if(vg&&vg.on){VB.webGesture(vg.side,0,vg.h,1);vg.v.__avArm=Date.now();}vg=null;}catch(x){}},{capture:true,passive:true});\n" +
        "window.addEventListener('touchcancel',function(e){try{if(vg&&vg.on)VB.webGesture(vg.side,0,vg.h,1);vg=null;}catch(x){}},{capture:true,passive:true});\n" +
        // Elements zoomed via papply in fullscreen; reset when fullscreen ends.
        "var fzp=[];\n" +
        // Fullscreen zoom target: a media/frame element itself (zoomed via CSS translate/scale),
        // else the largest video inside it, else the fullscreen element if it holds an iframe.
        "function fsT(){var fe=document.fullscreenElement||document.webkitFullscreenElement;if(!fe)return null;var tn=fe.tagName;\n" +
        " if(tn==='VIDEO'||tn==='IFRAME'||tn==='EMBED'||tn==='OBJECT')return {el:fe,p:true};\n" +
        " var best=null,ba=-1,vs=fe.querySelectorAll('video');for(var i=0;i<vs.length;i++){var r=vs[i].getBoundingClientRect(),a=r.width*r.height;if(a>ba){ba=a;best=vs[i];}}\n" +
        " if(best)return {el:best,p:false};var fr=fe.querySelector('iframe');return fr?{el:fe,p:true}:null;}\n" +
        "function papply(el){var z=st(el);if(z.s>1.001){el.style.setProperty('translate',z.x+'px '+z.y+'px','important');el.style.setProperty('scale',String(z.s),'important');el.style.willChange='transform';if(fzp.indexOf(el)<0)fzp.push(el);}\n" +
        " else{el.style.removeProperty('translate');el.style.removeProperty('scale');el.style.willChange='';}}\n" +
        "function fs(zoom,px,py){var t=fsT();if(!t)return 'none';var d=window.devicePixelRatio||1;step(t.el,zoom,px/d,py/d);if(t.p)papply(t.el);else apply(t.el);return 'js';}\n" +
        "function fsEnd(){var t=fsT();if(!t)return 'none';var s=st(t.el).s;if(s>1.001&&applied(t.el))label(t.el,Math.round(s*100)+'%');return 'js';}\n" +
        // Fullscreen double-tap: reset a zoomed target, otherwise cycle fit/fill/stretch for a VIDEO.
        "function fsTap(){var t=fsT();if(!t)return 'none';var z=st(t.el);if(z.s>1.001){z.s=1;z.x=0;z.y=0;if(t.p)papply(t.el);else apply(t.el);label(t.el,'100%');}else if(t.el.tagName==='VIDEO')cycle(t.el);return 'js';}\n" +
        "function fsx(){try{if(!(document.fullscreenElement||document.webkitFullscreenElement)){for(var j=0;j<fzp.length;j++){var q=st(fzp[j]);q.s=1;q.x=0;q.y=0;papply(fzp[j]);}fzp=[];}\n" +
        "var fe=document.fullscreenElement||document.webkitFullscreenElement,vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++)if(vs[i].__avZ&&vs[i].__avZ.s>1.001){if(!fe)reset(vs[i]);else{unclip(vs[i].__avZ);apply(vs[i]);}}}catch(e){}}\n" +
        "document.addEventListener('fullscreenchange',fsx,true);document.addEventListener('webkitfullscreenchange',fsx,true);\n" +
        "window.__avVZapi={step:step,apply:apply,reset:reset,cycle:cycle,st:st,videoAt:videoAt,fs:fs,fsEnd:fsEnd,fsTap:fsTap,fsT:fsT,applied:applied};\n" +
        "}catch(e){}})();"

    /**
     * The result is false when the player is fullscreen or no tap has been recorded (null). A
     * negative elapsed time also gives false, and so do 4000ms or more. For example, 3999 gives
     * true and 4000 gives false.
     */
    fun inlineArmed(msSinceTapOnVideo: Long?, fullscreen: Boolean): Boolean =
        !fullscreen &&
            msSinceTapOnVideo != null &&
            msSinceTapOnVideo in 0 until INLINE_ARM_MS
}
