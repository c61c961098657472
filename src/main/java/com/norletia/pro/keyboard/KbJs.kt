/*
 * Carries a JavaScript string that, once run in a page, links the keyboard to the page's text
 * fields over the NxtKbPort message port. Focus, pointer and focusout listeners track the current
 * editable element, descending through open shadow roots, and post its state: 'f:1' or 'f:0' for
 * whether it looks like a login field, 'b' when focus leaves editable fields, 'k:' with its Enter
 * action, and 'r:' with a JSON rect, value and caret. The port's 'on' and 'off' messages toggle
 * inputmode=none on non-login fields, keeping the page's own value in data-nxt-im so it can be
 * restored later. Any other message is parsed as a JSON list of edit ops and applied to the
 * focused field.
 */
package com.norletia.pro.keyboard

/**
 * Script injected into web pages for the keyboard. Over the NxtKbPort message port it reports the focused field (login and password fields
 * are flagged and keep their own input mode), its Enter action and its caret rect, suppresses the stock keyboard via inputmode=none while
 * the keyboard is on, and applies the edit ops the keyboard sends.
 */
object KbJs {
    /**
     * Ops use t 'i' to insert s, 'd' to delete n, 'b' to delete one, 'e' for Enter, 'm' to move by
     * n, and 'x' to blur and drop the tracked field, after which no rect is sent. Inserts into
     * value fields build the new string around the selection. They are skipped if the result would
     * pass maxLength or a beforeinput listener cancels them; otherwise the value is set through
     * the prototype setter and an input event is fired. A delete with a collapsed caret at 5 and
     * n=2 removes positions 3 and 4 and leaves the caret at 3. The window.__nxtKbJs flag keeps a
     * second injection from adding its listeners twice.
     */
    val JS = """
(function(){if(window.__nxtKbJs)return;window.__nxtKbJs=1;var P=window.NxtKbPort;if(!P)return;var on=false,cur=null;
var NON={button:1,submit:1,checkbox:1,radio:1,file:1,range:1,color:1,image:1,reset:1,hidden:1,date:1,time:1,'datetime-local':1,month:1,week:1,select:1};
function ed(e){if(!e||!e.tagName)return false;var t=e.tagName;if(t==='TEXTAREA')return !e.disabled&&!e.readOnly;
 if(t==='INPUT'){var ty=(e.type||'text').toLowerCase();return !NON[ty]&&!e.disabled&&!e.readOnly;}return !!e.isContentEditable;}
function deep(a){try{while(a&&a.shadowRoot&&a.shadowRoot.activeElement)a=a.shadowRoot.activeElement;}catch(x){}return a;}
function pw(e){return !!(e&&e.tagName==='INPUT'&&(e.type||'').toLowerCase()==='password');}
function auth(e){try{if(!e||e.tagName!=='INPUT')return false;if(pw(e))return true;var ty=(e.type||'').toLowerCase(),ac=(e.getAttribute('autocomplete')||'').toLowerCase(),nm=((e.name||'')+' '+(e.id||'')).toLowerCase();
 if(ty==='email'||/username|email|current-password|new-password|one-time-code/.test(ac)||/user|login|email|otp|passw|signin/.test(nm))return true;
 var f=e.form||(e.closest&&e.closest('form'));return !!(f&&f.querySelector('input[type=password]'));}catch(x){return false;}}
function mark(e){if(!e||!e.setAttribute)return;try{if(on&&!auth(e)){if(!e.hasAttribute('data-nxt-im'))e.setAttribute('data-nxt-im',e.getAttribute('inputmode')||'');e.setAttribute('inputmode','none');}
 else if(e.hasAttribute('data-nxt-im')){var o=e.getAttribute('data-nxt-im');o?e.setAttribute('inputmode',o):e.removeAttribute('inputmode');e.removeAttribute('data-nxt-im');}}catch(x){}}
function seen(e){cur=e;mark(e);}
P.onmessage=function(ev){var d=ev.data;if(d==='on'||d==='off'){on=d==='on';if(cur){mark(cur);if(on&&deep(document.activeElement)===cur)setTimeout(function(){try{var r=cur.getBoundingClientRect();if(r.bottom>innerHeight||r.top<0)cur.scrollIntoView({block:'nearest'});rect(cur);}catch(x){}},300);}return;}
 try{apply(JSON.parse(d));}catch(x){}};
try{P.postMessage('hello');}catch(x){}
function tell(e){try{P.postMessage(e?('f:'+(auth(e)?1:0)):'b');}catch(x){}if(e){try{P.postMessage('k:'+hint(e));}catch(x){}setTimeout(function(){rect(e);},0);}}
/* 3.9.77 (t524u): what Enter does in this field -> the NxT keyboard's action key label (Go / Search / Next / Done / Send / Enter) */
function fields(f){var o=[];try{var q=(f||document).querySelectorAll('input,textarea,select');for(var i=0;i<q.length;i++){var x=q[i];if(x.tagName==='SELECT'||ed(x)){var r=x.getBoundingClientRect();if(r.width>0&&r.height>0)o.push(x);}}}catch(e){}return o;}
function nextField(e){var o=fields(e.form||null),i=o.indexOf(e);return i>=0&&i<o.length-1?o[i+1]:null;}
function hint(e){try{var h=String(e.enterKeyHint||e.getAttribute('enterkeyhint')||'').toLowerCase();if(/^(go|search|next|done|send|previous|enter)$/.test(h))return h;
 if(e.tagName==='TEXTAREA'||e.isContentEditable)return 'enter';var ty=(e.type||'text').toLowerCase();if(ty==='search')return 'search';if(ty==='url')return 'go';
 var nm=((e.name||'')+' '+(e.id||'')).toLowerCase(),lb=((e.getAttribute('placeholder')||'')+' '+(e.getAttribute('aria-label')||'')+' '+(e.getAttribute('title')||'')).toLowerCase();
 if(e.getAttribute('role')==='searchbox'||(e.closest&&e.closest('[role=search],form[action*=search]'))||/^(q|s|query|search|search_query|keyword|keywords|k|wd|text)$/.test(e.name||'')||/search/.test(nm)||/search|খুঁজ|সার্চ/.test(lb))return 'search';
 if(e.form){var n=nextField(e);if(n&&n.tagName!=='SELECT'&&(n.type||'').toLowerCase()!=='submit')return 'next';}return 'go';}catch(x){return 'enter';}}
function rect(e){try{if(!e)return;var r=e.getBoundingClientRect(),v,s;if(e.isContentEditable){v=String(e.innerText||'').slice(-200);s=v.length;}else{v=String(e.value||'');s=sel(e)[1];}
 P.postMessage('r:'+JSON.stringify({t:r.top,b:r.bottom,vw:innerWidth,vh:innerHeight,v:pw(e)?v.replace(/./g,'*'):v,s:s,p:pw(e)}));}catch(x){}}
document.addEventListener('pointerdown',function(ev){var t=ev.composedPath?ev.composedPath()[0]:ev.target;if(ed(t)){seen(t);if(on&&document.activeElement===t)tell(t);}},true);
document.addEventListener('focusin',function(ev){var t=ev.composedPath?ev.composedPath()[0]:ev.target;if(ed(t)){seen(t);tell(t);}},true);
document.addEventListener('focusout',function(){setTimeout(function(){var a=deep(document.activeElement);if(a&&(a.tagName==='IFRAME'||a.tagName==='FRAME'))return;
 if(!ed(a))tell(null);},0);},true);
var rq=0;document.addEventListener('scroll',function(){if(!on||rq||!cur||deep(document.activeElement)!==cur)return;rq=1;setTimeout(function(){rq=0;rect(cur);},150);},true);
function target(){var a=deep(document.activeElement);if(ed(a))return a;return cur&&document.contains(cur)?cur:null;}
function nset(el,v){var pr=el.tagName==='TEXTAREA'?HTMLTextAreaElement.prototype:HTMLInputElement.prototype;var d=Object.getOwnPropertyDescriptor(pr,'value');
 if(d&&d.set)d.set.call(el,v);else el.value=v;}
function sel(el){try{var s=el.selectionStart,e=el.selectionEnd;if(typeof s==='number')return [s,e];}catch(x){}var n=String(el.value||'').length;return [n,n];}
function caret(el,p){try{el.setSelectionRange(p,p);}catch(x){}}
function fire(el,type,data){try{el.dispatchEvent(new InputEvent('input',{bubbles:true,inputType:type,data:data}));}catch(x){el.dispatchEvent(new Event('input',{bubbles:true}));}}
function key(el,k,code){var o={key:k,code:k==='Enter'?'Enter':'',keyCode:code,which:code,bubbles:true,cancelable:true};var ok=el.dispatchEvent(new KeyboardEvent('keydown',o));
 el.dispatchEvent(new KeyboardEvent('keypress',o));el.dispatchEvent(new KeyboardEvent('keyup',o));return ok;}
function ins(el,s){if(el.isContentEditable){document.execCommand(s==='\n'?'insertLineBreak':'insertText',false,s==='\n'?null:s);return;}
 var v=String(el.value||''),r=sel(el),ml=el.maxLength>0?el.maxLength:-1;var nv=v.slice(0,r[0])+s+v.slice(r[1]);if(ml>=0&&nv.length>ml)return;
 try{if(el.dispatchEvent(new InputEvent('beforeinput',{bubbles:true,cancelable:true,inputType:'insertText',data:s}))===false)return;}catch(x){}
 nset(el,nv);caret(el,r[0]+s.length);fire(el,'insertText',s);}
function del(el,n){if(el.isContentEditable){try{var g=window.getSelection();if(g.rangeCount&&!g.isCollapsed){document.execCommand('delete',false,null);return;}if(g.rangeCount&&g.isCollapsed){var rg=g.getRangeAt(0),nd=rg.startContainer,of=rg.startOffset;
 if(nd.nodeType===3&&of>=n){var r2=document.createRange();r2.setStart(nd,of-n);r2.setEnd(nd,of);g.removeAllRanges();g.addRange(r2);document.execCommand('delete',false,null);return;}}}catch(x){}
 for(var i=0;i<n;i++)document.execCommand('delete',false,null);return;}
 var v=String(el.value||''),r=sel(el),a=r[0],b=r[1];if(a===b){a=Math.max(0,a-n);}if(a===b)return;
 nset(el,v.slice(0,a)+v.slice(b));caret(el,a);fire(el,'deleteContentBackward',null);}
function enter(el){var h=hint(el);if(el.tagName==='TEXTAREA'||el.isContentEditable){if(h==='send'&&!key(el,'Enter',13))return;ins(el,'\n');return;}
 if(!key(el,'Enter',13))return;if(h==='next'||h==='previous'){var o=fields(el.form||null),i=o.indexOf(el),n=o[h==='next'?i+1:i-1];if(i>=0&&n){try{n.focus();}catch(x){}return;}}
 if(h==='done'&&!el.form){try{el.blur();}catch(x){}return;}var f=el.form;if(f){try{f.requestSubmit?f.requestSubmit():f.submit();}catch(x){var b=f.querySelector('[type=submit],button:not([type])');b&&b.click();}}}
function mv(el,n){if(el.isContentEditable){try{var s=window.getSelection();for(var k=0;k<Math.abs(n);k++)s.modify('move',n<0?'backward':'forward','character');}catch(x){}return;}
 var r=sel(el),p=Math.max(0,Math.min(String(el.value||'').length,(n<0?r[0]:r[1])+n));caret(el,p);}
function apply(ops){var el=target();if(!el)return;for(var i=0;i<ops.length;i++){var o=ops[i];
 if(o.t==='i')ins(el,o.s);else if(o.t==='d')del(el,o.n);else if(o.t==='b')del(el,1);else if(o.t==='e')enter(el);else if(o.t==='m')mv(el,o.n);else if(o.t==='x'){try{el.blur();}catch(x){}try{var a=deep(document.activeElement);if(a&&a!==document.body&&a.blur)a.blur();}catch(x){}cur=null;return;}}rect(el);}
})();
"""
}
