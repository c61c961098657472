/*
 * Stores request bodies that a page script captures, so that a later lookup can recover them.
 * SHIM_JS wraps fetch, XMLHttpRequest and form submission, and sends each body through Bridge into
 * put before the request goes out. fetch and XMLHttpRequest bodies are stored under a random id,
 * which is also sent in the HEADER request header; form bodies are stored under their method and
 * URL. take finds an entry by that header value if present, otherwise by method and URL, and
 * removes it, so each body is returned at most once. Both maps are shared state guarded by the
 * object's lock and are pruned by age and size.
 */
package com.norletia.pro.tor

import android.util.Base64
import android.webkit.JavascriptInterface

object TorPost {

    /**
     * take matches this header name ignoring case, while the script sets it with this exact
     * spelling.
     */
    const val HEADER = "X-Nxt-Body"

    /**
     * Larger bodies are refused outright by put rather than truncated.
     */
    const val MAX_BYTES = 16 * 1024 * 1024
    private const val MAX_ENTRIES = 64
    /**
     * Entries older than this are dropped by prune, which runs at the start of every put and take.
     */
    private const val TTL_MS = 2 * 60_000L

    /**
     * at is the store time in milliseconds that prune compares against TTL_MS.
     */
    class Body(val method: String, val url: String, val contentType: String?,
               val bytes: ByteArray, val at: Long)

    /**
     * Only these methods are stored, so a lookup for GET or any other method never finds an entry.
     */
    val BODY_METHODS = setOf("POST", "PUT", "PATCH", "DELETE")

    /**
     * Insertion order lets the size cap evict the oldest id first.
     */
    private val byId = LinkedHashMap<String, Body>()
    /**
     * A second capture with the same method and URL overwrites the first one if it has not yet
     * been taken.
     */
    private val byForm = LinkedHashMap<String, Body>()

    @Synchronized
    fun put(
        id: String,
        method: String,
        url: String,
        contentType: String?,
        bytes: ByteArray,
        form: Boolean,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        /**
         * Normalising case means "post" and "POST" are stored and matched alike.
         */
        val m = method.uppercase()
        if (bytes.size > MAX_BYTES || m !in BODY_METHODS) return false
        /**
         * Bridge turns a null id into "", which is refused here; form captures send the id "f",
         * which passes this check but is then unused.
         */
        if (id.isBlank() || id.length > 64) return false
        /**
         * Pruning first keeps expired entries from counting toward the cap.
         */
        prune(now)
        val entry = Body(m, url, contentType, bytes, now)
        if (form) byForm[formKey(m, url)] = entry else byId[id] = entry
        /**
         * The first key is the oldest inserted, so adding a 65th id evicts the earliest one still
         * held.
         */
        while (byId.size > MAX_ENTRIES) byId.remove(byId.keys.first())
        while (byForm.size > MAX_ENTRIES) byForm.remove(byForm.keys.first())
        return true
    }

    @Synchronized
    fun take(
        method: String?,
        url: String,
        headers: Map<String, String>?,
        now: Long = System.currentTimeMillis()
    ): Body? {
        prune(now)
        // A null method counts as GET, so such a lookup always returns null.
        val m = method?.uppercase() ?: "GET"
        val id = headers?.entries
            ?.firstOrNull { it.key.equals(HEADER, ignoreCase = true) }?.value
        return if (id != null) {
            // The entry is removed before the method check, so a lookup with a mismatched method
            // still consumes it.
            val b = byId.remove(id) ?: return null
            if (b.method == m) b else null
        } else byForm.remove(formKey(m, url))
    }

    @Synchronized
    fun clear() {
        byId.clear(); byForm.clear()
    }

    @Synchronized
    private fun prune(now: Long) {
        // With TTL_MS at 120000, an entry stored at 0 survives at now=120000 and is removed at
        // 120001.
        byId.entries.removeAll { now - it.value.at > TTL_MS }
        byForm.entries.removeAll { now - it.value.at > TTL_MS }
    }

    private fun formKey(method: String, url: String): String =
        method.uppercase() + " " + url.substringBefore('#')

    // JavaScript bridge through which the injected script hands over captured request bodies.
    object Bridge {
        // Any exception, including one from Base64.decode on malformed input, is turned into
        // false, so the page script only ever gets a boolean back.
        @JavascriptInterface
        fun put(
            id: String?, method: String?, url: String?,
            contentType: String?, b64: String?, form: Boolean
        ): Boolean = runCatching {
            // A null b64 is decoded as an empty string, which gives an empty body rather than an
            // error.
            val bytes = Base64.decode(b64 ?: "", Base64.DEFAULT)
            TorPost.put(
                id ?: "", method ?: "", url ?: "",
                contentType?.takeIf { it.isNotBlank() }, bytes, form
            )
        }.getOrDefault(false)
    }

    // Page script that captures the bodies of fetch, XMLHttpRequest and form submissions
    // and passes them to the NxtTorBody bridge, tagging requests with the HEADER id.
    const val SHIM_JS: String =
        "(function(){try{if(window.__nxtPost||!window.NxtTorBody)return;Object.defineProperty(window,'__nxtPost',{value:1});\n" +
        "var B=window.NxtTorBody,n=0,id=function(){return 'b'+Date.now().toString(36)+'-'+(++n)+'-'+Math.floor(Math.random()*1e9).toString(36)};\n" +
        "var abs=function(u){try{return new URL(u,document.baseURI).href}catch(e){return String(u)}};\n" +
        "var b64=function(buf){var a=new Uint8Array(buf),s='',k=0x8000;for(var i=0;i<a.length;i+=k)s+=String.fromCharCode.apply(null,a.subarray(i,i+k));return btoa(s)};\n" +
        "var ser=function(url,m,body,ct){var r=new Request(url,{method:m,body:body,headers:ct?{'Content-Type':ct}:{}});return r.arrayBuffer().then(function(ab){return {ct:r.headers.get('content-type')||ct||'',b:b64(ab)}})};\n" +
        "var put=function(i,m,u,ct,b,f){try{return B.put(i,m,u,ct||'',b,!!f)}catch(e){return false}};\n" +
        "var M={POST:1,PUT:1,PATCH:1,DELETE:1};\n" +
        "var of=window.fetch;if(of)window.fetch=function(input,init){try{var req=(input instanceof Request)?input:null,m=String((init&&init.method)||(req&&req.method)||'GET').toUpperCase();\n" +
        "if(!M[m])return of.apply(this,arguments);var url=abs(req?req.url:input),i=id();\n" +
        "var p=(init&&init.body!==undefined&&init.body!==null)?ser(url,m,init.body,init.headers&&new Headers(init.headers).get('content-type')):(req?req.clone().arrayBuffer().then(function(ab){return {ct:req.headers.get('content-type')||'',b:b64(ab)}}):Promise.resolve({ct:'',b:''}));\n" +
        "return p.then(function(x){put(i,m,url,x.ct,x.b,false);var h=new Headers((init&&init.headers)||(req&&req.headers)||{});h.set('$HEADER',i);if(x.ct&&!h.has('content-type'))h.set('content-type',x.ct);\n" +
        "var o=Object.assign({},init||{},{method:m,headers:h});return of.call(window,req?new Request(req,o):url,o)})}catch(e){return of.apply(this,arguments)}};\n" +
        "var X=XMLHttpRequest.prototype,xo=X.open,xs=X.send,xh=X.setRequestHeader;\n" +
        "X.open=function(m,u){this.__nm=String(m||'GET').toUpperCase();this.__nu=abs(u);this.__ct='';return xo.apply(this,arguments)};\n" +
        "X.setRequestHeader=function(k,v){if(String(k).toLowerCase()==='content-type')this.__ct=v;return xh.apply(this,arguments)};\n" +
        "X.send=function(body){var x=this;if(!M[x.__nm])return xs.apply(x,arguments);var i=id();\n" +
        "if(body===undefined||body===null){put(i,x.__nm,x.__nu,x.__ct,'',false);xh.call(x,'$HEADER',i);return xs.call(x)}\n" +
        "if(typeof body==='string'){var e=new TextEncoder().encode(body);put(i,x.__nm,x.__nu,x.__ct||'text/plain;charset=UTF-8',b64(e.buffer),false);xh.call(x,'$HEADER',i);return xs.call(x,body)}\n" +
        "ser(x.__nu,x.__nm,body,x.__ct).then(function(r){put(i,x.__nm,x.__nu,r.ct,r.b,false);xh.call(x,'$HEADER',i);if(!x.__ct&&r.ct)try{xh.call(x,'Content-Type',r.ct)}catch(e){}xs.call(x,body)})};\n" +
        "var F=HTMLFormElement.prototype,fs=F.submit;\n" +
        "var cap=function(f,sub){var m=String((sub&&sub.getAttribute('formmethod'))||f.getAttribute('method')||'GET').toUpperCase();if(!M[m])return null;\n" +
        "var url=abs((sub&&sub.getAttribute('formaction'))||f.getAttribute('action')||document.location.href),enc=String((sub&&sub.getAttribute('formenctype'))||f.enctype||'application/x-www-form-urlencoded').toLowerCase();\n" +
        "var fd=new FormData(f);if(sub&&sub.name)fd.append(sub.name,sub.value||'');\n" +
        "var body=enc.indexOf('multipart')===0?fd:(enc.indexOf('text/plain')===0?Array.from(fd.entries()).map(function(e){return e[0]+'='+e[1]}).join('\\r\\n'):new URLSearchParams(fd));\n" +
        "return ser(url,m,body,enc.indexOf('multipart')===0?null:enc).then(function(x){put('f',m,url,x.ct,x.b,true)})};\n" +
        "F.submit=function(){var f=this,p=cap(f,null);if(!p)return fs.call(f);p.then(function(){fs.call(f)},function(){fs.call(f)})};\n" +
        "document.addEventListener('submit',function(ev){var f=ev.target;if(!(f instanceof HTMLFormElement)||ev.defaultPrevented||f.__nxtGo)return;var p=cap(f,ev.submitter);if(!p)return;\n" +
        "ev.preventDefault();ev.stopImmediatePropagation();p.then(function(){f.__nxtGo=1;fs.call(f)},function(){fs.call(f)})},false);\n" +
        "}catch(e){}})();"
}
