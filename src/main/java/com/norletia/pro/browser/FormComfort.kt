/*
 * Holds one JavaScript source string to be run inside a page; the Kotlin object only exposes it.
 * When run, the script sets a window flag so any later run exits at once, adds one style sheet,
 * and makes a first pass with fix(), which marks each handled box with a property so it is changed
 * only once and then calls fit(). A MutationObserver on the whole document funnels changes into
 * one pending 400 ms timer that reruns fix(). Focusin and visualViewport resize listeners call
 * keep() after 250 ms and 160 ms, and keep and fit are also put on window for outside callers.
 */
package com.norletia.pro.browser

/**
 * Consent & dialog reachability. A long modal can end up larger than the window with its action
 * buttons cut off. This script runs once per page and:
 *   1. turns long modals/dialogs holding several fields into a scroll region,
 *   2. adds trailing padding so the last fields stay tappable,
 *   3. fits fields and dialogs that are wider than the page,
 *   4. keeps the focused field inside the visible part of the page while the keyboard changes.
 * Pure presentation. Idempotent.
 */
object FormComfort {
    /**
     * fix() takes boxes matching the dialog selectors plus fixed-position div, section and form
     * elements taller than half the window, scanning at most 4000; a box counts only if visible
     * and holding at least three fields. A fixed box gets the scroll class, while any other box
     * caps its body at 80% of the window only when that body exceeds 85%, so with innerHeight 800
     * a 700 px body gets max-height 640px. fit() checks at most 400 fields and 60 dialogs with a 2
     * px slack. keep() recenters a field within 48 px of the visible top or 24 px of its bottom.
     * The wheel handler stops at the first scrollable ancestor and takes the event only while that
     * box can still move that way.
     */
    const val JS = "(function(){try{if(window.__avFC)return;window.__avFC=1;\n" +
        "var st=document.createElement('style');st.id='__avFCs';\n" +
        "st.textContent='.__avFCm{overflow-y:auto!important;-webkit-overflow-scrolling:touch!important;overscroll-behavior:contain!important;touch-action:pan-x pan-y pinch-zoom!important}'+\n" +
        "'.__avFCm .modal-dialog,.__avFCd{max-height:none!important}'+\n" +
        "'.__avFCpad{padding-bottom:96px!important}'+\n" +
        "'.__avFCm input:not([type=checkbox]):not([type=radio]),.__avFCm select,.__avFCm textarea{min-height:30px!important;font-size:max(14px,1em)!important}'+\n" +
        "'.__avFCm input[type=checkbox],.__avFCm input[type=radio]{min-width:18px!important;min-height:18px!important}';\n" +
        "(document.head||document.documentElement).appendChild(st);\n" +
        "function vis(e){var s=getComputedStyle(e);return s.display!=='none'&&s.visibility!=='hidden'&&e.offsetHeight>0;}\n" +
        "function scrollable(e){var s=getComputedStyle(e).overflowY;return (s==='auto'||s==='scroll')&&e.scrollHeight>e.clientHeight+2;}\n" +
        "function fix(){try{var H=innerHeight;\n" +
        "var c=document.querySelectorAll('.modal,[role=dialog],[aria-modal=true],dialog[open],.ui-dialog,.swal2-container,.popup,.overlay');\n" +
        "var list=[];for(var i=0;i<c.length;i++)list.push(c[i]);\n" +
        "// generic: any fixed/absolute box holding many inputs\n" +
        "var all=document.body?document.body.querySelectorAll('div,section,form'):[];\n" +
        "for(var j=0;j<all.length&&j<4000;j++){var e=all[j];if(e.__avFCx)continue;var p=getComputedStyle(e).position;if(p==='fixed'&&e.offsetHeight>H*0.5)list.push(e);}\n" +
        "list.forEach(function(m){if(!vis(m)||m.__avFCx)return;var n=m.querySelectorAll('input,select,textarea').length;if(n<3)return;\n" +
        " m.__avFCx=1;var pos=getComputedStyle(m).position;\n" +
        " if(pos==='fixed'){m.classList.add('__avFCm');if(m.scrollHeight<=m.clientHeight+2&&m.offsetHeight>=H*0.9){m.style.setProperty('overflow-y','auto','important');}}\n" +
        " else{var b=m.querySelector('.modal-body,.ui-dialog-content,form')||m;if(b.scrollHeight>H*0.85){b.classList.add('__avFCm');b.style.setProperty('max-height',Math.round(H*0.8)+'px','important');}}\n" +
        " var ct=m.querySelector('.modal-content,.ui-dialog,form')||m;ct.classList.add('__avFCpad');\n" +
        " if(document.body&&getComputedStyle(document.body).overflow==='hidden'&&!scrollable(m)&&!m.querySelector('.__avFCm'))m.classList.add('__avFCm');\n" +
        "});fit();}catch(e){}}\n" +
        "// 3.9.77 (t524u): fields / dialogs wider than the page or their box are fitted to it (only those \u2014 nothing else changes)\n" +
        "function fit(){try{var W=document.documentElement.clientWidth||innerWidth;\n" +
        "var f=document.querySelectorAll('input:not([type=hidden]):not([type=checkbox]):not([type=radio]),select,textarea');\n" +
        "for(var i=0;i<f.length&&i<400;i++){var e=f[i];if(e.__avFCw)continue;var r=e.getBoundingClientRect();if(!(r.width>0))continue;var p=e.parentElement,pw=p?p.clientWidth:W;\n" +
        " if(r.right>W+2||(pw>40&&r.width>pw+2)){e.__avFCw=1;e.style.setProperty('max-width','100%','important');e.style.setProperty('box-sizing','border-box','important');}}\n" +
        "var m=document.querySelectorAll('.modal-dialog,[role=dialog],[aria-modal=true],dialog[open],.ui-dialog,.swal2-popup');\n" +
        "for(var j=0;j<m.length&&j<60;j++){var d=m[j];if(d.__avFCw)continue;var q=d.getBoundingClientRect();\n" +
        " if(q.width>W+2||q.left<-2){d.__avFCw=1;d.style.setProperty('max-width',(W-12)+'px','important');d.style.setProperty('box-sizing','border-box','important');\n" +
        "  if(getComputedStyle(d).position!=='fixed'&&getComputedStyle(d).position!=='absolute'){d.style.setProperty('margin-left','auto','important');d.style.setProperty('margin-right','auto','important');}}}}catch(x){}}\n" +
        "// 3.9.77: the focused field is kept in the VISIBLE part of the page (keyboard open, zoomed desktop page); it is moved only\n" +
        "// when it is really hidden, once per keyboard change \u2014 no jumping\n" +
        "function edit(a){return !!a&&(/^(INPUT|SELECT|TEXTAREA)$/.test(a.tagName)||a.isContentEditable);}\n" +
        "function keep(a){try{if(!edit(a))return;var vv=window.visualViewport,r=a.getBoundingClientRect();var top=vv?vv.offsetTop:0,bot=vv?vv.offsetTop+vv.height:innerHeight;\n" +
        " if(r.top<top+48||r.bottom>bot-24)a.scrollIntoView({block:'center',inline:'nearest'});}catch(x){}}\n" +
        "window.__avFCkeep=keep;window.__avFCfit=fit;\n" +
        "var t=0;function q(){if(t)return;t=setTimeout(function(){t=0;fix();},400);}\n" +
        "fix();try{new MutationObserver(q).observe(document.documentElement,{subtree:true,childList:true,attributes:true,attributeFilter:['class','style','open','aria-hidden']});}catch(e){}\n" +
        "document.addEventListener('focusin',function(ev){var e=ev.target;if(!edit(e))return;setTimeout(function(){if(document.activeElement===e)keep(e);},250);},true);\n" +
        "try{var vv=window.visualViewport,vt=0;if(vv)vv.addEventListener('resize',function(){clearTimeout(vt);vt=setTimeout(function(){keep(document.activeElement);},160);});}catch(x){}\n" +
        "// wheel inside a nested scroll box must scroll that box, not the outer page\n" +
        "document.addEventListener('wheel',function(ev){var e=ev.target;while(e&&e!==document.body){if(e.nodeType===1&&scrollable(e)){var up=ev.deltaY<0;if((up&&e.scrollTop>0)||(!up&&e.scrollTop+e.clientHeight<e.scrollHeight-1)){e.scrollTop+=ev.deltaY;ev.preventDefault();}return;}e=e.parentNode;}},{passive:false,capture:true});\n" +
        "}catch(e){}})();"
}
