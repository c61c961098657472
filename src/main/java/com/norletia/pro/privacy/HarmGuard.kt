package com.norletia.pro.privacy

import android.content.Context
import android.os.SystemClock
import com.norletia.pro.settings.Prefs360
import com.norletia.pro.shield.FilterBundle
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

/**
 * Browser layer of NorleTia Shield: blocks listed hosts, judges downloads, scores scam pages and
 * describes the threat signatures a page reports.
 *
 * Host blocking uses the on-device `av-urls.txt` live set plus the bundled `safe/harm.txt` index, matched by host
 * or any parent domain. [judgeDownload] derives a verdict for a download from:
 *  • **Flagged site (Warn)** - the page or file host was flagged earlier via [flag].
 *  • **Known-bad host (Block)** - the file host or the offering page is in the [check] index.
 *  • **Drive-by (Block)** - the download fired long after the last user gesture.
 *  • **Unvetted executable (Warn)** - install/run file type from a host outside [TRUSTED_SOURCES].
 */
object HarmGuard {

    /** Why a site is listed — shown on the blocked interstitial. */
    enum class Kind(val label: String) {
        /**
         * The label is placed into download reasons, e.g. "listed for phishing / scam".
         */
        MALWARE("malware"),
        PHISHING("phishing / scam"),
        BADWARE("harmful software"),
        SAFE_BROWSING("Google Safe Browsing"),
        /** A real page whose text is a deception pattern (fake virus scan / fake OS-damage / call-the-scammer). */
        SCAM_PAGE("fake virus alert / scam"),
    }

    /** Whether the guard is active; read from the `harm_guard` preference in [load]. */
    @Volatile var enabled: Boolean = true

    /**
     * Volatile so that a swap made in load or loadBytes is seen by other threads without a lock.
     */
    @Volatile
    private var index: FilterBundle.SortedIndex = FilterBundle.SortedIndex.EMPTY

    /** Live host set, loaded from `filesDir/av-urls.txt` by [load]. Checked (by host or any parent domain) before
     *  the bundled index. */
    @Volatile var live: Set<String> = emptySet()

    /**
     * A concurrent key set lets allowForSession add entries while check reads them, with no lock.
     */
    private val sessionAllow = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** A blocking alert to show in the overlay. */
    data class Alert(
        val title: String,
        val message: String,
        val url: String,
        val kind: Kind,
        val canProceed: Boolean = true,
        val onBack: () -> Unit = {},
        val onProceed: (() -> Unit)? = null,
        val download: Boolean = false,
        val quarantine: Boolean = false,
        val onDelete: (() -> Unit)? = null,
    )

    /** Alert for a download verdict; null when the download is fine. */
    fun downloadAlert(v: DlVerdict, fileName: String, url: String, proceed: () -> Unit): Alert? = when (v) {
        is DlVerdict.Ok -> null
        is DlVerdict.Blocked -> Alert(
            title = "Potential Security Risk",
            message = v.reason + "\n\n“" + fileName.take(80) + "” has not been saved.",
            url = url,
            kind = v.kind,
            canProceed = true,
            onProceed = proceed,
            download = true,
        )
        is DlVerdict.Warn -> Alert(
            title = "Potential Security Risk",
            message = v.reason + "\n\n“" + fileName.take(80) + "” has not been saved.",
            url = url,
            kind = Kind.BADWARE,
            canProceed = true,
            onProceed = proceed,
            download = true,
        )
    }

    /**
     * Only one alert is held; show replaces any pending one. StateFlow skips a value equal to the
     * current one, and Alert equality compares its lambdas by identity.
     */
    private val _alert = MutableStateFlow<Alert?>(null)
    val alert: StateFlow<Alert?> = _alert

    fun show(a: Alert) { _alert.value = a }
    fun dismiss() { _alert.value = null }

    /** Load the shipped list (idempotent) + the on-device live feed and the enabled setting. */
    fun load(ctx: Context) {
        // The live file is read on a daemon thread so load returns at once, and check sees an
        // empty live set until it finishes. A missing or empty file leaves the set empty, so the
        // next load tries again.
        if (live.isEmpty()) Thread {
            try { val f = File(ctx.filesDir, "av-urls.txt"); if (f.isFile) live = f.readLines().filter { it.isNotBlank() }.toHashSet() } catch (_: Throwable) { }
        }.apply { isDaemon = true }.start()
        // A failure here is ignored so the blocklists still load.
        try { HidePresence.load(ctx) } catch (_: Throwable) { }
        // If the preference cannot be read, enabled keeps its previous value.
        try { enabled = Prefs360.get(ctx, "harm_guard") } catch (_: Throwable) { }
        // The bundled asset is read only while the index is empty. loadBytes can still replace it
        // afterwards.
        if (index.size > 0) return
        try {
            // If the asset is missing, the index stays empty (listSize 0) and the next load
            // retries.
            val bytes = ctx.assets.open("safe/harm.txt").use { it.readBytes() }
            index = FilterBundle.SortedIndex(bytes)
        } catch (_: Throwable) {
            /* asset missing or unreadable — keep the empty index */
        }
    }

    /** Replace the index with a freshly decompressed blocklist. */
    fun loadBytes(b: ByteArray) {
        index = FilterBundle.SortedIndex(b)
    }

    val listSize: Int get() = index.size

    /**
     * A host matches an entry exactly or as one of its subdomains; see isTrustedSource.
     */
    val TRUSTED_SOURCES = listOf(
        "play.google.com", "dl.google.com", "android.com", "github.com", "githubusercontent.com",
        "f-droid.org", "apkmirror.com", "microsoft.com", "windowsupdate.com", "mozilla.org", "mozilla.net",
        "videolan.org", "apache.org", "python.org", "nodejs.org", "oracle.com", "samsung.com",
        "galaxystore.samsung.com", "amazon.com", "adobe.com", "zoom.us", "whatsapp.com", "whatsapp.net",
        "telegram.org", "signal.org", "brave.com", "opera.com", "7-zip.org", "videolan.net", "gitlab.com",
        "sourceforge.net", "apple.com")

    /** Lowercased host of [url] with trailing dots and a leading `www.` stripped; "" if none. */
    fun host(url: String): String = try {
        URI(url.trim()).host?.lowercase()?.trimEnd('.')?.removePrefix("www.") ?: ""
    } catch (_: Throwable) { "" }

    /** Reason a host is listed, climbing parent domains (m.sub.evil.com → evil.com): the live set first, then the
     *  bundled index. Null when disabled, not listed, or allowed for this session. */
    fun check(url: String): Kind? {
        // When disabled, nothing is listed, so no site is blocked.
        if (!HarmGuard.enabled) return null
        var d = host(url)
        // The host itself is tested before the loop so a blank host never reaches the index. The
        // loop repeats the test for each parent.
        if (d.isEmpty() || d in sessionAllow) return null
        while (true) {
            if (d in sessionAllow) return null
            // A live-set hit always reports MALWARE and is tested before the index at each level.
            if (d in live) return Kind.MALWARE
            val tags = index.values(d)
            // The first tag decides the kind: "m" is MALWARE, "b" is BADWARE, anything else
            // (including the "p" fallback) is PHISHING.
            if (index.contains(d)) return when (tags.firstOrNull() ?: lineKind(d)) {
                "m" -> Kind.MALWARE; "b" -> Kind.BADWARE; else -> Kind.PHISHING
            }
            // Climbing stops once the remaining suffix has no dot, so a bare TLD is never looked
            // up: m.sub.evil.com checks m.sub.evil.com, sub.evil.com, evil.com, then returns null.
            val dot = d.indexOf('.'); if (dot < 0 || "." !in d.substring(dot + 1)) return null
            d = d.substring(dot + 1)
        }
    }

    /**
     * An untagged entry is therefore reported as PHISHING.
     */
    private fun lineKind(d: String): String = "p" // fallback when a line carries no tag

    /** Permit [url]'s host for this session, plus every listed parent domain of it, and open the [BYPASS_MS]
     *  bypass window. Does nothing for a blank host. */
    fun allowForSession(url: String) {
        val h = host(url)
        if (h.isEmpty()) return
        sessionAllow += h
        var d = h
        while (true) {
            // Only parents that are in the bundled index are added. A listed parent in
            // sessionAllow then stops check at that level for every subdomain below it.
            if (index.contains(d)) sessionAllow += d
            val dot = d.indexOf('.'); if (dot < 0 || "." !in d.substring(dot + 1)) break
            d = d.substring(dot + 1)
        }
        // If uptime cannot be read, 0 is used, giving a window end of 20 000.
        val now = try { SystemClock.uptimeMillis() } catch (_: Throwable) { 0L }
        // Each call restarts the window from now rather than extending it.
        bypassUntil = now + BYPASS_MS
    }

    /** True inside a user-granted bypass window (see [allowForSession]). */
    fun inBypass(now: Long): Boolean = 1L <= now && now < bypassUntil

    /** Wipe the per-session allowlist + bypass window. */
    fun resetSession() { sessionAllow.clear(); bypassUntil = 0L }

    /** True if [url]'s host is in the per-session allowlist. */
    fun isAllowed(url: String): Boolean { val h = host(url); return h.isNotEmpty() && h in sessionAllow }

    /** Lowercased extension of [name] after the last `/`, with any `?query` stripped; "" if none. */
    fun extOf(name: String): String =
        name.substringAfterLast('/').substringBefore('?').substringAfterLast('.', "").lowercase()

    /** Extensions of install / runnable files. */
    val DANGEROUS_EXT: Set<String> = setOf(
        "apk", "apks","xapk","apkm","aab",
        "exe","msi","msix","appx","bat","cmd","com","scr","pif","cpl","js","jse","vbs","vbe","wsf","wsh","hta","ps1",
        "psm1","jar","dll","sys","lnk","reg",
        "sh","run","bin","dmg","pkg","deb","rpm","elf","iso","img","vhd")
    fun isDangerousName(name: String): Boolean { val e = extOf(name); return e in DANGEROUS_EXT }

    fun isTrustedSource(url: String): Boolean {
        val h = host(url)
        // The leading dot in the suffix match keeps "evilgithub.com" out while "raw.github.com"
        // matches.
        return TRUSTED_SOURCES.any { h == it || h.endsWith(".$it") }
    }
    sealed class DlVerdict {
        object Ok : DlVerdict()
        data class Warn(val reason: String) : DlVerdict()
        data class Blocked(val reason: String, val kind: Kind) : DlVerdict()
    }

    /** A download starting this long after the last user gesture counts as a drive-by. */
    const val DRIVE_BY_MS = 15_000L
    /** Length of the bypass window opened by [allowForSession]. */
    const val BYPASS_MS = 20_000L
    /** Scam threshold for [scamScore]. */
    const val SCAM_THRESHOLD = 3
    /** Uptime-ms deadline of the current bypass window; 0 = none. */
    @Volatile private var bypassUntil: Long = 0L

    /** Judge a download. [url] is the download URL, [fileName] the resolved name, [pageUrl] the page that offered
     *  it, [msSinceGesture] the ms since the last user gesture. */
    fun judgeDownload(url: String, fileName: String, pageUrl: String?, msSinceGesture: Long): DlVerdict {
        // When disabled, every download passes with no alert.
        if (!HarmGuard.enabled) return DlVerdict.Ok
        // A page or file host flagged earlier → warn.
        val ctx = flaggedText(pageUrl) ?: flaggedText(url)
        if (ctx != null) return DlVerdict.Warn("This file comes from a site NorleTia Site Guard flagged:\n\n$ctx\n\n" +
            "If you continue, the file is still scanned by NorleTia Antivirus before it is saved.")
        // A listed source host or offering page → Block.
        if (url.lowercase().startsWith("http")) check(url)?.let { return DlVerdict.Blocked("The file comes from a site listed for ${it.label}.", it) }
        // A listed offering page blocks even when the file host itself is not listed.
        pageUrl?.let { check(it)?.let { k -> return DlVerdict.Blocked("The page offering it is listed for ${k.label}.", k) } }
        // Drive-by: the download fired long after any gesture (blob: downloads only when they are executables).
        val ext = extOf(fileName).ifBlank { extOf(url) }
        // The file counts as dangerous if either the resolved name or the URL ends in a listed
        // extension.
        val dangerous = isDangerousName(fileName) || isDangerousName(url)
        // Strictly over 15 000 ms counts. Any non-blob download that late is blocked whatever its
        // type, while a blob: one is blocked only if it looks executable. At 16 000 ms a blob .pdf
        // passes, but an https .pdf is blocked.
        if (msSinceGesture > DRIVE_BY_MS && (dangerous || !url.lowercase().startsWith("blob:"))) {
            return DlVerdict.Blocked("The download started by itself, without a tap (drive-by download).", Kind.MALWARE)
        }
        // An install/run file from a host outside the trusted sources → warn.
        if (dangerous && !isTrustedSource(url)) {
            val src = host(url).ifBlank { "an unknown source" }
            return DlVerdict.Warn("“${fileName.take(80)}” is a program / installer (.$ext) from $src. " +
                "Installers from unknown sites are the most common way malware gets onto phones.")
        }
        return DlVerdict.Ok
    }

    /** SHA-256 hex digest of [f], read in chunks so a large file never loads whole into memory. */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val b = ByteArray(1 shl 16)
            var n: Int
            // read returns -1 at end of file. Chunks are 64 KiB.
            while (inp.read(b).also { n = it } >= 0) md.update(b, 0, n)
        }
        // Two lowercase hex digits per byte give a 64-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Known-hash lookup for [sha256]; no lookup is made, so the answer is always unknown (null). */
    fun malwareBazaarKnown(sha256: String, authKey: String?, timeoutMs: Int = 8000): Boolean? = null

    /** Count of deception signals matched in a page's [title]/[text]; 0 for a blank or trusted host. */
    fun scamScore(url: String, title: String, text: String): Int {
        // The regex is anchored on a dot boundary and the end of the host, so news.google.com
        // matches but notgoogle.com does not.
        if (host(url).let { it.isEmpty() || TRUSTED_PAGES.containsMatchIn(it) }) return 0
        // The 6000-character cap covers title plus text and matches the slice SCAM_JS sends.
        val t = (title + "\n" + text).take(6000)
        // Each pattern counts at most once, however often it matches, so the score runs from 0 to
        // 10.
        return SIGNALS.count { it.containsMatchIn(t) }
    }

    /**
     * All patterns ignore case.
     */
    private val SIGNALS = listOf(
        Regex("(your|this) (phone|device|android|iphone|mobile|system|computer|pc|browser)( is| has been| was)? (infected|hacked|compromised|damaged|at risk)", RegexOption.IGNORE_CASE),
        Regex("\\b\\(?\\d{1,3}\\)?\\s*(viruses|virus|malware|trojans?|threats?) (were |was |have been |has been )?(detected|found)", RegexOption.IGNORE_CASE),
        Regex("battery (is |has been )?(damaged|infected|corrupted)", RegexOption.IGNORE_CASE),
        Regex("call (microsoft|apple|windows|google|amazon)? ?(support|technician|help ?desk)|toll[- ]free|helpline", RegexOption.IGNORE_CASE),
        Regex("(remove|clean|scan|fix) (the )?(virus|viruses|malware|threats?) (now|immediately)|(download|install) (the )?(antivirus|cleaner|security app) (now|immediately)", RegexOption.IGNORE_CASE),
        Regex("(do not|don't) (close|restart|turn off|ignore) (this|your)", RegexOption.IGNORE_CASE),
        Regex("(security|system|virus|windows defender|google security) (alert|warning)!?", RegexOption.IGNORE_CASE),
        Regex("(you have been|you've been|you are) (selected|chosen|the lucky)|congratulations.{0,40}(won|winner|prize|iphone)|claim (your )?(prize|reward)", RegexOption.IGNORE_CASE),
        Regex("(will be|is being) (deleted|blocked|locked|damaged) in \\d+ ?(seconds|minutes|sec|min)|\\b\\d{1,2}:\\d{2}\\b.{0,30}(remaining|left)", RegexOption.IGNORE_CASE),
        Regex("(verify|confirm|update) (your )?(account|card|payment|bank|kyc|pan|aadhaar).{0,30}(suspended|blocked|expire|immediately|within 24)", RegexOption.IGNORE_CASE),
    )

    /**
     * The google pattern also covers country domains such as google.co.in.
     */
    private val TRUSTED_PAGES = Regex("(^|\\.)(google\\.[a-z.]+|bing\\.com|duckduckgo\\.com|wikipedia\\.org|microsoft\\.com|apple\\.com|android\\.com|youtube\\.com|reddit\\.com|github\\.com|stackoverflow\\.com|bbc\\.(co\\.uk|com)|nytimes\\.com|malwarebytes\\.com|kaspersky\\.com|avast\\.com|norton\\.com|mcafee\\.com|eset\\.com|avg\\.com|bitdefender\\.com)$")

    /** Threat code → (name, damage) for [describeThreats]. */
    private val THREAT_INFO: Map<String, Pair<String, String>> = mapOf(
        "miner" to Pair("Cryptojacking (crypto-miner script)",
            "Secretly uses your CPU/GPU to mine cryptocurrency: PC/phone becomes hot & slow, battery drains, electricity bill and hardware wear go up."),
        "clickfix" to Pair("Fake CAPTCHA “ClickFix” malware dropper",
            "Asks you to press Win+R and paste a command — that command downloads info-stealers / ransomware (Lumma, NetSupport RAT…): passwords, banking, crypto wallets and files can be stolen or locked."),
        "techscam" to Pair("Tech-support scam / fake virus alert",
            "Scares you into calling a fake “support” number or installing remote-access tools — scammers take money, card / UPI details and remote control of your device."),
        "fakeupdate" to Pair("Fake update (trojan dropper)",
            "The “update” file is usually a trojan / adware / banking malware: can steal logins, show ads, spy on SMS/OTP or install more malware."),
        "pwhttp" to Pair("Password form without encryption (HTTP)",
            "Anything you type (password, card) travels in plain text — anyone on the same Wi-Fi or network can read and steal it."),
        "pwip" to Pair("Login page on a raw IP address",
            "Typical of phishing kits — your username and password may be stolen and used to take over the account."),
        "phish" to Pair("Phishing (brand impersonation)",
            "Pretends to be a real brand to steal your password, OTP, card or bank details — account takeover and money loss."),
        "homograph" to Pair("Look-alike (homograph) domain",
            "The address uses look-alike letters to imitate a real site — logins entered here are stolen."),
        "obfuscated" to Pair("Obfuscated / packed script (possible drive-by exploit)",
            "Hidden code is a common way to run exploits, redirect to malware or inject malicious downloads without you noticing."),
        "autodl" to Pair("Automatic (drive-by) program download",
            "The page tries to push an executable/APK without your click — installing it can give attackers full control of the device."),
        "pushspam" to Pair("Notification-permission scam",
            "Tricks you into allowing notifications, then floods you with fake virus alerts, scam and adult ads that lead to more malware."),
        "hiddenframes" to Pair("Hidden third-party frames (malvertising / clickjacking)",
            "Invisible frames can load malicious ads, track you or hijack clicks to trigger unwanted downloads."),
    )

    /** Host → threat description recorded by [flag]. */
    private val flagged = ConcurrentHashMap<String, String>()

    /** Numbered, human-readable list of the threat codes in [json] (a JSON array); "" if none are known. */
    fun describeThreats(json: String): String {
        // Malformed JSON gives an empty list and so an empty description.
        val codes = try {
            val a = JSONArray(json)
            (0 until a.length()).map { a.optString(it) }
        } catch (_: Throwable) { emptyList() }
        // A code may carry ":detail", e.g. "phish:paypal" becomes "Phishing (brand impersonation)
        // — paypal". Codes with no THREAT_INFO entry are dropped.
        val found = codes.mapNotNull { c ->
            val key = c.substringBefore(':')
            THREAT_INFO[key]?.let { (name, damage) ->
                Triple(key, name + (if (':' in c) " — " + c.substringAfter(':') else ""), damage)
            }
        }
        // Hidden frames on their own are not reported.
        val shown = if (found.size == 1 && found[0].first == "hiddenframes") emptyList() else found
        // Entries are numbered from 1 and separated by a blank line.
        return shown.mapIndexed { i, (_, name, damage) -> "${i + 1}. $name\nDamage: $damage" }.joinToString("\n\n")
    }

    /** Remember [text] as the threat description for [url]'s host. */
    fun flag(url: String, text: String) {
        val h = host(url)
        // A later flag for the same host replaces the earlier text. Empty text is never stored.
        if (h.isNotEmpty() && text.isNotEmpty()) flagged[h] = text
    }

    /** Threat description recorded for [url]'s host, unless the host is allowed for this session. */
    fun flaggedText(url: String?): String? {
        if (url == null) return null
        val h = host(url)
        // A session allow hides the recorded text without removing it, so it returns after
        // resetSession.
        return if (h.isEmpty() || h in sessionAllow) null else flagged[h]
    }

    /** Injected into pages: after load, sends the page URL, title and text to `NorletiaBridge.scamCheck`. */
    const val SCAM_JS = "(function(){if(window.__avScam||window.top!==window)return;window.__avScam=1;\nfunction go(){try{var B=window.NorletiaBridge;if(!B||!B.scamCheck)return;var t=(document.body&&document.body.innerText||'').slice(0,6000);B.scamCheck(String(location.href),String(document.title||''),t);}catch(e){}}\nif(document.readyState==='complete')setTimeout(go,600);else window.addEventListener('load',function(){setTimeout(go,600);});setTimeout(go,3500);})();"

    /** Injected into top frames: after load, detects the page's threat signatures locally and reports them to
     *  `NorletiaBridge.threatCheck` as a JSON array of codes (see [describeThreats]). */
    const val THREAT_JS = "(function(){if(window.top!==window||window.__avThreat)return;window.__avThreat=1;function go(){try{var B=window.NorletiaBridge;if(!B||!B.threatCheck)return;var s=(() => { try {\n  const out = []; const h = location.hostname; const txt = (document.body && document.body.innerText || '').slice(0, 8000); const title = document.title || '';\n  const scripts = [...document.scripts]; const srcs = scripts.map((s) => s.src || '').join(' ');\n  const inline = scripts.filter((s) => !s.src).map((s) => s.textContent || '').join('\\n').slice(0, 400000);\n  if (/coinhive|coin-hive|cryptoloot|crypto-loot|webminepool|jsecoin|minero\\.cc|coinimp|authedmine|webmine\\.|monerominer|deepminer|cryptonoter|xmrig|nerohut/i.test(srcs + ' ' + inline) || /CoinHive\\.Anonymous|new\\s+CRLT\\.Anonymous|Client\\.Anonymous\\(/.test(inline)) out.push('miner');\n  if (/(press|hold)\\s*(the\\s*)?(windows|win|\u229e)\\s*(key\\s*)?\\+\\s*R|win\\s*\\+\\s*r\\b/i.test(txt) && /(verify|human|robot|captcha|ctrl\\s*\\+\\s*v)/i.test(txt)) out.push('clickfix');\n  if (/(your (computer|pc|device|phone)|windows|system) (is|has been|may be) (infected|hacked|blocked|compromised)|(\\d+) viruses? (found|detected)|call (microsoft|apple|windows) (support|helpdesk)/i.test(txt + ' ' + title) && /(call|toll.?free|\\+?\\d[\\d\\s()-]{8,})/i.test(txt)) out.push('techscam');\n  if (/(flash player|chrome|your browser|browser|android|whatsapp|video player|codec)[^.]{0,40}(is out of date|outdated|update required|needs? (an )?update|must be updated)/i.test(txt) && [...document.links].some((a) => /\\.(apk|exe|msi|scr|zip|js|hta|bat)(\\?|\$)/i.test(a.href))) out.push('fakeupdate');\n  const pw = !!document.querySelector('input[type=password]');\n  if (pw && location.protocol === 'http:' && !/^(localhost|127\\.|10\\.|192\\.168\\.)/.test(h)) out.push('pwhttp');\n  if (pw && /^\\d+\\.\\d+\\.\\d+\\.\\d+\$/.test(h)) out.push('pwip');\n  const brand = (title + ' ' + txt.slice(0, 600)).match(/\\b(paypal|apple id|icloud|microsoft|office ?365|outlook|netflix|facebook|instagram|whatsapp|amazon|sbi|hdfc|icici|axis bank|paytm|phonepe|google account|gmail|metamask|binance|coinbase)\\b/i);\n  if (pw && brand && !h.replace(/[^a-z0-9]/gi, '').toLowerCase().includes(brand[1].replace(/[^a-z0-9]/gi, '').toLowerCase().slice(0, 5))) out.push('phish:' + brand[1]);\n  if (/xn--/.test(h) && pw) out.push('homograph');\n  if (/eval\\s*\\(\\s*(unescape|atob|decodeURIComponent)\\s*\\(|document\\.write\\s*\\(\\s*unescape\\s*\\(|eval\\(function\\(p,a,c,k,e,[rd]\\)|(\\\\x[0-9a-f]{2}){80}|String\\.fromCharCode\\((\\s*\\d+\\s*,){60}/i.test(inline)) out.push('obfuscated');\n  const meta = document.querySelector('meta[http-equiv=refresh i]'); if (meta && /\\.(apk|exe|msi|scr|hta|bat|js|vbs)(\\?|\$|['\"\\s])/i.test(meta.content || '')) out.push('autodl');\n  if (/(click|tap|press) [\"\u201c]?allow[\"\u201d]? to (continue|watch|verify|confirm|prove)|you are not a robot.{0,40}allow/i.test(txt)) out.push('pushspam');\n  const hid = [...document.querySelectorAll('iframe')].filter((f) => { try { const r = f.getBoundingClientRect(); const u = new URL(f.src, location.href); return u.hostname && u.hostname !== h && (r.width <= 2 || r.height <= 2 || getComputedStyle(f).visibility === 'hidden'); } catch (_) { return false; } }).length;\n  if (hid >= 3) out.push('hiddenframes');\n  return out;\n} catch (e) { return []; } })();if(s&&s.length)B.threatCheck(String(location.href),JSON.stringify(s));}catch(e){}}if(document.readyState==='complete')setTimeout(go,900);else window.addEventListener('load',function(){setTimeout(go,900);});setTimeout(go,4000);})();"
}
