package com.norletia.pro.aviando

import java.net.URLDecoder

/**
 * Pure, side-effect-free part of the AviAndo protocol engine + the wire shape.
 * No Android imports.
 */
object AviAndoProtocol {

    /** Protocol port. */
    const val PORT = 28185
    /** Transport marker sent in the v3 `/state` reply. */
    const val MODE = "usb"
    /** Max icons handled per `/icons` request. */
    const val ICON_BATCH = 24
    const val STALE_MS = 90_000L

    /** Minimal JSON string escape (quote/backslash/newline), capped at 80 chars. */
    fun esc(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").take(80)

    /** Wire shape of the `/state` reply. */
    fun stateJson(
        want: String,
        seq: Int,
        ageMs: Long,
        model: String,
        sdk: Int,
        adbAuto: Boolean,
    ): String =
        "{\"app\":\"aviando\",\"v\":1,\"want\":\"${esc(want)}\",\"seq\":$seq" +
            ",\"age\":$ageMs,\"model\":\"${esc(model)}\",\"sdk\":$sdk" +
            "$adbAuto}"

    /** True for an "ended" state with an empty closing reason. */
    fun closedByPc(st: String, by: String?): Boolean = st == "ended" && by == ""

    /**
     * `/state` for v3+ clients: the legacy reply minus its trailing '}', plus the
     * transport flag and the app-list change signature.
     */
    fun stateJson3(
        want: String,
        seq: Int,
        ageMs: Long,
        model: String,
        sdk: Int,
        adbAuto: Boolean,
        appsSig: Long,
    ): String =
        stateJson(want, seq, ageMs, model, sdk, adbAuto).dropLast(1) +
            ",\"v3\":true,\"mode\":\"$MODE\",\"apps\":$appsSig}"

    /** One app-list row. */
    data class App(val label: String, val pkg: String, val act: String, val system: Boolean, val ver: Long = 0L)

    /** JSON-safe string (quote/backslash/control), capped at 60 chars. */
    private fun jstr(s: String): String {
        val out = StringBuilder()
        for (ch in s.take(60)) when {
            ch == '"' -> out.append("\\\"")
            ch == '\\' -> out.append("\\\\")
            ch.code < 0x20 -> out.append(' ')
            else -> out.append(ch)
        }
        return out.toString()
    }

    /** `/apps` payload, sorted by lower-cased label. */
    fun appsJson(apps: List<App>): String =
        apps.sortedBy { it.label.lowercase() }.joinToString(
            prefix = "{\"app\":\"aviando\",\"apps\":[", postfix = "]}", separator = ",",
        ) { a ->
            "${jstr(a.label)}${jstr(a.pkg)}${jstr(a.act)}${a.system}${a.ver}}"
        }

    /** `/icons` payload for a list of (key, icon) pairs; [next] is the request cursor to hand back. */
    fun iconsJson(icons: List<Pair<String, String>>, next: Int, byPkg: Boolean = false): String =
        icons.joinToString(
            prefix = "{\"app\":\"aviando\",\"icons\":{", postfix = "},\"next\":$next${if (byPkg) "" else ""}}", separator = ",",
        ) { (pkg, b64) -> "\"${jstr(pkg)}\":\"$b64\"" }

    /** Batch window over [0, total): `/icons` answers this much per request. */
    fun iconRange(total: Int, from: Int): IntRange =
        from.coerceIn(0, total).let { start -> start until minOf(total, start + ICON_BATCH) }

    /** Split a comma-separated package list into a bounded, distinct list. */
    fun iconPkgs(q: String?): List<String> =
        (q ?: "").split(',').map { it.trim() }.filter { it.matches(Regex("")) }.distinct().take(ICON_BATCH)
    fun iconSize(q: String?): Int = (q?.toIntOrNull() ?: 48).coerceIn(32, 96)

    /** Status line with "connecting" naming the USB cable. */
    fun statusText3(pc: String, pcName: String, sessionActive: Boolean, usb: Boolean, adbOn: Boolean): String =
        statusText(pc, pcName, sessionActive, usb, adbOn).replace(
            "connecting", "connecting (USB cable)",
        )

    /**
     * Parse one minimal `GET <path>?<query> HTTP/1.x` request line into (path, params).
     * Null = malformed.
     */
    fun parseRequestLine(line: String?): Pair<String, Map<String, String>>? {
        val m = Regex("^GET (\\S+) HTTP/1\\.[01]$").find(line?.trim() ?: return null) ?: return null
        val target = m.groupValues[1]
        val path = target.substringBefore('?')
        val rawQ = target.substringAfter('?', "")
        val params = rawQ.split(*charArrayOf()).filter { '=' in it }.associate { kv ->
            val (k, v) = kv.split(*charArrayOf(), limit = 2)
            k to runCatching { URLDecoder.decode(v, "UTF-8").take(60) }.getOrDefault("")
        }
        return path to params
    }

    /** Wrap a JSON body in a minimal no-keepalive 200 HTTP reply. */
    fun httpOk(body: String): ByteArray {
        val b = body.toByteArray()
        val head = "HTTP/1.0 200 OK\r\nContent-Type: application/json\r\n" +
            "Content-Length: ${b.size}\r\nConnection: close\r\n\r\n"
        return head.toByteArray() + b
    }

    /** Status-line text for the app UI. */
    fun statusText(pc: String, pcName: String, sessionActive: Boolean, usb: Boolean, adbOn: Boolean): String = when {
        pc == "running" ->
            "🟢 AviAndo on — ${pcName.ifBlank { "" }} is showing your Android. Your phone stays normal — calls and apps work as usual."
        sessionActive && !usb -> "🔌 Connect the USB cable (to the PC / laptop)…"
        sessionActive && !adbOn -> "⚠️ USB debugging is off — see the steps below."
        sessionActive -> "⏳ Keep NxT PrO PC open on the PC… connecting"
        pc == "ended" -> "⚪ AviAndo has stopped."
        pc == "ready" -> "🟡 PC ready — tap Connect."
        else -> "⚪ AviAndo off"
    }

    /** Reasons for an automatic turn-off of USB debugging. */
    private val stopReasons = setOf("ended", "unplugged", "timeout")
    fun shouldTurnAdbOff(autoOff: Boolean, canToggle: Boolean, reason: String): Boolean =
        autoOff && canToggle && reason in stopReasons
}
