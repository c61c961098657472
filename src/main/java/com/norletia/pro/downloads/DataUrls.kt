package com.norletia.pro.downloads

import android.content.Context
import java.io.File
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Tratamento de `data:` URLs.
 */
object DataUrls {

    /** Decodifica uma `data:` URL em (mime, bytes). O mime cai para `text/plain`
     *  quando ausente ou inválido. Null se não for `data:` ou se a decodificação falhar. */
    fun decode(url: String): Pair<String, ByteArray>? {
        if (!url.startsWith("data:", true)) return null
        val comma = url.indexOf(',')
        if (comma < 0) return null
        // Index 5 skips "data:"; the media type and flags sit before the first comma.
        val meta = url.substring(5, comma)
        val payload = url.substring(comma + 1)
        val parts = meta.split(';')
        val mime = parts.firstOrNull()?.trim()?.takeIf { it.contains('/') } ?: "text/plain"
        val b64 = parts.drop(1).any { it.trim().equals("base64", true) }
        return runCatching {
            val bytes = if (b64) {
                // "+" is escaped first so URLDecoder keeps it instead of turning it into a space;
                // leftover spaces are restored to "+", and the MIME decoder skips line breaks.
                val raw = URLDecoder.decode(payload.replace("+", "%2B"), "UTF-8").replace(' ', '+')
                Base64.getMimeDecoder().decode(raw)
            } else {
                // Any charset parameter is ignored; the decoded text is stored as UTF-8.
                URLDecoder.decode(payload.replace("+", "%2B"), "UTF-8").toByteArray()
            }
            mime to bytes
        }.getOrNull()
    }

    /** Grava o conteúdo de uma data: url em `cacheDir/captured` e devolve um
     *  [DownloadPrompt.Option] local. A extensão vem do mime ou, sem ele, das
     *  assinaturas do arquivo. Null quando [url] não é uma data: url válida. */
    fun toCacheFile(ctx: Context, url: String): DownloadPrompt.Option? {
        val (mime, bytes) = decode(url) ?: return null
        val dir = File(ctx.cacheDir, "captured").apply { mkdirs() }
        // Twelve UUID characters: eight hex digits, a dash and three more.
        val file = File(dir, java.util.UUID.randomUUID().toString().take(12))
        file.writeBytes(bytes)
        val ext = DlNames.extForMime(mime) ?: DlNames.sniff(DlNames.head(file)) ?: ""
        // With no extension found, the label falls back to "File".
        return DownloadPrompt.Option(
            ext.uppercase().ifBlank { "File" }, "file://${file.absolutePath}",
            "local", mime, ext, 0, file.length(), "", file.absolutePath,
        )
    }

    /** JS that reads a page-local `blob:` (createObjectURL) in 384 KB base64
     *  chunks into [NorletiaBridge.blobChunk], or reports failure via
     *  [NorletiaBridge.blobError]. Blobs already stored in `window.__avBlobs`
     *  are served from there without a fetch. */
    fun blobReadJs(token: String, blobUrl: String): String = buildString {
        append("(function(){")
        // JSONObject.quote turns token and URL into escaped JS string literals.
        append("var T=").append(JSONObject.quote(token)).append(",U=").append(JSONObject.quote(blobUrl)).append(";")
        append("function E(m){try{NorletiaBridge.blobError(T,String(m));}catch(e){}}")
        // Each chunk is read only after the previous one loaded, so seq arrives in order; an empty
        // blob yields one empty chunk with seq 0 and last true.
        append("try{var K=window.__avBlobs&&window.__avBlobs[U];(K?Promise.resolve(K):fetch(U).then(function(r){return r.blob();}))")
        // 384 KiB per chunk — a multiple of 3, so each base64 chunk needs no '=' padding mid-stream.
        .append(".then(function(b){var CH=393216,off=0,seq=0,mt=b.type||'';if(!b.size){NorletiaBridge.blobChunk(T,0,'',true,mt);return;}")
        .append("function nx(){var fr=new FileReader();fr.onload=function(){var d=String(fr.result),i=d.indexOf(',');off+=CH;var last=off>=b.size;")
        .append("AviansBridge.blobChunk(T,seq++,i>=0?d.slice(i+1):'',last,mt);if(!last)nx();};")
        .append("fr.onerror=function(){E('read failed');};fr.readAsDataURL(b.slice(off,off+CH));}nx();")
        .append("}).catch(function(e){E(e&&e.message||e);});")
        .append("}catch(e){E(e&&e.message||e);}")
        append("})();")
    }
}
