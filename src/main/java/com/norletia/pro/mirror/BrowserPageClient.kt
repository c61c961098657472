/*
 * After each finished load this client copies the URL into the address field and the window
 * record, then injects three scripts in order: an inline fitting script, ScrollRescue.JS and
 * KbJs.JS. The inline script sets a window flag on its first run, so a second injection into the
 * same document does nothing. Its fix pass runs once at once and again 400 ms after DOM changes to
 * class, style, open or aria-hidden attributes, with repeated changes inside that wait merged into
 * one pass. Errors inside the script and during injection are caught and dropped, so a page that
 * breaks the script still loads normally.
 */
package com.norletia.pro.mirror

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

import com.norletia.pro.browser.ScrollRescue
import com.norletia.pro.keyboard.KbJs

/**
 * After each page load: shows the URL, stores it on the window and injects the
 * dialog/field fitting script, the scroll rescue script and the keyboard bridge.
 */
internal class BrowserPageClient(private val addr: EditText, private val win: DexActivity.Win) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // The address text and win.url are set before the try block, so they stay current even
        // when script injection fails.
        addr.setText(url)
        win.url = url
        try {
            // fix() builds its candidate list from common dialog selectors plus up to 4000 div,
            // section and form elements that are position fixed and taller than half the viewport.
            // Only visible boxes with at least three input, select or textarea fields are changed,
            // and each is marked with __avFCx so it is handled once. Fixed boxes get the scroll
            // class. Other boxes have their body capped when it is taller than 85% of the
            // viewport, for example a 900 px body in an 800 px viewport is capped to 640 px. Every
            // pass ends with fit().
            view.evaluateJavascript("(function(){try{if(window.__avFC)return;window.__avFC=1;\n" +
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
                "}catch(e){}})();", null)
            // The shared scripts run only if the earlier evaluateJavascript calls in this try
            // block did not throw.
            view.evaluateJavascript(ScrollRescue.JS, null)
            view.evaluateJavascript(KbJs.JS, null)
        } catch (e: Throwable) {}
    }
}
