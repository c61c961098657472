package com.norletia.pro.downloads

import com.norletia.pro.music.YtAudio
import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONTokener

object EmbeddedVideo {

    /**
     * Walks the live document and collects visible YouTube references (videos
     * inside YouTube links, embed iframes, data-vid cards, watch/shorts links)
     * with a nearby title, returning up to 24 of them as a JSON string.
     */
    const val FIND_JS = """(function(){try{var r=[];function vis(e){var b=e.getBoundingClientRect();return b.width>30&&b.height>30&&b.bottom>0&&b.top<innerHeight;}
function ttl(e){try{var h=e.closest('[data-vid],a,div');var x=h&&(h.getAttribute('aria-label')||((h.querySelector('h3,[role=heading]')||{}).innerText)||'');return (x||'').trim().slice(0,160);}catch(z){return '';}}
document.querySelectorAll('video').forEach(function(v){if(!vis(v))return;var a=v.closest('a[href*="youtube.com/watch"],a[href*="youtu.be/"],[data-vid]');
 if(a)r.push({u:a.getAttribute('data-vid')?'https://www.youtube.com/watch?v='+a.getAttribute('data-vid'):a.href,t:ttl(a)});});
document.querySelectorAll('iframe[src*="youtube.com/embed/"],iframe[src*="youtube-nocookie.com/embed/"]').forEach(function(f){if(vis(f))r.push({u:f.src,t:f.title||''});});
document.querySelectorAll('[data-vid]').forEach(function(e){if(vis(e))r.push({u:'https://www.youtube.com/watch?v='+e.getAttribute('data-vid'),t:ttl(e)});});
document.querySelectorAll('a[href*="youtube.com/watch"],a[href*="youtu.be/"],a[href*="youtube.com/shorts/"]').forEach(function(a){if(vis(a))r.push({u:a.href,t:ttl(a)});});
return JSON.stringify(r.slice(0,24));}catch(e){return '[]';}})()"""

    /** First candidate that carries a real video id, as a canonical watch URL.
     *  Redirector links are unwrapped first so the actual video id is found. */
    fun pick(evalResult: String?): Pair<String, String>? {
        // Any parse failure yields null instead of throwing.
        return runCatching {
            // The raw result is a JSON string literal wrapping the array text, so it is decoded
            // once. A literal "null" or a non-string value becomes an empty array.
            val json = evalResult
                ?.let { if (it == "null") "[]" else (JSONTokener(it).nextValue() as? String) }
                ?: "[]"
            val arr = JSONArray(json)
            (0 until arr.length()).asSequence()
                .mapNotNull { arr.optJSONObject(it) }
                .mapNotNull { o ->
                    val u = unwrap(o.optString("u"))
                    val id = YtAudio.videoId(u)
                    // Candidates are checked in script order: videos, iframes, data-vid cards,
                    // then links. Anything without an 11-character id of this alphabet is skipped.
                    if (id.matches(Regex("[A-Za-z0-9_-]{11}")))
                        "https://www.youtube.com/watch?v=$id" to cleanTitle(o.optString("t")) else null
                }
                .firstOrNull()
        }.getOrNull()
    }

    /** Unwrap Google's "/url" redirector ("q" or "url" param) down to the real
     *  destination so video-id detection works on the real link. Other URLs
     *  pass through unchanged. */
    fun unwrap(u: String): String = runCatching {
        // A malformed URI throws here, and getOrDefault then returns the input unchanged.
        val uri = URI(u)
        // Relative or opaque URIs have no host and pass through untouched.
        val host = uri.host.orEmpty()
        if (host.contains("google.") && uri.path == "/url")
            (uri.rawQuery.orEmpty().split('&').map { it.substringBefore('=') to it.substringAfter('=', "") }
                .firstOrNull { it.first == "q" || it.first == "url" }?.second
                ?.let { URLDecoder.decode(it, "UTF-8") })
                ?.takeIf { it.isNotBlank() } ?: u else u
    }.getOrDefault(u)

    /** Strip a trailing search-engine/site suffix (" - Google", " | YouTube", …)
     *  from a title. */
    fun cleanTitle(t: String): String =
        t.replace(
            Regex("""\s*[-–—|]\s*(Google Search|Google|Bing|DuckDuckGo|YouTube)\s*$""",
                RegexOption.IGNORE_CASE),
            "").trim()
}
