package com.norletia.pro.browser

import org.json.JSONObject

/**
 * JS for tap-to-hide overlay removal: tap a popup / cookie banner / sticky bar
 * to hide it, and re-apply saved selectors so the block sticks after a reload.
 *
 * The picker is reversible (it toggles event listeners + a fixed highlight box).
 */
object BlockAreaScripts {

    /** Turn the tap-to-delete picker ON. Reports a picked selector via NorletiaBridge. */
    val START = """
(function(){
  if(window.__norletiaPicker) return 'already';
  window.__norletiaPicker=true;
  var box=document.createElement('div');
  box.id='__norletia_pick_box';
  box.style.cssText='position:fixed;pointer-events:none;z-index:2147483647;border:2px solid #E53935;background:rgba(229,57,53,.15);border-radius:3px;display:none;';
  document.documentElement.appendChild(box);
  function sel(el){
    if(!el||el.nodeType!==1) return '';
    if(el.id && /^[A-Za-z][\w-]*$/.test(el.id)) return '#'+el.id;
    var parts=[];
    while(el && el.nodeType===1 && el!==document.body && parts.length<5){
      var p=el.tagName.toLowerCase();
      if(el.id && /^[A-Za-z][\w-]*$/.test(el.id)){ parts.unshift('#'+el.id); break; }
      var cls=(el.getAttribute('class')||'').trim().split(/\s+/).filter(function(c){return /^[A-Za-z][\w-]*$/.test(c);}).slice(0,2);
      if(cls.length) p+='.'+cls.join('.');
      var par=el.parentElement;
      if(par){ var sib=Array.prototype.filter.call(par.children,function(c){return c.tagName===el.tagName;}); if(sib.length>1) p+=':nth-of-type('+(sib.indexOf(el)+1)+')'; }
      parts.unshift(p); el=par;
    }
    return parts.join(' > ');
  }
  function hl(e){
    var t=e.touches?e.touches[0]:e; var el=document.elementFromPoint(t.clientX,t.clientY);
    if(!el||el===document.body||el===document.documentElement) { box.style.display='none'; return; }
    var r=el.getBoundingClientRect();
    box.style.display='block'; box.style.left=r.left+'px'; box.style.top=r.top+'px'; box.style.width=r.width+'px'; box.style.height=r.height+'px';
  }
  function pick(e){
    if(!window.__norletiaPicker) return;
    e.preventDefault(); e.stopPropagation(); e.stopImmediatePropagation();
    var el=document.elementFromPoint(e.clientX,e.clientY);
    if(!el||el===document.body||el===document.documentElement) return;
    var s=sel(el); if(!s) return;
    el.setAttribute('data-norletia-hidden','1'); el.style.setProperty('display','none','important');
    box.style.display='none';
    if(window.NorletiaBridge&&NorletiaBridge.onBlockSelector) NorletiaBridge.onBlockSelector(s);
  }
  window.__norletiaPickHandlers={move:hl,click:pick};
  document.addEventListener('mousemove',hl,true);
  document.addEventListener('touchstart',hl,{capture:true,passive:true});
  document.addEventListener('click',pick,true);
  return 'picker-on';
})();
""".trimIndent()

    /** Turn the tap-to-delete picker OFF. */
    val STOP = """
(function(){
  window.__norletiaPicker=false;
  var h=window.__norletiaPickHandlers;
  if(h){ document.removeEventListener('mousemove',h.move,true); document.removeEventListener('touchstart',h.move,true); document.removeEventListener('click',h.click,true); }
  window.__norletiaPickHandlers=null;
  var b=document.getElementById('__norletia_pick_box'); if(b) b.remove();
  return 'picker-off';
})();
""".trimIndent()

    /** Re-inject saved block selectors as a single <style> (idempotent). */
    fun applyCss(css: String): String = """
            (function(){
              var s=document.getElementById('__norletia_block_css');
              if(!s){ s=document.createElement('style'); s.id='__norletia_block_css'; (document.head||document.documentElement).appendChild(s); }
              s.textContent=${JSONObject.quote(css)};
              return 'css';
            })();
        """.trimIndent()

    /** Build a hide-CSS block from a list of selectors. */
    fun cssFor(selectors: List<String>): String =
        selectors.filter { it.isNotBlank() }.joinToString("\n") { "$it{display:none !important;}" }

    /** Recover individual selectors back out of a stored CSS block (one selector per line). */
    fun selectorsFromCss(css: String): List<String> =
        css.lines().mapNotNull { it.substringBefore("{display:none").trim().takeIf { s -> s.isNotEmpty() } }

    /** Undo: remove the injected style + data attr + reveal hidden nodes. */
    val RESET = """
(function(){
  var s=document.getElementById('__norletia_block_css'); if(s) s.remove();
  document.querySelectorAll('[data-norletia-hidden]').forEach(function(el){ el.style.removeProperty('display'); el.removeAttribute('data-norletia-hidden'); });
  return 'reset';
})();
""".trimIndent()
}
