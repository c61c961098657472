package com.norletia.pro.keyboard

/**
 * The keyboard's engine: key labels go in through [press], and the returned [KbOp]s describe the edits to apply to the text being typed into.
 *
 * Converting languages are done the way phone IMEs do it - delete-and-retype against an own buffer: each change recomputes the converted output for
 * the whole buffer, diffs it against what was already typed and emits only the difference.
 */
class KbEngine(var lang: KbLang = KbLang.EN) {
    var shift = false
    var caps = false
    var symbols = false
    var page = 0          // 0 = letters, 1 = symbols, 2 = symbols page 2
    /** Kana output as katakana instead of hiragana; follows caps lock in Japanese and is reset by the globe key. */
    var katakana = false

    /** What is already in the field for the current composition (the converted buffer). */
    private var out = ""
    private val buf = StringBuilder()

    val composing get() = buf.toString()

    /** The preview of the current buffer, converted. */
    val preview get() = out

    /**
     * For code "as", the Bengali converter's output has every 'র' replaced by 'ৰ'.
     */
    private fun conv(w: String): String = when (lang.kind) {
        KbLang.Kind.PINYIN -> w
        KbLang.Kind.AVRO_BN -> Avro.bangla(w).let { if (lang.code == "as") it.replace('র', 'ৰ') else it }
        KbLang.Kind.AVRO_HI -> Avro.hindi(w)
        KbLang.Kind.INDIC -> IndicPhonetic.convert(w, lang.script)
        KbLang.Kind.KANA -> if (katakana) Kana.katakana(Kana.hiragana(w)) else Kana.hiragana(w)
        KbLang.Kind.HANGUL -> Hangul.compose(w)
        KbLang.Kind.ETHIOPIC -> Ethiopic.convert(w)
        KbLang.Kind.DIRECT -> w
    }

    /** Candidate list for the current buffer: pinyin candidates, or for Japanese the katakana and hiragana forms of the buffer. */
    val candidates: List<Pinyin.Cand>
        get() = when {
            buf.isEmpty() -> emptyList()
            lang.kind == KbLang.Kind.PINYIN -> Pinyin.candidates(lang.table, buf.toString())
            lang.kind == KbLang.Kind.KANA -> listOf(Pinyin.Cand(Kana.katakana(out), buf.length), Pinyin.Cand(Kana.hiragana(buf.toString()), buf.length)).distinct()
            else -> emptyList()
        }

    /** Accept a candidate: insert its text and keep converting whatever of the buffer it did not consume. */
    fun pick(c: Pinyin.Cand): List<KbOp> {
        // The candidate is inserted in place of the whole preview. Example: buffer "nihao",
        // candidate "你" consuming 2: Delete(5), Insert("你"), then "hao" is converted and inserted
        // after it.
        val rest = buf.toString().drop(c.consumed)
        val ops = ArrayList(retype(""))
        ops += KbOp.Insert(c.text)
        // out is cleared after the insert so the leftover is diffed against nothing. The candidate
        // text is no longer part of the composition, so later edits never delete it.
        buf.setLength(0); buf.append(rest); out = ""
        // If nothing is left over, the buffer is already empty and commit only resets state.
        if (rest.isNotEmpty()) ops += retype(conv(rest)) else commit()
        return ops
    }

    /**
     * Committing only forgets the composition. The converted text already typed stays in the field
     * as final text.
     */
    fun commit() { buf.setLength(0); out = "" }

    /** Replace what is on screen for this composition with `newOut`, emitting the cheapest delete+insert. */
    private fun retype(newOut: String): List<KbOp> {
        // Keeps the common prefix and retypes only the tail. Example: out "ab", newOut "ac": i =
        // 1, Delete(1), Insert("c").
        var i = 0
        val m = minOf(out.length, newOut.length)
        while (i < m && out[i] == newOut[i]) i++
        val ops = ArrayList<KbOp>()
        if (out.length - i > 0) ops += KbOp.Delete(out.length - i)
        if (newOut.length - i > 0) ops += KbOp.Insert(newOut.substring(i))
        out = newOut
        return ops
    }

    /**
     * Decides which keys feed the conversion buffer. Letters always do. Quote and tilde only do
     * for Indic, Ethiopic and kana. The hyphen only does for kana.
     */
    private fun phoneticChar(k: String) = lang.phonetic && !symbols && k.length == 1 && (k[0].isLetter() || "`^:".contains(k[0]) || ("'~".contains(k[0]) && lang.kind in setOf(KbLang.Kind.INDIC, KbLang.Kind.ETHIOPIC, KbLang.Kind.KANA)) || (k == "-" && lang.kind == KbLang.Kind.KANA))

    /** Feed a key label from the pad. Returns the edit ops; an empty list means "no text change" (shift, page and language keys). */
    fun press(key: String): List<KbOp> {
        when (key) {
            "🌐" -> { commit(); lang = KbLangs.next(lang); shift = false; symbols = false; page = 0; katakana = false; return emptyList() }
            "?123", "ABC" -> { symbols = !symbols; page = if (symbols) 1 else 0; shift = false; caps = false; return emptyList() }
            "▾" -> return emptyList()
            "⌫" -> if (buf.isNotEmpty()) { buf.setLength(buf.length - 1); val ops = retype(conv(buf.toString())); if (buf.isEmpty()) commit(); return ops } else return listOf(KbOp.Backspace)
            "⏎" -> { if (lang.kind == KbLang.Kind.PINYIN && buf.isNotEmpty()) { commit(); return emptyList() }; commit(); return listOf(KbOp.Enter) }
            "␣" -> {
                // If pinyin yields no candidate, this falls through and the raw buffer stays as
                // typed.
                if (lang.kind == KbLang.Kind.PINYIN && buf.isNotEmpty()) candidates.firstOrNull()?.let { return pick(it) }
                commit()
                return listOf(KbOp.Insert(" "))
            }
            "⋯" -> { commit(); page = (page + 1) % 3; symbols = page > 0; shift = false; caps = false; return emptyList() }
            "⇧" -> {
                // Cycles off, then one-shot shift, then caps lock (shift stays true), then off.
                if (shift && !caps) caps = true else { caps = false; shift = !shift }
                if (lang.kind == KbLang.Kind.KANA) {
                    katakana = caps   // caps lock switches kana output to katakana and re-renders the composition
                    if (buf.isNotEmpty()) return retype(conv(buf.toString()))
                }
                return emptyList()
            }
        }
        // Shift is applied before the phonetic check, so the uppercase form is what gets buffered.
        val k = if (shift && key.length == 1 && lang.layout.shiftRows == null && lang.kind != KbLang.Kind.HANGUL) key.uppercase(lang.layout.locale) else key
        // One-shot shift ends after a key. It persists under caps lock and on symbol pages.
        if (shift && !caps && !symbols) shift = false
        if (phoneticChar(k)) { buf.append(k); return retype(conv(buf.toString())) }
        // Digits and punctuation commit the composition; pinyin first takes its top candidate
        return if (lang.phonetic && !symbols && (k == "." || k == "," || k[0].isDigit()) && lang.kind != KbLang.Kind.PINYIN && lang.kind != KbLang.Kind.HANGUL) {
            commit(); listOf(KbOp.Insert(conv(k)))
        } else if (lang.kind == KbLang.Kind.PINYIN && !symbols && (k == "." || k == ",")) {
            val ops = ArrayList<KbOp>()
            // pick may leave an unconsumed rest in the buffer. The commit keeps its converted text
            // but ends the composition before the mark.
            candidates.firstOrNull()?.let { ops += pick(it) }
            commit()
            ops += KbOp.Insert(if (k == ".") "。" else "，")   // full-width CJK marks
            ops
        } else {
            commit(); listOf(KbOp.Insert(k))   // any other key commits the composition first
        }
    }

    /** Cursor move: commits the composition, moves the caret. */
    fun move(by: Int): List<KbOp> { commit(); return listOf(KbOp.Move(by)) }
}
