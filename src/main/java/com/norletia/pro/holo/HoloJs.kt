/*
 * Builds JavaScript text that is injected into a web page so that a triple tap on a picture
 * selects that image and reports its address and on-screen box to the app. TAP_JS installs once
 * per top-level window and listens to touch and click events in the capture phase. For each tap it
 * finds the image under the finger and rejects form controls, interactive roles, short-video
 * feeds, tiny or hidden images, and plain links (except on social sites). It counts taps on the
 * same element within 450 ms and, on the third, passes JSON to the bridge's holoTap; other
 * rejections go to holoLog. The script shares state through window globals: __avHoloEl holds the
 * picked element (hidden and restored by __avHoloHide), __avHoloLP the last touch point and
 * __avHoloWhy the last decision. findJs reads __avHoloLP and sets __avHoloEl, so its touch-point
 * path depends on TAP_JS having run first.
 */
package com.norletia.pro.holo

import org.json.JSONObject

/**
 * Both scripts emit the same pick JSON. l, t, w and h are the element's viewport rect in CSS px,
 * and vw and vh are the viewport size. nw and nh are the natural pixel size, which is 0 for
 * background-image elements. TAP_JS also adds as (plain, soft or imglink), through (the
 * elementsFromPoint depth where the image was found), bg (1 when the element is not an IMG) and
 * how (touch-tri or click-tri). The script hardcodes its own MIN=64 instead of reading MIN_CSS, so
 * the two values must be changed together.
 */
object HoloJs {

    /** Smallest image side, in CSS px, that the tap script accepts. */
    const val MIN_CSS = 64

    /**
     * Page script: a triple tap on the same picture picks the image under the finger and hands its
     * JSON (src + rect) to NorletiaBridge.holoTap; rejections go to NorletiaBridge.holoLog.
     */
    const val TAP_JS = "(function(){try{if(window.__avHolo)return;window.__avHolo=1;if(window.top!==window)return;\n" +
        "var MIN=64,HARD={BUTTON:1,LABEL:1,SUMMARY:1,SELECT:1,INPUT:1,TEXTAREA:1,VIDEO:1,AUDIO:1,CANVAS:1,IFRAME:1,OPTION:1,EMBED:1,OBJECT:1};\n" +
        "var HROLES=/^(tab|tablist|menu|menubar|menuitem|menuitemcheckbox|menuitemradio|checkbox|switch|option|slider|radio|treeitem|combobox|textbox|searchbox|spinbutton|scrollbar)$/i;\n" +
        "var SROLES=/^(button|link|gridcell)$/i,IMGEXT=/\\.(jpe?g|jfif|png|gif|webp|avif|bmp|svg|heic|heif|tiff?)$/i;\n" +
        "var FILE=/\\/wiki\\/(File|Image|Datei|Fichier|Archivo|Bestand|Plik|Arquivo|Immagine|Fil|Tiedosto|Dosya|\u0424\u0430\u0439\u043b|\u30d5\u30a1\u30a4\u30eb|\u6587\u4ef6|\ud30c\uc77c|\u091a\u093f\u0924\u094d\u0930|\u0645\u0644\u0641|\u05e7\u05d5\u05d1\u05e5):/i;\n" +
        "function feed(){try{if(window.__avReel)return 'reel';var h=location.hostname.toLowerCase(),p=location.pathname;\n" +
        "if(/(^|\\.)tiktok\\.com$/.test(h))return 'tiktok';\n" +
        "if(/(^|\\.)instagram\\.com$/.test(h)&&/^\\/(reel|reels|stories)/.test(p))return 'instagram';\n" +
        "if(/(^|\\.)youtube\\.com$/.test(h)&&/^\\/shorts/.test(p))return 'shorts';\n" +
        "if(/(^|\\.)(facebook|fb)\\.com$/.test(h)&&/^\\/(reel|reels|watch|stories)/.test(p))return 'fbreel';}catch(x){}return '';}\n" +
        "/*3.9.61 (t467u): social sites \u2014 triple tap on any post picture opens the hologram even when the picture is a link*/\n" +
        "var SOCIAL=/(^|\\.)(facebook|fb|instagram|twitter|x|threads|pinterest|reddit|linkedin|tumblr|vk|snapchat|quora)\\.(com|net)$/i.test(location.hostname);\n" +
        "function bgUrl(el){try{var b=getComputedStyle(el).backgroundImage;if(!b||b==='none')return '';var m=/url\\(\\s*(['\"]?)(.*?)\\1\\s*\\)/.exec(b);return m?m[2]:'';}catch(x){return '';}}\n" +
        "function abs(u){try{return new URL(u,location.href).href;}catch(x){return '';}}\n" +
        "function realHref(n){var h=n.getAttribute('href');if(h==null)return '';h=String(h).trim();if(!h||h==='#'||h==='#!'||/^javascript:/i.test(h))return '';return abs(h);}\n" +
        "function imgLink(u){try{var x=new URL(u),p=x.pathname;try{p=decodeURIComponent(p);}catch(e){}\n" +
        "if(IMGEXT.test(p)||FILE.test(p)||/^\\/imgres/.test(p))return 1;var h=x.hostname.toLowerCase();\n" +
        "if(/(^|\\.)upload\\.wikimedia\\.org$/.test(h)||/^(images|encrypted-tbn\\d|lh\\d)\\.(google|googleusercontent|gstatic)\\.com$/.test(h))return 1;}catch(e){}return 0;}\n" +
        "function ownText(n){try{for(var c=n.firstChild;c;c=c.nextSibling)if(c.nodeType===3&&c.nodeValue.trim().length>1)return true;}catch(x){}return false;}\n" +
        "/*3.9.5(#2): m.youtube / youtube thumbnails sit inside <a href=/watch> \u2192 were rejected as 'link'; a thumbnail (ytimg) opens 3D, the title / channel text still opens the video*/\n" +
        "function ytThumb(a){try{if(!/(^|\\.)youtube\\.com$/.test(location.hostname.toLowerCase()))return 0;var i=a.querySelector('img');var u=i?(i.currentSrc||i.src||''):'';\n" +
        "if(!u){var b=a.querySelector('[style*=\"ytimg\"]');if(b)u=bgUrl(b);}if(!u)return 0;return /(^|\\.)ytimg\\.com$/.test(new URL(u,location.href).hostname)?1:0;}catch(e){return 0;}}\n" +
        "var RANK={soft:1,imglink:2,link:3,hard:4};\n" +
        "function control(el){var soft='',n=el;\n" +
        "while(n&&n.nodeType===1&&n!==document.body&&n!==document.documentElement){var t=n.tagName;\n" +
        "if(t==='A'||t==='AREA'){var h=realHref(n);if(h)return imgLink(h)?{k:'imglink',r:'link to an image'}:ytThumb(n)?{k:'imglink',r:'youtube thumbnail'}:{k:'link',r:'link'};if(!soft)soft='a without href';}\n" +
        "else if(HARD[t])return {k:'hard',r:'in '+t.toLowerCase()};\n" +
        "var r=n.getAttribute('role');if(r){if(HROLES.test(r))return {k:'hard',r:'role '+r};if(!soft&&SROLES.test(r))soft='role '+r;}\n" +
        "if(n.isContentEditable)return {k:'hard',r:'editable'};\n" +
        "if(!soft){if(n.hasAttribute('onclick'))soft='onclick';else if(n.hasAttribute('jsaction'))soft='jsaction';}\n" +
        "n=n.parentElement;}\n" +
        "if(!soft){n=el;for(var d=0;d<4&&n&&n.nodeType===1&&n!==document.body;d++,n=n.parentElement){try{if(getComputedStyle(n).cursor==='pointer'){soft='pointer';break;}}catch(x){}}}\n" +
        "return soft?{k:'soft',r:soft}:null;}\n" +
        "function worst(a,b){if(!a)return b;if(!b)return a;return RANK[a.k]>=RANK[b.k]?a:b;}\n" +
        "function imgSelf(n){if(!n||n.nodeType!==1)return null;var t=n.tagName;\n" +
        "if(t==='IMG')return {el:n,src:n.currentSrc||n.src};\n" +
        "if(t==='PICTURE'){var q=n.querySelector('img');return q?{el:q,src:q.currentSrc||q.src}:null;}\n" +
        "if(t==='HTML'||t==='BODY')return null;var b=bgUrl(n);if(!b)return null;\n" +
        "try{if((n.innerText||'').trim().length>1)return null;var r=n.getBoundingClientRect();if(r.width*r.height>innerWidth*innerHeight*1.5)return null;}catch(x){}\n" +
        "return {el:n,src:b};}\n" +
        "function near(el){var n=el;for(var i=0;i<4&&n&&n.nodeType===1;i++,n=n.parentElement){var c=imgSelf(n);if(c)return c;\n" +
        "var t=n.tagName;if(i===0&&!/^(DIV|SPAN|FIGURE|SECTION|ARTICLE|LI|G-IMG|I|B|A)$/.test(t))break;}return null;}\n" +
        "function decor(e){try{var t=e.tagName;if(HARD[t]||t==='HTML'||t==='BODY')return false;if(ownText(e))return false;if((e.innerText||'').trim().length>1)return false;\n" +
        "var r=e.getAttribute('role');if(r&&HROLES.test(r))return false;return true;}catch(x){return false;}}\n" +
        "function pick(el,x,y){if(el&&el.nodeType!==1)el=el.parentElement;if(!el||el.nodeType!==1)return {why:'none'};var f=feed();if(f)return {why:'feed '+f};\n" +
        "var hit=ownText(el)?null:near(el),via=el,looked=0;\n" +
        "if(!hit&&x!=null&&y!=null&&document.elementsFromPoint){var st=document.elementsFromPoint(x,y)||[];\n" +
        "for(var i=0;i<st.length&&i<12;i++){var e=st[i];if(e===document.body||e===document.documentElement)break;var c=imgSelf(e);if(c){hit=c;looked=i;break;}if(!decor(e))break;}}\n" +
        "if(!hit)return {why:'not an image'};\n" +
        "var img=hit.el,src=hit.src,c1=(via&&via!==img&&!img.contains(via))?control(via):null,c=worst(c1,control(img));\n" +
        "if(c&&c.k==='hard')return {why:'control: '+c.r};if(c&&c.k==='link'&&!SOCIAL)return {why:'link'};if(c&&c.k==='link')c=null;\n" +
        "src=abs(src);if(!/^(https?:|data:image\\/)/i.test(src))return {why:'src'};\n" +
        "var r=img.getBoundingClientRect();if(r.width<MIN||r.height<MIN)return {why:'small'};\n" +
        "try{var cs=getComputedStyle(img);if(cs.visibility==='hidden'||+cs.opacity<0.1)return {why:'hidden'};}catch(x){}\n" +
        "pick.el=img;return {why:'ok',as:c?c.k:'plain',through:looked,src:src,l:r.left,t:r.top,w:r.width,h:r.height,vw:window.innerWidth,vh:window.innerHeight,\n" +
        "nw:img.naturalWidth||0,nh:img.naturalHeight||0,bg:img.tagName!=='IMG'?1:0};}\n" +
        "window.__avHoloPick=function(el,x,y){return pick(el,x,y);};\n" +
        "window.__avHoloWhy='';\n" +
        "window.__avHoloHide=function(on){try{var e=window.__avHoloEl;if(!e)return;if(on){if(e.__avHoloV===undefined)e.__avHoloV=e.style.visibility;e.style.visibility='hidden';}else{e.style.visibility=e.__avHoloV||'';e.__avHoloV=undefined;window.__avHoloEl=null;}}catch(x){}};\n" +
        "function decide(target,x,y,how){var B=window.NorletiaBridge;if(!B||!B.holoTap)return false;\n" +
        "var s=window.getSelection&&window.getSelection();if(s&&String(s).length)return false;\n" +
        "var p=pick(target,x,y);if(p.why!=='ok')window.__avHoloWhy=p.why;\n" +
        "if(p.why!=='ok'){if(p.why!=='none'&&p.why!=='not an image'&&B.holoLog){try{B.holoLog(p.why);}catch(x){}}return false;}\n" +
        "p.how=how;var el=pick.el,ok=false;window.__avHoloEl=el;try{ok=B.holoTap(JSON.stringify(p))===true;}catch(x){}\n" +
        "if(!ok){window.__avHoloEl=null;window.__avHoloWhy='refused by app';}return ok;}\n" +
        "var ts=null;\n" +
        "window.addEventListener('touchstart',function(e){try{if(!e.touches||e.touches.length!==1){ts=null;return;}var t=e.touches[0];ts={x:t.clientX,y:t.clientY,t:Date.now(),el:e.target};window.__avHoloLP={x:t.clientX,y:t.clientY,t:Date.now()};}catch(x){}},{capture:true,passive:true});\n" +
        "window.addEventListener('touchmove',function(e){try{if(!ts||!e.touches||!e.touches.length)return;var t=e.touches[0];if(Math.abs(t.clientX-ts.x)>10||Math.abs(t.clientY-ts.y)>10)ts=null;}catch(x){}},{capture:true,passive:true});\n" +
        "/*3.9.14 (t320u): ONLY a triple tap (3 taps, each <450ms apart, same picture) opens 3D. Taps 1-2 are never consumed: links,\n" +
        "YouTube/social video thumbnails and players behave normally; no in-app image viewer from page taps.*/\n" +
        "var tc=null;\n" +
        "function tapImg(target,x,y,how){var B=window.NorletiaBridge;if(!B||!B.holoTap)return false;\n" +
        "var s=window.getSelection&&window.getSelection();if(s&&String(s).length)return false;\n" +
        "var p=pick(target,x,y);window.__avHoloWhy=p.why;if(p.why!=='ok'){tc=null;if(p.why!=='none'&&p.why!=='not an image'&&B.holoLog){try{B.holoLog(p.why);}catch(x){}}return false;}\n" +
        "var el=pick.el,now=Date.now();\n" +
        "if(tc&&tc.el===el&&now-tc.t<450){tc.n++;tc.t=now;}else tc={el:el,t:now,n:1};\n" +
        "window.__avHoloWhy='tap'+tc.n;\n" +
        "if(tc.n>=3){tc=null;window.__avHoloWhy='triple';return decide(target,x,y,how+'-tri');}\n" +
        "return false;}\n" +
        "window.addEventListener('touchend',function(e){try{var s=ts;ts=null;if(!s||!e.isTrusted||(e.touches&&e.touches.length)||Date.now()-s.t>450)return;\n" +
        "if(SOCIAL){tapImg(s.el,s.x,s.y,'touch');return;}setTimeout(function(){try{if(e.defaultPrevented)tapImg(s.el,s.x,s.y,'touch');}catch(x){}},0);}catch(x){}},{capture:true,passive:true});\n" +
        "window.addEventListener('click',function(e){try{if(!e.isTrusted||e.button!==0||e.defaultPrevented)return;if(SOCIAL){var w=window.__avHoloWhy;if(w==='tap1'||w==='tap2'||w==='triple'){e.preventDefault();e.stopPropagation();if(e.stopImmediatePropagation)e.stopImmediatePropagation();var tg=e.target,mark=Date.now();window.__avHoloMark=mark;setTimeout(function(){if(window.__avHoloMark===mark&&window.__avHoloWhy===w){window.__avHoloWhy='';if(w!=='triple')try{tg.click();}catch(x){}}},480);}return;}\n" +
        "if(tapImg(e.target,e.clientX,e.clientY,'click')){e.preventDefault();e.stopPropagation();if(e.stopImmediatePropagation)e.stopImmediatePropagation();}}catch(x){}},true);\n" +
        "}catch(e){}})();"

    /**
     * Script that finds the element showing [url]: first under the last touch point (if under 15 s old),
     * else the visible <img> with that src closest to the viewport centre. Yields the pick JSON or null.
     */
    fun findJs(url: String): String {
        // JSONObject.quote wraps the url in double quotes and escapes quotes, backslashes and
        // control characters. The result can therefore be spliced into the script as the value of
        // u without ending the string literal early. For example, a"b becomes "a\"b".
        val u = JSONObject.quote(url)
        // Touch-point path: the script walks at most 12 elements under the last touch and stops at
        // body or html. A PICTURE is swapped for its inner img, and the first IMG of at least 8×8
        // is returned; a non-IMG is returned only when its resolved background url equals u. The
        // reported src is always u. Fallback: each of the first 3000 img elements matches when the
        // absolute form of currentSrc, src or any srcset candidate equals u. The script skips
        // images under 8 px or lying wholly above or below the viewport, then keeps the one with
        // the smallest Manhattan distance to the viewport centre. For example, in a 400×800
        // viewport the centre is (200,400), and an image at left 50, top 100, 300×200 has its
        // centre at (200,200), giving d=200. If nothing matches, or on any exception, the script
        // yields null.
        return "(function(){try{var u=$u,best=null,bd=1e9,cx=innerWidth/2,cy=innerHeight/2;\n" +
        "function abs(x){try{return new URL(x,location.href).href;}catch(e){return x;}}\n" +
        "function bg(n){try{var b=getComputedStyle(n).backgroundImage;var m=/url\\(\\s*(['\"]?)(.*?)\\1\\s*\\)/.exec(b||'');return m?abs(m[2]):'';}catch(e){return '';}}\n" +
        "function out(n,r,s){window.__avHoloEl=n;return JSON.stringify({why:'ok',src:s||u,l:r.left,t:r.top,w:r.width,h:r.height,vw:innerWidth,vh:innerHeight,nw:n.naturalWidth||0,nh:n.naturalHeight||0});}\n" +
        "var lp=window.__avHoloLP;if(lp&&Date.now()-lp.t<15000&&document.elementsFromPoint){var st=document.elementsFromPoint(lp.x,lp.y)||[];\n" +
        "for(var i=0;i<st.length&&i<12;i++){var n=st[i];if(n===document.body||n===document.documentElement)break;\n" +
        "if(n.tagName==='PICTURE'){n=n.querySelector('img')||n;}\n" +
        "if(n.tagName==='IMG'){var r=n.getBoundingClientRect();if(r.width>=8&&r.height>=8)return out(n,r,u);}\n" +
        "var b=bg(n);if(b&&b===u){var r2=n.getBoundingClientRect();return out(n,r2,u);}}}\n" +
        // Fallback: the visible image carrying the same src closest to the viewport centre.
        "var ns=document.querySelectorAll('img');for(var i=0;i<ns.length&&i<3000;i++){var n=ns[i];var s=abs(n.currentSrc||n.src);\n" +
        "var m=s===u||abs(n.src)===u;if(!m&&n.srcset){m=n.srcset.split(',').some(function(p){return abs(p.trim().split(/\\s+/)[0])===u;});}\n" +
        "if(!m)continue;var r=n.getBoundingClientRect();if(r.width<8||r.height<8||r.bottom<0||r.top>innerHeight)continue;\n" +
        "var d=Math.abs(r.left+r.width/2-cx)+Math.abs(r.top+r.height/2-cy);if(d<bd){bd=d;best=n;}}\n" +
        "if(!best)return null;return out(best,best.getBoundingClientRect(),u);\n" +
        "}catch(e){return null;}})()"
    }
}
