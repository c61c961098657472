package com.norletia.pro.ui.mouse

/**
 * JavaScript function sources evaluated in the page to emulate mouse input at
 * a point given in layer px.
 *
 * Every pointer builder splices the shared prelude [PT] in right after its
 * parameter list, so the helpers are identical in each function.
 */
object MouseJs {

    // Shared prelude. Needs px, py and W (layer width) in scope.
    //  • k maps layer px to CSS px: visualViewport width / W when known, else
    //    1 / (devicePixelRatio * scale); x/y add the visual-viewport offset.
    //  • fire() dispatches a PointerEvent for pointer* types (when supported),
    //    otherwise a MouseEvent, and returns dispatchEvent's result.
    //  • opts() builds the event init for button b / buttons bs plus extras.
    //  • at() resolves the element under x/y through open shadow roots and
    //    same-origin frames (up to 8 levels), rebasing x/y into each frame.
    private const val PT =
        "var v=window.visualViewport,d=window.devicePixelRatio||1,s=(v&&v.scale)||1;\n" +
        "var k=(v&&v.width&&W>0)?(v.width/W):(1/(d*s));\n" +
        "var x=((v&&v.offsetLeft)||0)+px*k,y=((v&&v.offsetTop)||0)+py*k;\n" +
        "function fire(el,t,o){try{var P=/^pointer/.test(t)&&window.PointerEvent;" +
          "var e=P?new PointerEvent(t,Object.assign({pointerId:1,pointerType:'mouse',isPrimary:true},o)):new MouseEvent(t,o);" +
          "return el.dispatchEvent(e);}catch(err){return true;}}\n" +
        "function opts(b,bs,extra){var o={bubbles:true,cancelable:true,composed:true,view:window,clientX:x,clientY:y,screenX:x,screenY:y,button:b,buttons:bs};" +
          "if(extra){for(var q in extra)o[q]=extra[q];}return o;}\n" +
        "function at(){var el=document.elementFromPoint(x,y),g=0;\n" +
        "while(el&&g++<8){if(el.shadowRoot&&el.shadowRoot.elementFromPoint){var inner=el.shadowRoot.elementFromPoint(x,y);if(inner&&inner!==el){el=inner;continue;}}\n" +
        "if(/^I?FRAME\$/.test(el.tagName)){var cd=null;try{cd=el.contentDocument;}catch(e){}" +
          "if(cd){var r=el.getBoundingClientRect();x-=r.left+(el.clientLeft||0);y-=r.top+(el.clientTop||0);" +
          "var f=cd.elementFromPoint(x,y);if(f){el=f;continue;}}}break;}\n" +
        "return el||document.body;}\n"

    /**
     * `(tok)` → 1. Stores the token, clears the seen-click / seen-wheel flags and
     * installs the capturing click and wheel listeners that set them, once.
     */
    const val ARM =
        "function(tok){window.__avTok=tok;window.__avSeen=0;window.__avWheel=0;\n" +
        "if(!window.__avArmed){window.__avArmed=1;\n" +
        "window.addEventListener('click',function(){window.__avSeen=1;},true);\n" +
        "window.addEventListener('wheel',function(){window.__avWheel=1;},{capture:true,passive:true});}\n" +
        "return 1;}"

    /** `(px, py, W)` → 'hover'. */
    const val HOVER =
        "function(px,py,W){" + PT +
        "\nvar el=at();if(!el)return;" +
        "var prev=window.__norletiaHoverEl;\n" +
        "if(prev!==el){" +
        "if(prev&&prev.isConnected){" +
        "fire(prev,'pointerout',opts(0,0,{relatedTarget:el}));" +
        "fire(prev,'mouseout',opts(0,0,{relatedTarget:el}));" +
        "fire(prev,'mouseleave',opts(0,0,{bubbles:false,relatedTarget:el}));}\n" +
        "fire(el,'pointerover',opts(0,0,{relatedTarget:prev||null}));" +
        "fire(el,'mouseover',opts(0,0,{relatedTarget:prev||null}));" +
        // non-bubbling enter event, as a real hover would fire
        "fire(el,'mouseenter',opts(0,0,{bubbles:false}));" +
        "window.__norletiaHoverEl=el;}\n" +
        "fire(el,'pointermove',opts(0,0));fire(el,'mousemove',opts(0,0));" +
        "return 'hover';}"

    /** `(px, py, W, dxPx, dyPx, tok)` → 'native' | 'nav' | 'inner' | 'page'. */
    const val SCROLL_FALLBACK =
        "function(px,py,W,dxPx,dyPx,tok){" + PT +
        "\nif(tok!=='force'){var at0=+String(tok).slice(3)||0,ev=window.__avEv;\n" +
        // 'at:<ms>' tokens are checked against the page's recorded wheel time;
        // any other token against the flag set by the ARM listeners.
        "if(String(tok).indexOf('at:')===0){" +
        "if(!ev)return 'nav';" +
        "if(performance.timeOrigin&&performance.timeOrigin>at0-50)return 'nav';" +
        "if(ev.wheel>=at0-50)return 'native';}\n" +
        "else if(window.__avTok===tok&&window.__avWheel)return 'native';}\n" +
        // deltas into CSS px; scroll the element under the cursor if it owns
        // the scroll on that axis, else the page.
        "var dx=dxPx*k,dy=dyPx*k,el=document.elementFromPoint(x,y);\n" +
        "while(el&&el!==document.body&&el!==document.documentElement){" +
        "var st=getComputedStyle(el);\n" +
        "var canY=dy!==0&&/(auto|scroll|overlay)/.test(st.overflowY)&&el.scrollHeight>el.clientHeight;\n" +
        "var canX=dx!==0&&/(auto|scroll|overlay)/.test(st.overflowX)&&el.scrollWidth>el.clientWidth;\n" +
        "if(canY||canX){el.scrollBy({left:dx,top:dy,behavior:'auto'});return 'inner';}" +
        "el=el.parentElement;}\n" +
        "window.scrollBy({left:dx,top:dy,behavior:'auto'});return 'page';}"

    /** `(px, py, W, tok)` → 'js' | 'native' | 'nav' | 'no-el'. */
    const val CLICK_FALLBACK =
        "function(px,py,W,tok){" + PT +
        // 'at:<ms>' tokens are checked against the page's recorded click time;
        // any other token against the ARM token and its seen-click flag.
        // 'force' always clicks.
        "\nif(tok!=='force'){var at0=+String(tok).slice(3)||0,ev=window.__avEv;\n" +
        "if(String(tok).indexOf('at:')===0){if(!ev)return 'nav';" +
          "if(performance.timeOrigin&&performance.timeOrigin>at0-50)return 'nav';" +
          "if(ev.click>=at0-50)return 'native';}\n" +
        "else if(window.__avTok!==tok||window.__avSeen)return 'native';}\n" +
        "var el=at();if(!el)return 'no-el';\n" +
        // pointer events first, then the MouseEvent equivalents
        "fire(el,'pointerdown',opts(0,1));fire(el,'mousedown',opts(0,1));\n" +
        "try{if(el.focus)el.focus();}catch(e){}\n" +
        "fire(el,'pointerup',opts(0,0));fire(el,'mouseup',opts(0,0));\n" +
        "try{if(typeof el.click==='function'&&!(el instanceof SVGElement))el.click();" +
          "else fire(el,'click',opts(0,0,{detail:1}));}" +
          "catch(e){fire(el,'click',opts(0,0,{detail:1}));}\n" +
        "return 'js';}"

    /**
     * `(px,py,W,phase)` where phase is 'down'|'move'|'up' → an action string
     * ('down', 'dnd', 'select', 'move', 'drop', 'dragend', 'up', 'click' or
     * 'none'). Every phase fires at the given coordinates.
     */
    const val DRAG =
        "function(px,py,W,phase){" + PT +
        "\nvar S=window.__avDrag,el=at();\n" +
        // ---- down ----
        "if(phase==='down'){" +
        "var src=el&&el.closest?el.closest('[draggable=\"true\"],a[href],img'):null;\n" +
        "if(src&&src.getAttribute&&src.getAttribute('draggable')==='false')src=null;\n" +
        "var dt=null;try{dt=new DataTransfer();}catch(e){}\n" +
        // record the caret at press: a text selection extends from here
        "var cr=null;try{cr=document.caretRangeFromPoint?document.caretRangeFromPoint(x,y):null;}catch(e){}\n" +
        "window.__avDrag=S={el:el,src:src,dt:dt,x:x,y:y,started:false,over:null,caret:cr,moved:false};\n" +
        "fire(el,'pointerdown',opts(0,1));fire(el,'mousedown',opts(0,1));return 'down';}\n" +
        "if(!S)return 'none';\n" +
        "var far=Math.abs(x-S.x)+Math.abs(y-S.y)>4;if(far)S.moved=true;\n" +
        // ---- move ----
        "if(phase==='move'){fire(el,'pointermove',opts(0,1));fire(el,'mousemove',opts(0,1));\n" +
        "if(S.src&&S.moved){" +
        "var dO=function(t,target){try{return target.dispatchEvent(new DragEvent(t,{bubbles:true,cancelable:true,composed:true,clientX:x,clientY:y,dataTransfer:S.dt}));}catch(e){return true;}};\n" +
        "if(!S.started){S.started=true;try{if(S.dt){if(S.src.href)S.dt.setData('text/uri-list',S.src.href);" +
          "if(S.src.src)S.dt.setData('text/uri-list',S.src.src);" +
          "S.dt.setData('text/plain',S.src.href||S.src.src||(S.src.innerText||'').slice(0,500));}" +
          "}catch(e){}\ndO('dragstart',S.src);dO('drag',S.src);}\n" +
        "if(S.over!==el){if(S.over)dO('dragleave',S.over);dO('dragenter',el);S.over=el;}\n" +
        "S.dropOk=!dO('dragover',el);dO('drag',S.src);return 'dnd';}\n" +
        // plain press over non-draggable content: extend a selection from the
        // press-down caret to here
        "if(!S.src&&S.moved&&S.caret){try{var cr2=document.caretRangeFromPoint(x,y);" +
          "if(cr2){var sel=window.getSelection();sel.setBaseAndExtent(S.caret.startContainer," +
          "S.caret.startOffset,cr2.startContainer,cr2.startOffset);}}catch(e){}return 'select';}\n" +
        "return 'move';}\n" +
        // ---- up ----
        "if(phase==='up'){var r='up';\n" +
        "if(S.started){var dE=function(t,target){try{return target.dispatchEvent(new DragEvent(t,{bubbles:true,cancelable:true,composed:true,clientX:x,clientY:y,dataTransfer:S.dt}));}catch(e){return true;}};\n" +
        "if(S.dropOk)dE('drop',el);else dE('dragleave',el);dE('dragend',S.src);r=S.dropOk?'drop':'dragend';}\n" +
        "fire(el,'pointerup',opts(0,0));fire(el,'mouseup',opts(0,0));\n" +
        "if(!S.moved&&!S.started){try{if(typeof el.click==='function')el.click();}catch(e){}r='click';}\n" +
        "window.__avDrag=null;return r;}\n" +
        "return 'none';}"

    /** `(px, py, W)` → 'default' | 'handled' | 'no-el'. */
    const val CONTEXT =
        "function(px,py,W){" + PT +
        "\nvar el=at();if(!el)return 'no-el';\n" +
        "fire(el,'pointerdown',opts(2,2));fire(el,'mousedown',opts(2,2));\n" +
        "fire(el,'pointerup',opts(2,0));fire(el,'mouseup',opts(2,0));\n" +
        "var ok=fire(el,'contextmenu',opts(2,0));\n" +
        // dispatchEvent returns false when the page called preventDefault,
        // i.e. the page handles the menu itself.
        "return ok?'default':'handled';}"

    /** `(px, py, W)` → 'dbl' | 'no-el'. Double-click + word select. */
    const val DBLCLICK =
        "function(px,py,W){" + PT +
        "\nvar el=at();if(!el)return 'no-el';\n" +
        "[1,2].forEach(function(n){fire(el,'mousedown',opts(0,1,{detail:n}));fire(el,'mouseup',opts(0,0,{detail:n}));fire(el,'click',opts(0,0,{detail:n}));});\n" +
        "fire(el,'dblclick',opts(0,0,{detail:2}));\n" +
        "try{var r=document.caretRangeFromPoint?document.caretRangeFromPoint(x,y):null;\n" +
        "if(r&&r.startContainer&&r.startContainer.nodeType===3){var t=r.startContainer.textContent,i=r.startOffset,a=i,b=i;\n" +
        "while(a>0&&/\\S/.test(t[a-1]))a--;while(b<t.length&&/\\S/.test(t[b]))b++;\n" +
        "var sel=window.getSelection(),rr=document.createRange();rr.setStart(r.startContainer,a);rr.setEnd(r.startContainer,b);sel.removeAllRanges();sel.addRange(rr);}}catch(e){}\n" +
        "return 'dbl';}"
}
