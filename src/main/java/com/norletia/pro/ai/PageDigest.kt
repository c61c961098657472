/*
 * Builds a text summary of a web page in two stages: the JS script runs inside the page and
 * gathers metadata, headings, main text, links, images, forms, tables, lists, media elements,
 * video details and any selection into one JSON string, capping each section in count and length.
 * Main text comes from article, main or a role=main element, and falls back to the whole body when
 * that text is under 800 characters. If the script throws, it still returns JSON with error, url,
 * title and text. format then parses the JSON with opt defaults and renders Markdown-style
 * sections, omitting empty ones, returning Info beside the text.
 */
package com.norletia.pro.ai

import org.json.JSONArray
import org.json.JSONObject

/**
 * Rich, read-only page digest — pulls headings, links, images, forms, structured tables/lists, meta,
 * main text and media state into one JSON string.
 */
object PageDigest {

    /** Collects a compact structured digest of the current page. Never mutates the page. */
    val JS = """
        (function(){try{
        var L=function(s,n){s=(s||'').replace(/\s+/g,' ').trim();return s.length>n?s.slice(0,n)+'…':s;};
        var vis=function(e){try{var r=e.getBoundingClientRect();var cs=getComputedStyle(e);return cs.display!=='none'&&cs.visibility!=='hidden'&&(r.width>0||r.height>0);}catch(x){return true;}};
        var q=function(s){var e=document.querySelector(s);return e?(e.getAttribute('content')||e.innerText||e.textContent||'').trim():'';};
        var abs=function(u){try{return new URL(u,location.href).href;}catch(x){return u||'';}};
        var o={url:location.href,title:document.title||'',lang:document.documentElement.lang||''};
        o.description=q('meta[name="description"]')||q('meta[property="og:description"]');
        o.siteName=q('meta[property="og:site_name"]');o.author=q('meta[name="author"]');
        o.published=q('meta[property="article:published_time"]')||q('time[datetime]');
        var hs=[];document.querySelectorAll('h1,h2,h3,h4').forEach(function(h){if(hs.length<80&&vis(h)){var t=L(h.innerText,160);if(t)hs.push(h.tagName.toLowerCase()+': '+t);}});o.headings=hs;
        var main=document.querySelector('article')||document.querySelector('main')||document.querySelector('[role=main]')||document.body;
        o.text=((main&&main.innerText)||'').replace(/[ \t\u00A0]+/g,' ').replace(/\n{3,}/g,'\n\n').trim().slice(0,26000);
        if(main!==document.body&&document.body&&o.text.length<800){o.text=((document.body.innerText)||'').replace(/[ \t\u00A0]+/g,' ').replace(/\n{3,}/g,'\n\n').trim().slice(0,26000);}
        var ls=[],seen={};document.querySelectorAll('a[href]').forEach(function(a){if(ls.length>=120)return;var h=a.getAttribute('href')||'';if(/^(javascript:|#)/i.test(h))return;var t=L(a.innerText||a.getAttribute('aria-label')||a.title||'',90);if(!t)return;var u=abs(h);var k=t+'|'+u;if(seen[k])return;seen[k]=1;ls.push(t+' -> '+u.slice(0,200));});o.links=ls;
        var im=[];document.querySelectorAll('img').forEach(function(i){if(im.length>=50)return;var w=i.naturalWidth||i.width;if(w&&w<48)return;var a=L(i.alt||i.title||i.getAttribute('aria-label')||'',140);var c='';var f=i.closest('figure');if(f){var fc=f.querySelector('figcaption');if(fc)c=L(fc.innerText,160);}im.push((a||'(no alt)')+(c?' — caption: '+c:'')+' ['+abs(i.currentSrc||i.src).slice(0,160)+']');});o.images=im;
        var fs=[];document.querySelectorAll('form').forEach(function(f,fi){if(fs.length>=10)return;var fl=[];f.querySelectorAll('input,select,textarea,button').forEach(function(e){if(fl.length>=30)return;var ty=(e.type||e.tagName).toLowerCase();if(ty==='hidden')return;var lb='';if(e.id){var l=document.querySelector('label[for="'+e.id+'"]');if(l)lb=l.innerText;}if(!lb){var pl=e.closest('label');if(pl)lb=pl.innerText;}lb=L(lb||e.getAttribute('aria-label')||e.placeholder||e.name||e.value||e.innerText||'',80);var x=e.tagName.toLowerCase()==='select'?' options: '+Array.prototype.slice.call(e.options,0,12).map(function(op){return L(op.text,30);}).join(', '):'';fl.push(ty+(lb?' "'+lb+'"':'')+(e.required?' (required)':'')+x);});fs.push({name:L(f.getAttribute('aria-label')||f.getAttribute('name')||f.getAttribute('id')||('form '+(fi+1)),60),action:abs(f.getAttribute('action')||'').slice(0,160),method:(f.getAttribute('method')||'get').toUpperCase(),fields:fl});});o.forms=fs;
        var ts=[];document.querySelectorAll('table').forEach(function(t){if(ts.length>=8)return;var rows=[];t.querySelectorAll('tr').forEach(function(r){if(rows.length>=25)return;var cells=[];r.querySelectorAll('th,td').forEach(function(c){if(cells.length<10)cells.push(L(c.innerText,60));});if(cells.join('').trim())rows.push(cells.join(' | '));});if(rows.length){var cap=t.querySelector('caption');ts.push({caption:cap?L(cap.innerText,120):'',rows:rows});}});o.tables=ts;
        var lists=[];document.querySelectorAll('ul,ol').forEach(function(u){if(lists.length>=6||u.closest('nav,header,footer'))return;var it=[];u.querySelectorAll(':scope>li').forEach(function(li){if(it.length<15)it.push(L(li.innerText,120));});if(it.length>=3)lists.push(it);});o.lists=lists;
        var h=location.hostname,yt=/(^|\.)youtube\.com$|youtu\.be$/.test(h);var md=[];
        document.querySelectorAll('video,audio').forEach(function(v){if(md.length>=6)return;md.push({kind:v.tagName.toLowerCase(),src:abs(v.currentSrc||v.src||'').slice(0,160),duration:isFinite(v.duration)?Math.round(v.duration):0,time:Math.round(v.currentTime||0),playing:!v.paused&&!v.ended,title:L(v.getAttribute('title')||v.getAttribute('aria-label')||'',120)});});
        o.media=md;
        o.video={title:L(q('h1.ytd-watch-metadata')||q('#title h1')||q('.slim-video-information-title')||(yt?q('meta[property="og:title"]'):'')||q('meta[property="og:video:title"]'),300),
        channel:L(yt?(q('ytd-channel-name#channel-name a')||q('#owner #channel-name a')||q('.slim-owner-channel-name')||q('ytm-slim-owner-renderer .yt-core-attributed-string')||q('link[itemprop="name"]')):'',160),
        description:((yt?(q('#description-inline-expander')||q('ytd-text-inline-expander')||q('.expandable-video-description-body-main')||q('ytm-expandable-video-description-body-renderer')):'')||(md.length?q('meta[property="og:description"]'):'')).slice(0,5000),
        isVideo:!!(yt&&/\/(watch|shorts|live)/.test(location.pathname)||q('meta[property="og:type"]').indexOf('video')===0||md.some(function(m){return m.kind==='video'&&m.duration>0;}))};
        var sel=String(window.getSelection()||'');if(sel)o.selection=sel.slice(0,3000);
        return JSON.stringify(o);}catch(e){return JSON.stringify({error:String(e),url:location.href,title:document.title,text:((document.body&&document.body.innerText)||'').slice(0,26000)});}})()
    """.trimIndent()

    /**
     * Collects up to max entries as strings and skips blank ones; a null array gives an empty
     * list. The cap counts positions, not kept items: with max 3 and ["a","","b","c"] the result
     * is [a, b].
     */
    private fun JSONArray?.strings(max: Int): List<String> {
        if (this == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until minOf(length(), max)) {
            val s = optString(i)
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }

    /** Formats the digest JSON into a stable text block. Returns digest text and page metadata. */
    fun format(json: String): Pair<String, Info> {
        // Blank or malformed input falls back to an empty object, so every later lookup sees
        // defaults and the result may be empty text with empty title and url.
        val o = runCatching { JSONObject(json.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        val url = o.optString("url")
        val title = o.optString("title")
        // A missing video object becomes an empty one, so isVideo defaults to false and its string
        // lookups return empty.
        val v = o.optJSONObject("video") ?: JSONObject()
        val isVideo = v.optBoolean("isVideo")
        val b = StringBuilder()
        // Appends "label: value" only for non-blank values, trimming the value; f("Site", " News
        // ") adds "Site: News".
        fun f(label: String, value: String) { if (value.isNotBlank()) b.append(label).append(": ").append(value.trim()).append('\n') }
        f("Title", title); f("URL", url); f("Site", o.optString("siteName")); f("Language", o.optString("lang"))
        f("Author", o.optString("author")); f("Published", o.optString("published"))
        // The script does not limit the description, so it is cut to 1000 characters here.
        f("Description", o.optString("description").take(1000))
        // The Video section appears when the page is judged a video, or when a video title was
        // found even without that flag.
        if (isVideo || v.optString("title").isNotBlank()) {
            b.append("\n## Video\n")
            f("Video title", v.optString("title")); f("Channel", v.optString("channel"))
            // Video description is capped again at 5000 characters, the same limit as the script's
            // slice.
            v.optString("description").takeIf { it.isNotBlank() }?.let { b.append("Video description:\n").append(it.take(5000)).append('\n') }
        }
        // takeIf skips the header for an empty media array. Duration and time are rounded seconds
        // from the script, where duration 0 stands for a non-finite length and is not printed.
        o.optJSONArray("media")?.takeIf { it.length() > 0 }?.let { ma ->
            b.append("\n## Media elements\n")
            for (i in 0 until minOf(ma.length(), 6)) {
                val m = ma.optJSONObject(i) ?: continue
                b.append("- ").append(m.optString("kind"))
                m.optString("title").takeIf { it.isNotBlank() }?.let { b.append(" \"").append(it).append('"') }
                if (m.optInt("duration") > 0) b.append(", ").append(m.optInt("duration")).append(" s long")
                // The position is printed only while the element is playing, e.g. "- video, 300 s
                // long, playing at 42 s".
                if (m.optBoolean("playing")) b.append(", playing at ").append(m.optInt("time")).append(" s")
                // Only sources starting with "http" are shown, so blob or data URLs and empty
                // values are left out.
                m.optString("src").takeIf { it.startsWith("http") }?.let { b.append(" [").append(it).append(']') }
                b.append('\n')
            }
        }
        o.optString("selection").takeIf { it.isNotBlank() }?.let { b.append("\n## Text the user selected\n").append(it.take(3000)).append('\n') }
        // Headings arrive from the script as "h2: text" strings and at most 80 are listed.
        o.optJSONArray("headings").strings(80).takeIf { it.isNotEmpty() }?.let { b.append("\n## Headings (outline)\n"); it.forEach { h -> b.append("- ").append(h).append('\n') } }
        o.optJSONArray("tables")?.let { ta ->
            if (ta.length() > 0) b.append("\n## Tables\n")
            // Tables are numbered by array position, so a non-object entry skipped by continue
            // leaves a gap; a caption appends " — caption", as in "Table 2 — Prices:".
            for (i in 0 until minOf(ta.length(), 8)) {
                val t = ta.optJSONObject(i) ?: continue
                b.append("Table ").append(i + 1).append(t.optString("caption").takeIf { it.isNotBlank() }?.let { " — $it" } ?: "").append(":\n")
                // The script already joined each row's cells with " | "; rows are indented two
                // spaces under their table line.
                t.optJSONArray("rows").strings(25).forEach { r -> b.append("  ").append(r).append('\n') }
            }
        }
        o.optJSONArray("forms")?.let { fo ->
            if (fo.length() > 0) b.append("\n## Forms\n")
            for (i in 0 until minOf(fo.length(), 10)) {
                val fm = fo.optJSONObject(i) ?: continue
                // Each form renders like "- login (POST → target): email "Email"; password", and
                // the arrow part is dropped when action is blank.
                b.append("- ").append(fm.optString("name")).append(" (").append(fm.optString("method"))
                    .append(fm.optString("action").takeIf { it.isNotBlank() }?.let { " → $it" } ?: "").append("): ")
                b.append(fm.optJSONArray("fields").strings(30).joinToString("; ")).append('\n')
            }
        }
        o.optJSONArray("lists")?.let { lo ->
            if (lo.length() > 0) b.append("\n## Lists\n")
            for (i in 0 until minOf(lo.length(), 6)) {
                // Each list becomes one line with items joined by " • "; an entry that is not an
                // array gives an empty "- " line.
                b.append("- ").append(lo.optJSONArray(i).strings(15).joinToString(" • ")).append('\n')
            }
        }
        // Image entries already carry alt text, optional caption and source in brackets from the
        // script; up to 50 are listed.
        o.optJSONArray("images").strings(50).takeIf { it.isNotEmpty() }?.let { b.append("\n## Images (alt text / caption [src])\n"); it.forEach { s -> b.append("- ").append(s).append('\n') } }
        // Links arrive deduplicated by text and target, as "text -> url"; up to 120 are listed.
        o.optJSONArray("links").strings(120).takeIf { it.isNotEmpty() }?.let { b.append("\n## Links (text -> target)\n"); it.forEach { s -> b.append("- ").append(s).append('\n') } }
        // Page text, limited to 26000 characters by the script, is appended last and is not
        // shortened here.
        o.optString("text").takeIf { it.isNotBlank() }?.let { b.append("\n## Page text\n").append(it).append('\n') }
        // trim removes the leading newline of the first section header when no metadata lines were
        // written.
        return b.toString().trim() to Info(title, url, isVideo)
    }

    /**
     * Metadata returned with the digest text; isVideo mirrors the script's video.isVideo flag and
     * is false when that field is missing.
     */
    data class Info(val title: String, val url: String, val isVideo: Boolean)
}
