/*
 * Holds a fixed list of built-in page extensions, each with an id, name, description, default
 * on/off state and a JavaScript snippet. Each snippet is a self-invoking function that changes the
 * current document and returns a short marker string. The snippets hide ad elements, add a dark
 * inverting style, narrow and enlarge body text, or outline links.
 */
package com.norletia.pro.extensions

import com.norletia.pro.data.model.ExtensionItem

/**
 * A single shared object, so every caller reads the same defaults list.
 */
object ExtensionCatalog {

    /**
     * Of the four items, only adblock_lite starts enabled. trimIndent removes the shared leading
     * whitespace from each script. The dark script returns 'exists' when its style element is
     * already present, so running it again adds no second element.
     */
    val defaults: List<ExtensionItem> = listOf(
        ExtensionItem(
            id = "adblock_lite",
            name = "AdBlock Lite",
            description = "Hides common ad selectors on pages.",
            enabled = true,
            js = """
                (function(){
                  var sels=['.ads','.ad','.advert','.adsbygoogle','[id*="google_ads"]','iframe[src*="doubleclick"]'];
                  sels.forEach(function(s){ document.querySelectorAll(s).forEach(function(e){e.style.display='none';}); });
                  return 'adblock';
                })();
            """.trimIndent()
        ),
        ExtensionItem(
            id = "dark_reader",
            name = "Dark Reader (userscript)",
            description = "Forces a dark filter on light pages.",
            enabled = false,
            js = """
                (function(){
                  if(document.getElementById('norletia-dark')) return 'exists';
                  var s=document.createElement('style'); s.id='norletia-dark';
                  s.textContent='html{filter:invert(0.9) hue-rotate(180deg);} img,video,picture{filter:invert(1) hue-rotate(180deg);}';
                  document.documentElement.appendChild(s); return 'dark';
                })();
            """.trimIndent()
        ),
        ExtensionItem(
            id = "reader_focus",
            name = "Reader Focus",
            description = "Increases article readability.",
            enabled = false,
            js = """
                (function(){
                  document.body.style.maxWidth='720px';
                  document.body.style.margin='0 auto';
                  document.body.style.fontSize='18px';
                  document.body.style.lineHeight='1.7';
                  return 'reader';
                })();
            """.trimIndent()
        ),
        ExtensionItem(
            id = "link_hint",
            name = "Link Highlighter",
            description = "Outlines all hyperlinks.",
            enabled = false,
            js = """
                (function(){
                  document.querySelectorAll('a').forEach(function(a){a.style.outline='2px solid #2196F3';});
                  return 'links';
                })();
            """.trimIndent()
        )
    )
}
