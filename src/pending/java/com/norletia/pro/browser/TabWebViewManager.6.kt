package com.norletia.pro.browser

import android.os.Handler
import android.view.View
import com.norletia.pro.media.PipDiag
import com.norletia.pro.media.PipHandoff

/**
 * Tracks which tab floats in PiP and which tab's WebView is hidden for media3; each is at most one
 * tab, with "" meaning none.
 */
class TabWebViewManager {

    /** Page shown by the floating tab; a PLAY page gets play resent after the isolation is re-applied. */
    @Volatile private var floatingPage: PipHandoff.Page? = null
    /**
     * Both must be assigned before use; pipVideo reads entries outside any try and would throw
     * otherwise.
     */
    private lateinit var main: Handler
    private lateinit var entries: LinkedHashMap<String, Entry>
    /**
     * "" means no tab is floating; it changes only through pipVideo and endFloating.
     */
    @Volatile var floatingTab: String = ""
        private set
    /** Tab whose WebView is hidden for media3, or "" when none is hidden. */
    @Volatile var media3Hidden: String = ""
        private set
    /** Tells the page of [tabId] that the user paused or resumed playback from PiP. */
    fun pipUserPause(tabId: String, paused: Boolean) { try { entries[tabId]?.webView?.evaluateJavascript(pipUserPauseJs(paused), null) } catch (_: Throwable) {} }

    /**
     * Records per tab whether renderer priority is waived; pipVideo stores false after raising it.
     */
    private val priorityWaived = HashMap<String, Boolean>()

    /** Ends the floating session and shows any tab hidden for media3 again. */
    fun endFloating() {
        // This clears state and visibility only; page-side isolation is removed by pipVideo(tabId,
        // false).
        floatingTab = ""
        pipHideForMedia3("", false)
    }

    /** Hides [tabId]'s WebView for media3, or restores the hidden one ("" / hide=false). */
    fun pipHideForMedia3(tabId: String, hide: Boolean) {
        val prev = media3Hidden
        // With hide=false the result is "" whatever tabId is passed, so such a call always
        // restores the hidden tab.
        media3Hidden = if (hide) tabId else ""
        // Make the previously hidden tab visible again when the hidden tab changes or is released.
        if (prev.isNotBlank() && prev != media3Hidden) runCatching { entries[prev]?.webView?.visibility = View.VISIBLE }
        // Hiding the same tab twice leaves it hidden; view errors are ignored.
        if (hide) runCatching { entries[tabId]?.webView?.visibility = View.INVISIBLE }
    }

    /** Re-applies the PiP isolation script to the floating tab's page after a reload, retrying up to four
     *  times while the page has no video or frame to isolate. */
    private fun pipReapply(e: Entry, url: String, tries: Int = 0) {
        // Only the floating tab's http or https page is isolated, and not while its WebView is
        // hidden for media3; the blank check keeps an entry with an empty tabId from matching "".
        if (e.tabId != floatingTab || floatingTab.isBlank() || media3Hidden == e.tabId || !url.startsWith("http")) return
        val wv = e.webView
        try {
            // Two page scripts in one string. The first installs a wrapper around
            // HTMLMediaElement.pause once per page, guarded by __avPgSet. While on, it swallows
            // pause on a playing, connected element unless one of these holds: a window from
            // __avPgAllow is open (2000 ms by default), a trusted touch, pointer or key event came
            // under 1000 ms ago while media played, or __avPipOv or __avPipUserPause is 1. It also
            // pauses other playing videos when one starts. The second picks what to isolate. A
            // pick made under 20000 ms ago wins; otherwise the largest video wins, with 1e9 added
            // when playing, so a playing 200x100 video (1000020000) beats a paused 1920x1080 one
            // (2073600). With no video it takes the largest iframe, or returns 'none' below 4000
            // px², so a 60x60 frame (3600) is skipped.
            val js = "(function(){if(window.__avPgSet)return;window.__avPgSet=1;\n" +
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
                "window.addEventListener('message',function(e){var d=e.data;if(!d||typeof d!=='object'||!('__avpg' in d))return;if(window.top===window||e.source!==window.parent)return;window.__avPgOn(d.__avpg);},false);})();" +
                "(function(){try{var best=null,a=-1,__fr=Date.now()-(window.__avPipPickAt||0)<20000,__pk=__fr&&window.__avPipPick&&window.__avPipPick.isConnected&&window.__avPipPick.tagName==='VIDEO'?window.__avPipPick:null,__pf=__fr&&!__pk&&window.__avPipPickFrame&&window.__avPipPickFrame.isConnected?window.__avPipPickFrame:null;if(__pk)best=__pk;else if(!__pf)document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect();var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;best=x;}});\n" +
                "if(!best&&__pf){best=__pf;window.__avPipFrame=__pf;}else if(!best){var fr=null,fa=0;document.querySelectorAll('iframe').forEach(function(f){var r=f.getBoundingClientRect();var s=r.width*r.height;if(s>fa){fa=s;fr=f;}});if(!fr||fa<4000)return 'none';best=fr;window.__avPipFrame=fr;}\n" +
                "else window.__avPipEl=best;var st=document.getElementById('__avpip');if(!st){st=document.createElement('style');st.id='__avpip';(document.head||document.documentElement).appendChild(st);}\n" +
                "st.textContent='html,body{background:#000!important;overflow:hidden!important}body *{visibility:hidden!important}'+\n" +
                "'video.__avpipv,iframe.__avpipv{visibility:visible!important;position:fixed!important;left:0!important;top:0!important;right:auto!important;bottom:auto!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;background:#000!important;object-fit:contain!important;max-width:none!important;max-height:none!important;min-width:0!important;min-height:0!important;transform:none!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;opacity:1!important}'+\n" +
                "'.__avpipa{transform:none!important;filter:none!important;contain:none!important;will-change:auto!important;perspective:none!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;clip-path:none!important;overflow:visible!important}';\n" +
                "best.classList.add('__avpipv');var p=best.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}\n" +
                "window.__avPipFollowOn=1;window.__avPipMoves=0;if(!window.__avPipFollowSet){window.__avPipFollowSet=1;var mt=0;\n" +
                "window.__avPipFollow=function(v,why){try{if(!window.__avPipFollowOn||!v||v.tagName!=='VIDEO'||v===window.__avPipEl||!v.isConnected||window.__avPipOv)return 0;var n=Date.now();if((window.__avPipMoves||0)>=12||n-mt<400)return 0;mt=n;window.__avPipMoves=(window.__avPipMoves||0)+1;\n" +
                "document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});\n" +
                "v.classList.add('__avpipv');var p=v.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}window.__avPipEl=v;return 1;}catch(e){return 0;}};\n" +
                "document.addEventListener('playing',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!window.__avPipFollowOn||window.__avPipFrame)return;var c=window.__avPipEl;if(c&&c.tagName!=='VIDEO')return;\n" +
                "if(c&&c.isConnected&&!c.paused&&!c.ended&&(v.muted&&!c.muted))return;window.__avPipFollow(v,'playing');},true);}\n" +
                "if(best.tagName==='IFRAME'){try{best.contentWindow.postMessage({__avpip:'on'},'*');}catch(e){}window.__avPipAutoNext=1;return 'frame';}\n" +
                "window.__avPipUserPause=0;window.__avPipAutoNext=1;return 'ok';}catch(e){return 'err';}})();window.__avPgOn&&window.__avPgOn(1);"
            wv.evaluateJavascript(js) { res ->
                val decoded = decodeJsString(res)
                // The callback gets the JSON form of the script's return value, so it is decoded
                // before comparing; 'frame' means an iframe was isolated and told to isolate
                // itself.
                val installed = decoded == "ok" || decoded == "frame"
                // 'none' and 'err' both count as not installed. Retries run 1500 ms apart, at most
                // four after the first attempt, and stop once the WebView shows another URL; each
                // retry rechecks the guards at the top of pipReapply.
                if (!installed) { if (tries < 4) main.postDelayed({ if (wv.url == url) pipReapply(e, url, tries + 1) }, 1500); return@evaluateJavascript }
                PipDiag.log("floating page reloaded → isolation re-applied (${decoded})")
                // Play is resent only for a PLAY page and only after isolation succeeded; a
                // failure of that call is ignored.
                if (floatingPage == PipHandoff.Page.PLAY) try { wv.evaluateJavascript(pipKeepJs("play", -1, 0), null) } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }

    /** Turns the floating (PiP) isolation of a tab's page on or off. */
    fun pipVideo(tabId: String, on: Boolean) {
        // Set before the page script runs so a later reload is re-isolated by pipReapply for this
        // tab; turning off clears it whichever tabId is passed.
        floatingTab = if (on) tabId else ""
        // Clearing the page stops a later reload from resending play.
        if (!on) floatingPage = null
        // For a tab without an entry or WebView only the state changes above apply.
        entries[tabId]?.webView?.let { wv ->
            if (on) {
                // A paused tab would not run scripts or play while floating; resumeTimers applies
                // to every WebView in the process.
                try { wv.onResume() } catch (_: Throwable) {}
                try { wv.resumeTimers() } catch (_: Throwable) {}
                // Priority 2 is RENDERER_PRIORITY_IMPORTANT, and false keeps it while the WebView
                // is not visible; priorityWaived is updated only when the call succeeds.
                try { wv.setRendererPriorityPolicy(2, false); priorityWaived[tabId] = false } catch (_: Throwable) {}
                // Runs the page's __avBgState hook with false only when the page defines it.
                try { wv.evaluateJavascript("try{window.__avBgState&&window.__avBgState(false);}catch(e){}", null) } catch (_: Throwable) {}
                // Playback resumed by the page scripts then needs no user gesture.
                try { wv.settings.setMediaPlaybackRequiresUserGesture(false) } catch (_: Throwable) {}
            }
            // This is the same install script as in pipReapply, and a change to one must go into
            // the other, since a reload re-applies the pipReapply copy. __avPgSet keeps the pause
            // wrapper from being installed twice when both run on one page. The off script removes
            // the style and isolation classes, turns the pause guard and follow off, and tells an
            // isolated iframe 'off'.
            try { wv.evaluateJavascript(
                if (on) """(function(){if(window.__avPgSet)return;window.__avPgSet=1;
                    |var P=HTMLMediaElement.prototype,orig=P.pause,G={on:0,allowUntil:0,user:0,swallowed:0,allowed:0,top:'',wrapped:0};window.__avPg=G;
                    |function anyPlaying(){try{var m=document.querySelectorAll('video,audio');for(var i=0;i<m.length;i++)if(!m[i].paused&&!m[i].ended)return true;}catch(e){}return false;}
                    |['touchstart','pointerdown','mousedown','keydown'].forEach(function(t){window.addEventListener(t,function(e){if(e.isTrusted){if(anyPlaying())G.user=Date.now();else G.user=0;}},true);});
                    |function ok(){var n=Date.now();return n<G.allowUntil||n-G.user<1000||window.__avPipOv===1||window.__avPipUserPause===1;}
                    |function guarded(){try{if(G.on&&!this.paused&&!this.ended&&this.isConnected&&!ok()){G.swallowed++;try{var s=String(new Error().stack||'').split('\n');G.top=String(s[2]||s[1]||'').trim().slice(0,160);}catch(e){}return;}}catch(e){}if(G.on)G.allowed++;return orig.apply(this,arguments);}
                    |function wrap(on){try{if(on&&!G.wrapped){P.pause=guarded;G.wrapped=1;}else if(!on&&G.wrapped){P.pause=orig;G.wrapped=0;}}catch(e){}}
                    |function kids(m){try{var f=document.querySelectorAll('iframe');for(var i=0;i<f.length;i++){try{f[i].contentWindow.postMessage(m,'*');}catch(e){}}}catch(e){}}
                    |document.addEventListener('playing',function(e){if(!G.on)return;var t=e.target;if(!t||t.tagName!=='VIDEO')return;try{var m=document.querySelectorAll('video');for(var i=0;i<m.length;i++){var x=m[i];if(x!==t&&!x.paused&&!x.ended){try{orig.call(x);}catch(_){}}}}catch(_){}},true);
                    |window.__avPgAllow=function(ms){G.allowUntil=Date.now()+(ms||2000);};window.__avPgDeny=function(){G.allowUntil=0;G.user=0;};
                    |window.__avPgOn=function(on){var v=on?1:0;if(v&&!G.on){G.swallowed=0;G.allowed=0;G.top='';}G.on=v;wrap(!!v);kids({__avpg:v});return v;};
                    |window.__avPgStats=function(){return {on:G.on,swallowed:G.swallowed,allowed:G.allowed,top:G.top};};
                    |window.addEventListener('message',function(e){var d=e.data;if(!d||typeof d!=='object'||!('__avpg' in d))return;if(window.top===window||e.source!==window.parent)return;window.__avPgOn(d.__avpg);},false);})();(function(){try{var best=null,a=-1,__fr=Date.now()-(window.__avPipPickAt||0)<20000,__pk=__fr&&window.__avPipPick&&window.__avPipPick.isConnected&&window.__avPipPick.tagName==='VIDEO'?window.__avPipPick:null,__pf=__fr&&!__pk&&window.__avPipPickFrame&&window.__avPipPickFrame.isConnected?window.__avPipPickFrame:null;if(__pk)best=__pk;else if(!__pf)document.querySelectorAll('video').forEach(function(x){var r=x.getBoundingClientRect();var s=r.width*r.height+(x.paused?0:1e9);if(s>a){a=s;best=x;}});
                    |if(!best&&__pf){best=__pf;window.__avPipFrame=__pf;}else if(!best){var fr=null,fa=0;document.querySelectorAll('iframe').forEach(function(f){var r=f.getBoundingClientRect();var s=r.width*r.height;if(s>fa){fa=s;fr=f;}});if(!fr||fa<4000)return 'none';best=fr;window.__avPipFrame=fr;}
                    |else window.__avPipEl=best;var st=document.getElementById('__avpip');if(!st){st=document.createElement('style');st.id='__avpip';(document.head||document.documentElement).appendChild(st);}
                    |st.textContent='html,body{background:#000!important;overflow:hidden!important}body *{visibility:hidden!important}'+
                    |'video.__avpipv,iframe.__avpipv{visibility:visible!important;position:fixed!important;left:0!important;top:0!important;right:auto!important;bottom:auto!important;width:100vw!important;height:100vh!important;z-index:2147483647!important;background:#000!important;object-fit:contain!important;max-width:none!important;max-height:none!important;min-width:0!important;min-height:0!important;transform:none!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;opacity:1!important}'+
                    |'.__avpipa{transform:none!important;filter:none!important;contain:none!important;will-change:auto!important;perspective:none!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;clip-path:none!important;overflow:visible!important}';
                    |best.classList.add('__avpipv');var p=best.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}
                    |window.__avPipFollowOn=1;window.__avPipMoves=0;if(!window.__avPipFollowSet){window.__avPipFollowSet=1;var mt=0;
                    |window.__avPipFollow=function(v,why){try{if(!window.__avPipFollowOn||!v||v.tagName!=='VIDEO'||v===window.__avPipEl||!v.isConnected||window.__avPipOv)return 0;var n=Date.now();if((window.__avPipMoves||0)>=12||n-mt<400)return 0;mt=n;window.__avPipMoves=(window.__avPipMoves||0)+1;
                    |document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});
                    |v.classList.add('__avpipv');var p=v.parentElement;while(p&&p!==document.documentElement){p.classList.add('__avpipa');p=p.parentElement;}window.__avPipEl=v;return 1;}catch(e){return 0;}};
                    |document.addEventListener('playing',function(ev){var v=ev.target;if(!v||v.tagName!=='VIDEO'||!window.__avPipFollowOn||window.__avPipFrame)return;var c=window.__avPipEl;if(c&&c.tagName!=='VIDEO')return;
                    |if(c&&c.isConnected&&!c.paused&&!c.ended&&(v.muted&&!c.muted))return;window.__avPipFollow(v,'playing');},true);}
                    |if(best.tagName==='IFRAME'){try{best.contentWindow.postMessage({__avpip:'on'},'*');}catch(e){}window.__avPipAutoNext=1;return 'frame';}
                    |window.__avPipUserPause=0;window.__avPipAutoNext=1;return 'ok';}catch(e){return 'err';}})();window.__avPgOn&&window.__avPgOn(1);""".trimMargin()
                else """(function(){try{window.__avPipFollowOn=0;window.__avPipAutoNext=0;try{if(window.__avPgOn)window.__avPgOn(0);}catch(e){}try{var f=window.__avPipFrame;if(f&&f.contentWindow)f.contentWindow.postMessage({__avpip:'off'},'*');}catch(e){}window.__avPipFrame=null;var st=document.getElementById('__avpip');if(st)st.remove();
                    |document.querySelectorAll('.__avpipv').forEach(function(x){x.classList.remove('__avpipv');});
                    |document.querySelectorAll('.__avpipa').forEach(function(x){x.classList.remove('__avpipa');});window.__avPipEl=null;return 'ok';}catch(e){return 'err';}})();""".trimMargin(),
                null) } catch (_: Throwable) {}
        }
    }
}
