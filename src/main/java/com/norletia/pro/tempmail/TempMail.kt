package com.norletia.pro.tempmail

import android.content.Context
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Collections
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object TempMail {

    const val MAILTM   = "https://api.mail.tm"
    const val MAILGW   = "https://api.mail.gw"
    const val GUERRILLA = "https://api.guerrillamail.com/ajax.php"
    const val MAILDROP = "https://api.maildrop.cc/graphql"
    const val TMLOL    = "https://api.tempmail.lol/v2"
    const val TMIO     = "https://api.internal.temp-mail.io/api/v3"
    const val TMPLUS   = "https://tempmail.plus/api"
    const val ONESEC   = "https://www.1secmail.com/api/v1/"

    /**
     * With (?i), [A-Z0-9] also matches lowercase letters, so the gap after the keyword can hold no
     * letters or digits. For "Your code: 482913", group 2 is "482913". The digit branch is tried
     * before the 6-8 character alphanumeric one.
     */
    private val OTP_NEAR = Regex("(?i)(code|otp|pin|passcode|verification|verify|one[- ]time|security|confirm)[^0-9A-Z]{0,40}([0-9]{4,8}|[A-Z0-9]{6,8})")
    /**
     * The lookbehind rejects a preceding '#', so "#48291" is skipped. Digits glued to letters,
     * like "A1234", are also skipped.
     */
    private val OTP_ANY = Regex("(?<![0-9A-Za-z#])([0-9]{4,8})(?![0-9A-Za-z])")
    /**
     * Matches exactly four digits from 1900 to 2099, so years are never reported as codes.
     */
    private val YEARISH = Regex("^(19|20)[0-9]{2}$")

    // Unauthenticated, keyless providers, in failover order.
    val ORDER = listOf(
        "mail.tm", "tempmail.lol", "tempmail.io", "tempmail.plus",
        "maildrop", "guerrilla", "mail.gw", "1secmail"
    )

    // Providers treated as retired: preferred() never moves them to the front.
    val RETIRED = setOf("guerrilla", "mail.gw", "1secmail")

    // Domains served by the TempMail Plus API; a new inbox picks one at random.
    val TMPLUS_DOMAINS = listOf(
        "mailto.plus", "fexpost.com", "fexbox.org",
        "rover.info", "chitthi.in", "fextemp.com", "any.pink", "merepost.com"
    )

    // The most recent failure of a provider call, shown to the user. Written
    // process-wide and mirrored per thread (tlErr) so a caller can read back
    // its own verdict via errorHere().
    @Volatile private var lastErrorG = ""
    var lastError: String
        get() = lastErrorG
        set(v) { lastErrorG = v; tlErr.set(v) }
    private val tlErr = ThreadLocal<String>()

    // Hook wired by the app. While it reports true, network errors are
    // explained as a VPN kill-switch block.
    object VpnBlock { @Volatile var check: (() -> Boolean)? = null; fun blocking() = try { check?.invoke() == true } catch (e: Throwable) { false } }

    // A list() call can renew a provider's token; the renewed copy is kept
    // globally and mirrored per thread so poll() can hand it back by value.
    @Volatile private var renewedG: Box? = null
    var renewed: Box?
        get() = renewedG
        set(v) { renewedG = v; tlRenewed.set(v) }
    private val tlRenewed = ThreadLocal<Box?>()
    // Set on this thread while a guerrilla list is retried with a renewed token.
    private val tlGuerRetry = ThreadLocal<Boolean>()

    // Bodies inlined by list responses, keyed "address|id", served by read().
    private val cache = ConcurrentHashMap<String, String>()

    /**
     * password and token depend on the provider: Hydra password and bearer token, guerrilla local
     * part and sid_token, or tempmail.lol/tempmail.io token.
     */
    data class Box(
        val provider: String,
        val address: String,
        val password: String = "",
        val token: String = ""
    )

    data class Mail(
        val id: String,
        val from: String,
        val subject: String,
        val intro: String,
        val at: String,
        val body: String = ""  // filled where the list response inlines the body (tempmail.io, tempmail.lol)
    )

    // Result of one poll: the mails (null on failure), a renewed Box if the
    // token was refreshed, and this thread's error message.
    data class Poll(val mails: List<Mail>?, val renewed: Box?, val error: String)

    // Up to four code-like numbers: first those next to a code/otp keyword,
    // then any standalone 4-8 digit number; year-like values are skipped.
    fun otps(subject: String, text: String): List<String> {
        // The subject comes first, so codes in the subject are reported before codes in the body.
        val s = subject + "\n" + stripHtml(text)
        // Keeps first-seen order and drops repeats, so a code matched by both patterns counts once
        // against the limit of four.
        val found = LinkedHashSet<String>()
        for (m in OTP_NEAR.findAll(s)) {
            val v = m.groupValues[2]
            // A keyword hit needs at least one digit. This drops plain words such as "ACCOUNT",
            // which fit [A-Z0-9]{6,8} because the match ignores case.
            if (v.any { it.isDigit() } && !YEARISH.matches(v)) found.add(v)
        }
        for (m in OTP_ANY.findAll(s)) {
            val v = m.groupValues[1]
            if (!YEARISH.matches(v)) found.add(v)
        }
        return found.take(4)
    }

    fun stripHtml(h: String): String {
        // \1 closes the same tag that opened, and (?s) lets the content span lines.
        val noScripts = Regex("(?is)<(script|style)[^>]*>.*?</\\1>").replace(h, " ")
        val noTags = Regex("<[^>]+>").replace(noScripts, " ")
            .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        // Only spaces and tabs collapse. Newlines survive, so codes on separate lines stay apart.
        return Regex("[ \\t]+").replace(noTags, " ").trim()
    }

    // Hydra collections come either as a bare array or wrapped in hydra:member / member.
    fun members(j: String): JSONArray {
        val s = j.trim()
        return if (s.startsWith("[")) JSONArray(s)
        else {
            val o = JSONObject(s)
            // If neither key is present, an empty array is returned.
            o.optJSONArray("hydra:member") ?: o.optJSONArray("member") ?: JSONArray()
        }
    }

    fun parseMailTmDomains(j: String): List<String> = runCatching {
        val a = members(j)
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .filter { it.optBoolean("isActive", true) }
            .map { it.optString("domain") }
            .filter { it.isNotBlank() }
    }.getOrDefault(emptyList())

    fun parseMailTmList(j: String): List<Mail> = runCatching {
        val a = members(j)
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            val f = o.optJSONObject("from")
            Mail(o.optString("id"), f?.optString("address") ?: "", o.optString("subject"),
                o.optString("intro"), o.optString("createdAt"))
        }
    }.getOrDefault(emptyList())

    fun parseMailTmOne(j: String): String = runCatching {
        val o = JSONObject(j)
        // html is an array, and only its first element is used.
        o.optString("text").ifBlank {
            val h = o.optJSONArray("html")
            if (h != null && h.length() > 0) stripHtml(h.optString(0)) else ""
        }
    }.getOrDefault("")

    fun parseOneSecList(j: String): List<Mail> = runCatching {
        val a = JSONArray(j)
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            Mail(o.optString("id"), o.optString("from"), o.optString("subject"), "", o.optString("date"))
        }
    }.getOrDefault(emptyList())

    fun parseOneSecOne(j: String): String = runCatching {
        val o = JSONObject(j)
        o.optString("textBody").ifBlank { stripHtml(o.optString("htmlBody").ifBlank { o.optString("body") }) }
    }.getOrDefault("")

    /**
     * 32 symbols (no l, o, 0 or 1), so nextInt(32) picks each one uniformly. The result is "nxt"
     * plus 9 characters, 12 in all, with 32^9 ≈ 3.5×10^13 possible names.
     */
    fun randomLocal(r: Random = SecureRandom()): String =
        "nxt" + (1..9).map { "abcdefghijkmnpqrstuvwxyz23456789"[r.nextInt(32)] }.joinToString("")

    fun parseTmIoList(j: String): List<Mail>? = runCatching {
        val a = JSONArray(j.trim())
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            val body = o.optString("body_text").ifBlank { stripHtml(o.optString("body_html")) }
            // The intro is the first 140 characters. The full body is kept for read().
            Mail(o.optString("id"), o.optString("from"), o.optString("subject"), body.take(140),
                o.optString("created_at"), body)
        }
    }.getOrNull()

    // null when the API reports a failed result or the response is unreadable.
    fun parseTmPlusList(j: String): List<Mail>? = runCatching {
        val o = JSONObject(j)
        // A missing "result" field counts as success.
        if (!o.optBoolean("result", true)) null
        else {
            val a = o.optJSONArray("mail_list") ?: JSONArray()
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { m ->
                Mail(m.optString("mail_id"), m.optString("from_mail"), m.optString("subject"), "", m.optString("time"))
            }
        }
    }.getOrNull()

    fun parseTmPlusOne(j: String): String = runCatching {
        val o = JSONObject(j)
        o.optString("text").ifBlank { stripHtml(o.optString("html")) }
    }.getOrDefault("")

    // Puts the last used provider first, unless it is unknown or retired.
    fun preferred(last: String?, order: List<String> = ORDER): List<String> =
        if (last != null && last in order && last !in RETIRED) listOf(last) + (order - last) else order

    /**
     * Every name other than "mail.gw" maps to the Mail.tm base.
     */
    fun hydraBase(p: String): String = if (p == "mail.gw") MAILGW else MAILTM

    fun parseGuerrillaList(j: String): List<Mail> = runCatching {
        val a = JSONObject(j).optJSONArray("list") ?: JSONArray()
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            Mail(o.optString("mail_id"), o.optString("mail_from"), o.optString("mail_subject"),
                o.optString("mail_excerpt"), o.optString("mail_date"))
        }
    }.getOrDefault(emptyList())

    fun parseGuerrillaOne(j: String): String = runCatching {
        stripHtml(JSONObject(j).optString("mail_body"))
    }.getOrDefault("")

    // null when the inbox has expired or the response is unreadable.
    fun parseTmLolList(j: String): List<Mail>? = runCatching {
        val o = JSONObject(j)
        if (o.optBoolean("expired")) null
        else {
            val a = o.optJSONArray("emails") ?: JSONArray()
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { m ->
                val body = m.optString("body").ifBlank { stripHtml(m.optString("html")) }
                // Falls back from _id to id, then to a hash of date+subject. Two mails with the
                // same date and subject get the same id and share one cache entry.
                val id = m.optString("_id").ifBlank {
                    m.optString("id").ifBlank { (m.optString("date") + m.optString("subject")).hashCode().toString() }
                }
                Mail(id, m.optString("from"), m.optString("subject"), body.take(140), m.optString("date"), body)
            }
        }
    }.getOrNull()

    // null when the GraphQL response carries errors or is unreadable.
    fun parseMaildropList(j: String): List<Mail>? = runCatching {
        val o = JSONObject(j)
        // Any "errors" key rejects the response, even if data is also present.
        if (o.has("errors")) null
        else {
            val a = o.optJSONObject("data")?.optJSONArray("inbox") ?: JSONArray()
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { m ->
                Mail(m.optString("id"), m.optString("headerfrom"), m.optString("subject"), "", m.optString("date"))
            }
        }
    }.getOrNull()

    fun parseMaildropOne(j: String): String = runCatching {
        val m = JSONObject(j).optJSONObject("data")?.optJSONObject("message")
        val html = m?.optString("html") ?: ""
        if (html.isNotBlank()) stripHtml(html) else rawBody(m?.optString("data") ?: "")
    }.getOrDefault("")

    // Body of a raw message: everything after the first blank line.
    fun rawBody(raw: String): String {
        // CRLF is checked first, so a CRLF message is not split at an earlier bare "\n\n".
        var i = raw.indexOf("\r\n\r\n")
        if (i < 0) i = raw.indexOf("\n\n")
        // substring(i) still starts with the separator, and trim() removes it. With no blank line,
        // the raw text comes back unstripped.
        return if (i >= 0) stripHtml(raw.substring(i).trim()) else raw
    }

    // Human-readable failure message for a provider call.
    fun explain(provider: String, code: Int, err: String?): String = when {
        // The VPN hook is consulted only when the transport itself failed. HTTP statuses are never
        // blamed on the VPN.
        err != null && VpnBlock.blocking() ->
            "$provider: blocked by the VPN kill switch (VPN server down) — reconnect or disconnect the VPN"
        err != null -> "$provider: network error (${err})"
        code == 429 -> "$provider: rate-limited, try again in a minute"
        code == 401 || code == 403 -> "$provider: session expired"
        code >= 500 -> "$provider: server error $code"
        else -> "$provider: HTTP $code"
    }

    // The single transport. Returns Triple(httpCode, body, error) where code is
    // the real HTTP status (-1 = never reached the server: main thread, network
    // down, timeout) and error is a diagnostic string only on those failures.
    @Suppress("SwallowedException")
    fun http(method: String, url: String, body: String? = null, token: String? = null, ctype: String = "application/json"): Triple<Int, String, String?> {
        // If there is no main looper at all, myLooper() and getMainLooper() are both null and
        // compare equal. The second check stops that case from being treated as the main thread.
        if (Looper.myLooper() == Looper.getMainLooper() && Looper.getMainLooper() != null) return Triple(-1, "", "called on the main thread")
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.apply {
                    requestMethod = method
                    // Worst case is about 16 s per call: 6 s to connect and 10 s to read.
                    connectTimeout = 6000; readTimeout = 10_000
                    instanceFollowRedirects = true
                    setRequestProperty("Accept",
                        if (url.startsWith("https://api.mail.tm") || url.startsWith("https://api.mail.gw"))
                            "application/ld+json, application/json" else "application/json")
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) NxTPrO/3.8.3")
                    if (token != null) setRequestProperty("Authorization", "Bearer $token")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", ctype)
                        // Kotlin's toByteArray() encodes as UTF-8.
                        outputStream.use { it.write(body.toByteArray()) }
                    }
                }
                val code = c.responseCode
                // Non-2xx responses still yield their error body. A missing stream becomes "".
                val raw = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                Triple(code, raw, null)
            } finally {
                c.disconnect()
            }
        } catch (e: Throwable) { Triple(-1, "", "${e.javaClass.simpleName}${e.message?.let { ": ${it.take(80)}" } ?: ""}") }
    }

    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
    private fun gql(q: String) = JSONObject().put("query", q).toString()

    // The last error recorded on the calling thread.
    fun errorHere(): String = tlErr.get() ?: ""

    fun poll(b: Box): Poll {
        // Clears this thread's values first, so leftovers from an earlier call on a pooled thread
        // never reach this Poll.
        tlRenewed.set(null); tlErr.set("")
        val d = runCatching { list(b) }.onFailure { lastError = "${b.provider}: ${it.javaClass.simpleName}" }.getOrNull()
        // Read, then cleared, so a later poll on this thread starts empty.
        val n = tlRenewed.get(); tlRenewed.set(null)
        return Poll(d, n, errorHere())
    }

    // Records why a provider failed to create an inbox and returns null.
    private fun createWithBad(p: String, code: Int, err: String?): Box? {
        lastError = explain(p, code, err)
        return null
    }

    fun createWith(p: String): Box? {
        if (p == "tempmail.plus") {
            // Locally minted address on a random domain; the probe confirms the API answers for it.
            val addr = randomLocal() + "@" + TMPLUS_DOMAINS[Random().nextInt(TMPLUS_DOMAINS.size)]
            // limit=1: the reply only confirms that the API answers for this address.
            val (code, raw, err) = http("GET", "$TMPLUS/mails?email=${enc(addr)}&limit=1&epin=")
            return if (code in 200..299 && parseTmPlusList(raw) != null)
                Box(p, addr) else createWithBad(p, code, err)
        }
        if (p == "1secmail") {
            val (code, raw, err) = http("GET", "${ONESEC}?action=genRandomMailbox&count=1")
            val addr = runCatching { JSONArray(raw).optString(0) }.getOrDefault("")
            return if (addr.contains("@")) Box(p, addr) else createWithBad(p, code, err)
        }
        if (p == "guerrilla") {
            val (code, raw, err) = http("GET", "$GUERRILLA?f=get_email_address&lang=en")
            val o = runCatching { JSONObject(raw) }.getOrNull()
            val addr = o?.optString("email_addr") ?: ""
            val sid  = o?.optString("sid_token") ?: ""
            // For this provider, password holds the local part and token holds sid_token.
            return if (addr.contains("@") && sid.isNotBlank()) Box(p, addr, addr.substringBefore("@"), sid)
                   else createWithBad(p, code, err)
        }
        if (p == "maildrop") {
            // Random mailbox = the address itself; no account needed. The create
            // probes the inbox, so only a non-error response yields a Box.
            val mb = randomLocal()
            // mb comes from randomLocal's alphabet, so it needs no escaping inside the quoted
            // GraphQL argument.
            val (code, raw, err) = http("POST", MAILDROP, gql("query{inbox(mailbox:\"$mb\"){id}}"))
            return if (code in 200..299 && parseMaildropList(raw) != null)
                   Box(p, "$mb@maildrop.cc") else createWithBad(p, code, err)
        }
        if (p == "tempmail.lol") {
            // Anonymous create: returns an address plus the token later polls need.
            val (code, raw, err) = http("POST", "$TMLOL/inbox/create", "{}")
            val o = runCatching { JSONObject(raw) }.getOrNull()
            val addr = o?.optString("address") ?: ""
            val tok  = o?.optString("token") ?: ""
            return if (addr.contains("@") && tok.isNotBlank()) Box(p, addr, "", tok) else createWithBad(p, code, err)
        }
        if (p == "tempmail.io") {
            // Anonymous create: mints a random address plus a token.
            val (code, raw, err) = http("POST", "$TMIO/email/new", """{"min_name_length":10,"max_name_length":10}""")
            val o = runCatching { JSONObject(raw) }.getOrNull()
            val addr = o?.optString("email") ?: ""
            val tok  = o?.optString("token") ?: ""
            return if (addr.contains("@")) Box(p, addr, "", tok) else createWithBad(p, code, err)
        }
        // Any other provider name yields null without touching lastError.
        if (p != "mail.tm" && p != "mail.gw") return null
        val base = when (p) { "mail.gw" -> MAILGW; else -> MAILTM }
        val (dCode, dRaw, dErr) = http("GET", "$base/domains")
        val domains = parseMailTmDomains(dRaw)
        // "no domains" is reported only when the domain request itself succeeded. Otherwise the
        // transport error or status is explained.
        if (domains.isEmpty()) return createWithBad(p, dCode, dErr ?: "no domains".takeIf { dCode in 200..299 })
        val addr = "${randomLocal()}@${domains.first()}"
        // The random password is stored in the Box so list() can fetch a new token after a 401.
        val pass = UUID.randomUUID().toString()
        val acc = JSONObject().put("address", addr).put("password", pass).toString()
        val (aCode, _, aErr) = http("POST", "$base/accounts", acc)
        if (aCode in 200..299) {
            // A created account that cannot obtain a token is reported as a 401 failure.
            val tok2 = mailTmToken(base, addr, pass)
            // explain() turns 401 into "session expired".
            return if (tok2 != null) Box(p, addr, pass, tok2) else createWithBad(p, 401, null)
        }
        return createWithBad(p, aCode, aErr)
    }

    // Authenticate against a Hydra provider (Mail.tm and its Mail.gw group) and
    // return a session bearer token, or null. Shared by account creation and the
    // 401 token-refresh in list().
    @Suppress("SwallowedException")
    private fun mailTmToken(base: String, addr: String, pass: String): String? {
        val acc = JSONObject().put("address", addr).put("password", pass).toString()
        val (code, raw, _) = http("POST", "$base/token", acc)
        if (code !in 200..299) return null
        return runCatching { JSONObject(raw).optString("token").ifBlank { null } }.getOrNull()
    }

    // Walks the providers in order and returns the first created inbox; on
    // total failure lastError lists every provider's error.
    fun create(order: List<String> = ORDER): Box? {
        val errs = ArrayList<String>()
        for (p in order) {
            val b = createWith(p)
            if (b != null) { lastError = ""; return b }
            // Each createWith overwrites lastError, so it is collected before the next provider
            // runs.
            errs.add(lastError) // the user sees why the whole chain failed, not just the last
        }
        lastError = errs.joinToString("\n")
        return null
    }

    // First success wins, not chain order: providers are started one after
    // another (a new one after each staggerMs without a result), at most
    // maxParallel at a time.
    fun createFast(
        order: List<String> = ORDER,
        staggerMs: Long = 1_200L,
        maxParallel: Int = 3,
        creator: (String) -> Box? = ::createWith,
    ): Box? {
        if (order.isEmpty()) return null
        // coerceAtLeast(1) keeps the pool valid when maxParallel is zero or negative. Providers
        // then run one at a time.
        val workers = Executors.newFixedThreadPool(maxParallel.coerceAtLeast(1))
        val done = LinkedBlockingQueue<Pair<String, Box?>>()
        val errors = Collections.synchronizedList(ArrayList<String>())
        // nextIndex and active are touched only on the calling thread. Workers talk to it only
        // through done.
        var nextIndex = 0
        var active = 0
        fun launch() {
            val provider = order[nextIndex++]
            active++
            workers.execute {
                // An exception and a null box both count as a failure. The message comes from
                // this worker's own lastError (errorHere), or "<provider>: failed" if it is blank.
                tlErr.set("")
                val result = runCatching { creator(provider) }.getOrNull()
                    ?: null.also {
                        errors.add(errorHere().ifBlank { "$provider: failed" })
                    }
                // Every launched job offers exactly one result, which keeps the active count in
                // step with the queue.
                done.offer(provider to result)
            }
        }
        return try {
            launch()
            while (active > 0) {
                val finished = try {
                    // With the defaults, mail.tm starts at 0 s. If nothing has finished,
                    // tempmail.lol starts at 1.2 s and tempmail.io at 2.4 s. No more start until
                    // one of them finishes.
                    done.poll(staggerMs, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    lastError = "interrupted"
                    return null
                }
                if (finished == null) {
                    // Slow create: widen just one lane. Results are still
                    // consumed in completion order, never in chain order.
                    if (nextIndex < order.size && active < maxParallel) launch()
                    continue
                }
                active--
                val (_, box) = finished
                if (box != null) {
                    lastError = ""
                    return box
                }
                // A failed create frees its lane, and the next provider starts without waiting for
                // the stagger.
                if (nextIndex < order.size) launch()
            }
            lastError = errors.joinToString("\n")
            null
        } finally {
            // Creates still running are interrupted. Any box they produce later is dropped,
            // because the result has already been returned.
            workers.shutdownNow()
        }
    }

    fun list(b: Box): List<Mail>? {
        val p = b.provider
        if (p == "tempmail.plus") {
            val (code, raw, err) = http("GET", "$TMPLUS/mails?email=${enc(b.address)}&limit=20&epin=")
            val d = if (code in 200..299) parseTmPlusList(raw) else null
            if (d == null) { lastError = explain(p, code, err); return null }
            lastError = ""; return d
        }
        if (p == "guerrilla") {
            val (code, raw, err) = http("GET", "$GUERRILLA?f=get_email_list&offset=0&sid_token=${enc(b.token)}")
            val probe = runCatching { JSONObject(raw) }.getOrNull()
            // Token renewal: an expired sid_token answers without a "list" key;
            // set_email_user mints a fresh token for the same address.
            if (code in 200..299 && probe != null && !probe.has("list") && tlGuerRetry.get() != true) {
                val (_, sraw, _) = http("GET", "$GUERRILLA?f=set_email_user&email_user=${enc(b.address.substringBefore("@"))}&lang=en")
                val tok = runCatching { JSONObject(sraw).optString("sid_token") }.getOrDefault("")
                // renewed is set before the retry and again if the retry succeeds. Either way the
                // caller keeps the fresh sid_token.
                if (tok.isNotBlank()) { renewed = b.copy(token = tok); tlGuerRetry.set(true); try { return list(b.copy(token = tok)).also { if (it != null) renewed = b.copy(token = tok) } } finally { tlGuerRetry.set(false) } }
            }
            val d = if (code in 200..299 && probe != null && probe.has("list")) parseGuerrillaList(raw) else null
            if (d == null) { lastError = explain(p, code, err); return null }
            lastError = ""; return d
        }
        if (p == "maildrop") {
            val mb = b.address.substringBefore("@")
            val (code, raw, err) = http("POST", MAILDROP, gql("query{inbox(mailbox:\"$mb\"){id headerfrom subject date}}"))
            val d = if (code in 200..299) parseMaildropList(raw) else null
            if (d == null) { lastError = explain(p, code, err); return null }
            lastError = ""; return d
        }
        if (p == "tempmail.lol") {
            val (code, raw, err) = http("GET", "$TMLOL/inbox?token=${enc(b.token)}")
            val d = if (code in 200..299) parseTmLolList(raw) else null
            if (d == null) {
                lastError = if (code in 200..299) "tempmail.lol: this inbox expired — tap New"
                            else explain(p, code, err); return null
            }
            // Bodies are cached here because read() for this provider has no network path. The
            // address prefix keeps inboxes apart.
            for (m in d) cache[b.address + "|" + m.id] = m.body
            lastError = ""; return d
        }
        if (p == "tempmail.io") {
            // Keep only safe characters before the address becomes a path segment.
            val addr = b.address.trim().lowercase()
            val safe = addr.filter { it.isLetterOrDigit() || it in "@._-+" }
            val (code, raw, err) = http("GET", "$TMIO/email/$safe/messages")
            val d = if (code in 200..299) parseTmIoList(raw) else null
            if (d == null) { lastError = explain(p, code, err); return null }
            for (m in d) cache[b.address + "|" + m.id] = m.body
            lastError = ""; return d
        }
        if (p != "mail.tm" && p != "mail.gw") {
            // 1secmail, also the fallback for any other provider name
            val parts = b.address.split("@")
            val login = parts[0]; val domain = parts.getOrElse(1) { "" }
            val (code, raw, err) = http("GET", "${ONESEC}?action=getMessages&login=$login&domain=$domain")
            val d = if (code in 200..299) parseOneSecList(raw) else null
            if (d == null) { lastError = explain(p, code, err); return null }
            lastError = ""; return d
        }
        val base = when (p) { "mail.gw" -> MAILGW; else -> MAILTM }
        val (c1, r1, e1) = http("GET", "$base/messages?page=1", token = b.token)
        var code = c1; var raw = r1; var err = e1
        // Re-login happens only on 401 and only when a password was stored at create time.
        if (code == 401 && b.password.isNotBlank()) {
            val tok = mailTmToken(base, b.address, b.password)
            // renewed is set even if the retried request then fails, so the new token is not lost.
            if (tok != null) { renewed = b.copy(token = tok); val r = http("GET", "$base/messages?page=1", token = tok); code = r.first; raw = r.second; err = r.third }
        }
        val d = if (code in 200..299) parseMailTmList(raw) else null
        if (d == null) { lastError = explain(p, code, err); return null }
        lastError = ""; return d
    }

    fun read(b: Box, id: String): String {
        val p = b.provider
        if (p == "tempmail.plus") return parseTmPlusOne(http("GET", "$TMPLUS/mails/${enc(id)}?email=${enc(b.address)}&epin=").second)
        if (p == "guerrilla") return parseGuerrillaOne(http("GET", "$GUERRILLA?f=fetch_email&email_id=${enc(id)}&sid_token=${enc(b.token)}").second)
        if (p == "maildrop") {
            val mb = b.address.substringBefore("@")
            // Only letters and digits of the id reach the GraphQL string literal.
            val safe = id.filter { it.isLetterOrDigit() }
            return parseMaildropOne(http("POST", MAILDROP, gql("query{message(mailbox:\"$mb\",id:\"$safe\"){id html data}}")).second)
        }
        // A miss, for example after a process restart empties the in-memory cache, returns an
        // empty body.
        if (p == "tempmail.lol" || p == "tempmail.io") return cache[b.address + "|" + id] ?: "" // inlined at list time
        if (p != "mail.tm" && p != "mail.gw") {
            // 1secmail, also the fallback for any other provider name
            val parts = b.address.split("@")
            return parseOneSecOne(http("GET", "${ONESEC}?action=readMessage&login=${parts[0]}&domain=${parts.getOrElse(1){""}}&id=$id").second)
        }
        val (code, raw, err) = http("GET", "${if (p == "mail.gw") MAILGW else MAILTM}/messages/$id", token = b.token)
        // Among read() paths, only this one records a failure in lastError.
        if (code !in 200..299) { lastError = explain(p, code, err); return "" }
        return parseMailTmOne(raw)
    }

    // On-device persistence of the current inbox; null clears it.
    fun save(ctx: Context, b: Box?) {
        // Keys: p is provider, a is address, w is password, t is token. A null Box removes them
        // all.
        ctx.getSharedPreferences("temp_mail", Context.MODE_PRIVATE).edit().apply {
            if (b == null) clear()
            else putString("p", b.provider).putString("a", b.address)
                .putString("w", b.password).putString("t", b.token)
        }.apply()
    }
    fun load(ctx: Context): Box? {
        val sp = ctx.getSharedPreferences("temp_mail", Context.MODE_PRIVATE)
        // Without a stored address there is no inbox. A missing provider defaults to mail.tm.
        val a = sp.getString("a", null) ?: return null
        return Box(sp.getString("p", "mail.tm") ?: "mail.tm", a,
            sp.getString("w", "") ?: "", sp.getString("t", "") ?: "")
    }
}
