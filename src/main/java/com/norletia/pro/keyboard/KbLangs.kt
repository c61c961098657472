/*
 * Builds the catalogue of keyboard languages once, when the object is first loaded. Fixed row
 * layouts, a shared Latin long-press table and small builders feed a list of definitions. The
 * second init block removes duplicate codes from that list, adds a plain QWERTY entry for other
 * ISO 639 codes the JVM can name, and turns the result into the ordered ALL list and the BY code
 * index. Kotlin runs property initialisers and init blocks from top to bottom, so layouts exist
 * before the first init uses them and BY exists before EN and the enabled default read it. Callers
 * then resolve languages with byCode, keep the user's selection through setEnabledCodes and next,
 * filter with search, and read long-press alternatives with variants.
 */
package com.norletia.pro.keyboard

import java.util.Locale

/**
 * Language registry: keyboard layouts, long-press variants and the list of
 * languages offered to the user, plus the currently enabled selection.
 */
object KbLangs {

    // ===== Latin base rows =====
    private val QWERTY = rows("q w e r t y u i o p", "a s d f g h j k l", "z x c v b n m")
    /**
     * QWERTZ swaps z and y relative to QWERTY, but its first row still starts with "q w", so
     * languages built on it are labelled by their code.
     */
    private val QWERTZ = rows("q w e r t z u i o p", "a s d f g h j k l", "y x c v b n m")
    /**
     * The first row starts with "a z", which the label rule also treats as Latin; the second row
     * has ten keys and the third six.
     */
    private val AZERTY = rows("a z e r t y u i o p", "q s d f g h j k l m", "w x c v b n")

    /** Shared Latin long-press variants */
    val LATIN_LP: Map<String, String> = mapOf(
        "a" to "à á â ä æ ã å ā ă ą ạ ả ấ ầ ẩ ẫ ậ ắ ằ ẳ ẵ ặ ǎ ɑ",
        "b" to "ɓ ḅ",
        "c" to "ç ć č ĉ ċ",
        "d" to "ď đ ð ḍ ɗ",
        "e" to "è é ê ë ē ĕ ė ę ě ẹ ẻ ẽ ế ề ể ễ ệ ə ɛ",
        "g" to "ğ ĝ ġ ģ ǧ ɣ",
        "h" to "ĥ ħ ḥ ḫ",
        "i" to "ì í î ï ī ĭ į ı ỉ ị ĩ ǐ ɨ",
        "j" to "ĵ ǰ",
        "k" to "ķ ǩ ƙ ḱ",
        "l" to "ł ľ ĺ ļ ŀ ḷ",
        "m" to "ḿ ṁ ṃ",
        "n" to "ñ ń ň ņ ŋ ǹ ṅ ṇ",
        "o" to "ò ó ô ö õ ø ō ŏ ő œ ọ ỏ ố ồ ổ ỗ ộ ơ ớ ờ ở ỡ ợ ǒ ɔ",
        "p" to "ṕ",
        "r" to "ř ŕ ŗ ṛ",
        "s" to "ß ś š ş ș ŝ ṣ",
        "t" to "ţ ț ť þ ṭ ŧ",
        "u" to "ù ú û ü ū ŭ ů ű ų ư ứ ừ ử ữ ự ụ ủ ũ ǔ ʉ",
        "v" to "ʋ ṽ",
        "w" to "ŵ ẃ ẁ ẅ",
        "x" to "χ",
        "y" to "ý ÿ ŷ ỳ ỵ ỷ ỹ ƴ",
        "z" to "ź ż ž ʒ ẓ",
        "ă" to "ắ ằ ẳ ẵ ặ",
        "â" to "ấ ầ ẩ ẫ ậ",
        "ê" to "ế ề ể ễ ệ",
        "ô" to "ố ồ ổ ỗ ộ",
        "ơ" to "ớ ờ ở ỡ ợ",
        "ư" to "ứ ừ ử ữ ự",
        "'" to "ʼ ʻ ’ ‘ ʿ ʾ",
    )

    // ===== Builders =====
    private fun rows(vararg s: String) = s.toList()
    /**
     * Layouts built here have no shift rows, so variants() upper-cases their long-press entries
     * when shift is on. Map.plus lets the right side win, so an extra entry replaces the shared
     * one for the same key, as "tl" does for "n". With default arguments, rows is the QWERTY
     * instance itself, which the label rule in the second init block detects by identity.
     */
    private fun latin(rows: List<String> = QWERTY, loc: String = "en", extra: Map<String, String> = emptyMap()) =
        KbLayout(rows, shiftRows = null, locale = Locale.forLanguageTag(loc), longPress = LATIN_LP + extra)
    /** Latin layout = base rows; accent letters appended to the end of each row */
    private fun latinX(loc: String, a: String = "", b: String = "", c: String = "",
                       base: List<String> = QWERTY, lp: Map<String, String> = emptyMap()): KbLayout {
        // Each accent string is appended after a space only when it is non-empty, so latinX("es",
        // b = "ñ") yields "q w e r t y u i o p", "a s d f g h j k l ñ" and "z x c v b n m". Only
        // base[0] to base[2] are read, so base needs at least three rows.
        val r = arrayOf(
            base[0] + (if (a.isEmpty()) "" else " $a"),
            base[1] + (if (b.isEmpty()) "" else " $b"),
            base[2] + (if (c.isEmpty()) "" else " $c")
        )
        // The new list is never the QWERTY instance, even with no accents, so labelling falls back
        // to the "q w" and "a z" prefix checks.
        return latin(r.toList(), loc, lp)
    }
    /**
     * Appends extra to the third row and merges lp over the base long-press pair, with keys from
     * lp winning.
     */
    private fun cyrX(loc: String, extra: String, lp: Map<String, String> = emptyMap()) = KbLayout(rows(
        "й ц у к е н г ш щ з х ъ",
        "ф ы в а п р о л д ж э ё",
        "я ч с м и т ь б ю $extra"
    ), shiftRows = null, locale = Locale(loc), longPress = mapOf("е" to "ё", "ь" to "ъ") + lp)

    // ===== Regional layouts =====
    private val RU = KbLayout(rows(
        "й ц у к е н г ш щ з х",
        "ф ы в а п р о л д ж э",
        "я ч с м и т ь б ю"
    ), shiftRows = null, locale = Locale("ru"), longPress = mapOf("е" to "ё", "ь" to "ъ"))

    /**
     * Unlike RU, this map has no entry for "е" or "ь"; "ґ" and "ї" are reachable both as row keys
     * and by long-press.
     */
    private val UK = KbLayout(rows(
        "й ц у к е н г ш щ з х ї",
        "ф і в а п р о л д ж є",
        "я ч с м и т ь б ю ґ '"
    ), shiftRows = null, locale = Locale("uk"), longPress = mapOf("г" to "ґ", "і" to "ї"))

    private val BE = KbLayout(rows(
        "й ц у к е н г ш ў з х",
        "ф ы в а п р о л д ж э",
        "я ч с м і т ' б ю ё"
    ), shiftRows = null, locale = Locale("be"), longPress = mapOf("е" to "ё", "і" to "и"))

    private val BG = KbLayout(rows(
        "я в е р т ъ у и о п ч",
        "а с д ф г х й к л ш щ",
        "з ь ц ж б н м ю"
    ), shiftRows = null, locale = Locale("bg"), longPress = mapOf("и" to "ѝ"))

    private val SR = KbLayout(rows(
        "љ њ е р т з у и о п ш",
        "а с д ф г х ј к л ч ћ",
        "ѕ џ ц в б н м ђ ж"
    ), shiftRows = null, locale = Locale("sr"))

    private val MK = KbLayout(rows(
        "љ њ е р т ѕ у и о п ш ѓ",
        "а с д ф г х ј к л ч ќ ж",
        "з џ ц в б н м"
    ), shiftRows = null, locale = Locale("mk"), longPress = mapOf("е" to "ѐ", "и" to "ѝ"))

    // Kazakh rows with the long-press set of the extended Cyrillic builder
    private val KK = KbLayout(rows(
        "й ц у к е н г ш щ з х ә",
        "ф ы в а п р о л д ж э і",
        "я ч с м и т ь б ю ң ғ ү ұ қ ө һ"
    ), shiftRows = null, locale = Locale("kk"), longPress = cyrX("kk", "", mapOf(
        "а" to "ә", "о" to "ө", "у" to "ү ұ", "к" to "қ", "н" to "ң", "г" to "ғ", "х" to "һ", "и" to "і"
    )).longPress)
    /**
     * Shares RU's long-press pair; the three added letters sit at the end of the third row.
     */
    private val KY = KbLayout(rows(
        "й ц у к е н г ш щ з х",
        "ф ы в а п р о л д ж э",
        "я ч с м и т ь б ю ң ө ү"
    ), shiftRows = null, locale = Locale("ky"), longPress = mapOf("е" to "ё", "ь" to "ъ"))
    private val TG = KbLayout(rows(
        "й қ у к е н г ш ҳ з х ъ",
        "ф ҷ в а п р о л д ж э",
        "я ч с м и т ӣ б ю ғ ӯ"
    ), shiftRows = null, locale = Locale("tg"), longPress = mapOf("е" to "ё"))
    private val MN = KbLayout(rows(
        "ф ц у ж э н г ш ү з к ъ",
        "й ы б ө а х р о л д п",
        "я ч ё с м и т ь в ю е щ"
    ), shiftRows = null, locale = Locale("mn"))

    private val TT = KbLayout(rows(
        "й ө у к е н г ш ә з х ү",
        "ф ы в а п р о л д ң э һ",
        "я ч с м и т җ б ю ж ь ъ"
    ), shiftRows = null, locale = Locale("tt"), longPress = mapOf("е" to "ё"))

    private val BA = KbLayout(rows(
        "й ц у к е н г ш щ з х ә",
        "ф ы в а п р о л д ж э ө",
        "я ч с м и т ь б ю ҡ ғ ҫ ҙ ң ү һ"
    ), shiftRows = null, locale = Locale("ba"), longPress = mapOf("е" to "ё"))

    private val CV = KbLayout(rows(
        "й ц у к е н г ш щ з х",
        "ф ы в а п р о л д ж э",
        "я ч с м и т ь б ю ӑ ӗ ҫ ӳ"
    ), shiftRows = null, locale = Locale("cv"), longPress = mapOf("е" to "ё"))
    private val OS = KbLayout(rows(
        "й ц у к е н г ш щ з х",
        "ф ы в а п р о л д ж э",
        "я ч с м и т ь б ю ӕ"
    ), shiftRows = null, locale = Locale("os"), longPress = mapOf("е" to "ё"))

    /**
     * The first key is ";", and its long-press offers "·"; the entries for "ι" and "υ" hold three
     * alternatives each, which variants() splits on spaces.
     */
    private val EL = KbLayout(rows(
        "; ς ε ρ τ υ θ ι ο π",
        "α σ δ φ γ η ξ κ λ",
        "ζ χ ψ ω β ν μ"
    ), shiftRows = null, locale = Locale("el"),
        longPress = mapOf("α" to "ά", "ε" to "έ", "η" to "ή", "ι" to "ί ϊ ΐ", "ο" to "ό", "υ" to "ύ ϋ ΰ", "ω" to "ώ", ";" to "·"))

    /**
     * Shift switches to a separate set of rows instead of upper-casing. Because shiftRows is
     * non-null, variants() returns long-press entries unchanged. The unshifted rows hold 8, 10 and
     * 9 keys, and decimal is set to ",".
     */
    private val HE = KbLayout(rows(
        "ק ר א ט ו ן ם פ",
        "ש ד ג כ ע י ח ל ך ף",
        "ז ס ב ה נ מ צ ת ץ"
    ), shiftRows = rows(
        "\u05b0 \u05b1 \u05b2 \u05b3 \u05b4 \u05b5 \u05b6 \u05b7 \u05b8 \u05b9 \u05bb",
        "\u05bc \u05c1 \u05c2 \u05be \u05f3 \u05f4 \u20aa \u05f0 \u05f1 \u05f2",
        "\u05bf \u05c3 \u05c0 \u05c6 \u05bd"
    ), decimal = ",")

    /**
     * Uses the same unshifted rows as HE. Several shifted keys are two code points long, which is
     * why keys are strings rather than single characters.
     */
    private val YI = KbLayout(rows(
        "ק ר א ט ו ן ם פ",
        "ש ד ג כ ע י ח ל ך ף",
        "ז ס ב ה נ מ צ ת ץ"
    ), shiftRows = rows(
        "\u05d0\u05b7 \u05d0\u05b8 \u05d5\u05bc \u05d9\u05b4 \u05f2\u05b7 \u05e4\u05bc \u05e4\u05bf \u05db\u05bc",
        "\u05d1\u05bf \u05e9\u05c2 \u05ea\u05bc \u05db\u05bf \u05f0 \u05f1 \u05f2 \u05be",
        "\u05f3 \u05f4 \u05bc \u05b7 \u05b8"
    ))

    /**
     * The shifted rows hold 12, 11 and 10 keys against 12, 11 and 9 unshifted, so the two sets
     * need not match in length.
     */
    private val FA = KbLayout(rows(
        "\u0636 \u0635 \u062b \u0642 \u0641 \u063a \u0639 \u0647 \u062e \u062d \u062c \u0686",
        "\u0634 \u0633 \u06cc \u0628 \u0644 \u0627 \u062a \u0646 \u0645 \u06a9 \u06af",
        "\u0638 \u0637 \u0632 \u0631 \u0630 \u062f \u067e \u0648 \u0698"
    ), shiftRows = rows(
        "\u064b \u064c \u064d \u064e \u064f \u0650 \u0651 \u0652 \u0622 \u0621 \u0626 \u0624",
        "\u0625 \u0623 \u0629 \u064a \u0643 \u06c0 \u0654 \u0670 \u00ab \u00bb \u061f",
        "\u06f0 \u06f1 \u06f2 \u06f3 \u06f4 \u06f5 \u06f6 \u06f7 \u06f8 \u06f9"
    ), decimal = "\u060c")

    /**
     * The first row matches FA's; the second and third rows differ only in their last key.
     */
    private val PS = KbLayout(rows(
        "\u0636 \u0635 \u062b \u0642 \u0641 \u063a \u0639 \u0647 \u062e \u062d \u062c \u0686",
        "\u0634 \u0633 \u06cc \u0628 \u0644 \u0627 \u062a \u0646 \u0645 \u06a9 \u06ab",
        "\u0638 \u0637 \u0632 \u0631 \u0630 \u062f \u067e \u0648 \u0696"
    ), shiftRows = rows(
        "\u067c \u0689 \u0693 \u069a \u06bc \u06d0 \u06cd \u0626 \u0698 \u0681 \u0685 \u064a",
        "\u0622 \u0621 \u0624 \u0629 \u064b \u064c \u064e \u064f \u0650 \u0651 \u0652",
        "\u06f0 \u06f1 \u06f2 \u06f3 \u06f4 \u06f5 \u06f6 \u06f7 \u06f8 \u06f9"
    ), decimal = "\u060c")

    private val SD = KbLayout(rows(
        "\u0642 \u0635 \u064a \u0631 \u062a \u067d \u067f \u0639 \u06b3 \u0648 \u067e",
        "\u0627 \u0633 \u062f \u0641 \u06af \u0647 \u062c \u06aa \u0644 \u06a9",
        "\u0632 \u0634 \u0686 \u0637 \u0628 \u0646 \u0645 \u0684 \u0683"
    ), shiftRows = rows(
        "\u06a6 \u0699 \u068c \u068f \u068a \u062b \u067a \u0680 \u06bb \u0687 \u06b1",
        "\u0622 \u0636 \u068d \u0638 \u063a \u062d \u062c\u06be \u062e \u06b3 \u06b1",
        "\u0630 \u0698 \u06be \u0621 \u06fd \u0624 \u0626"
    ), decimal = "\u060c")

    /**
     * Several keys in the second shifted row combine two code points into one key.
     */
    private val CKB = KbLayout(rows(
        "\u0642 \u0648 \u06d5 \u0631 \u062a \u06cc \u0626 \u062d \u06c6 \u067e",
        "\u0627 \u0633 \u062f \u0641 \u06af \u0647 \u0698 \u06a9 \u0644",
        "\u0632 \u062e \u062c \u06a4 \u0628 \u0646 \u0645"
    ), shiftRows = rows(
        "\u0695 \u06b5 \u06ce \u0634 \u0686 \u0639 \u063a \u06a4 \u0654 \u0621",
        "\u0626\u0627 \u0626\u06d5 \u0626\u06ce \u0626\u06c6 \u0626\u0648 \u0626\u06cc \u0647\u200c \u0637 \u0635",
        "\u0632 \u0636 \u0630 \u062b \u0638 \u060c \u061f"
    ), decimal = "\u060c")

    private val UG = KbLayout(rows(
        "\u0686 \u06cb \u06d0 \u0631 \u062a \u064a \u06c7 \u06ad \u0648 \u067e",
        "\u06be \u0633 \u062f \u0627 \u06d5 \u0628 \u0644 \u0643 \u06af \u0641",
        "\u0632 \u0634 \u063a \u06c8 \u0646 \u0645 \u0642 \u062e \u062c"
    ), shiftRows = rows(
        "\u0698 \u06c6 \u0626 \u0649 \u0626\u0627 \u0626\u06d5 \u0626\u06d0 \u0626\u0649 \u0626\u0648",
        "\u0626\u06c7 \u0626\u06c6 \u0626\u06c8 \u060c \u061b \u061f \u00ab",
        "\u00bb \u0640"
    ), decimal = "\u060c")

    private val DV = KbLayout(rows(
        "\u07b0 \u0787 \u07ac \u0783 \u078c \u0794 \u07aa \u07a8 \u07ae \u0795",
        "\u07a6 \u0790 \u078b \u078a \u078e \u0780 \u0796 \u0786 \u078d",
        "\u0792 \u0797 \u0788 \u0784 \u0782 \u0789 \u079d"
    ), shiftRows = rows(
        "\u07a4 \u07a2 \u07ad \u079c \u0793 \u07a0 \u07ab \u07a9 \u07af \u00f7",
        "\u07a7 \u0781 \u0791 \ufdf2 \u07a3 \u0799 \u079b \u079a \u0785",
        "\u07a1 \u0798 \u07a5 \u079e \u078f \u079f \u0798"
    ), decimal = "\u060c")

    /**
     * No locale is passed, so variants() lowercases and uppercases with whatever locale KbLayout
     * defaults to; only some keys differ between the unshifted and shifted rows.
     */
    private val KA = KbLayout(rows(
        "ქ წ ე რ ტ ყ უ ი ო პ",
        "ა ს დ ფ გ ჰ ჯ კ ლ",
        "ზ ხ ც ვ ბ ნ მ"
    ), shiftRows = rows(
        "ქ ჭ ე ღ თ ყ უ ი ო პ",
        "ა შ დ ფ გ ჰ ჟ კ ლ",
        "ძ ხ ჩ ვ ბ ნ მ"
    ))
    /**
     * The long-press map also covers "." and ",", which are not among these rows; variants() looks
     * keys up by string, so these entries serve any key that sends those characters. fullStop and
     * decimal override the defaults.
     */
    private val HY = KbLayout(rows(
        "ք ո ե ռ տ ը ւ ի օ պ խ ծ",
        "ա ս դ ֆ գ հ յ կ լ ր ճ ժ",
        "զ ղ ց վ բ ն մ շ չ ջ"
    ), shiftRows = null, locale = Locale("hy"), longPress = mapOf(
        "ե" to "է և", "տ" to "թ", "պ" to "փ", "դ" to "ձ", "." to "։", "," to "՝ ՞ ՛"
    ), decimal = ",", fullStop = "։")
    /**
     * Because shift rows are given, the long-press entries here are never upper-cased.
     */
    private val TH = KbLayout(rows(
        "ก ข ฃ ค ฅ ฆ ง จ ฉ ช ซ ฌ",
        "ญ ฎ ฏ ฐ ฑ ฒ ณ ด ต ถ ท ธ",
        "น บ ป ผ ฝ พ ฟ ภ ม ย"
    ), shiftRows = rows(
        "ร ฤ ล ฦ ว ศ ษ ส ห ฬ อ ฮ",
        "\u0e30 \u0e31 \u0e32 \u0e33 \u0e34 \u0e35 \u0e36 \u0e37 \u0e38 \u0e39 \u0e3a \u0e47",
        "\u0e40 \u0e41 \u0e42 \u0e43 \u0e44 \u0e48 \u0e49 \u0e4a \u0e4b \u0e4c \u0e46 \u0e2f"
    ), longPress = mapOf("\u0e46" to "\u0e45 \u0e3f", "\u0e30" to "\u0e4d"))
    private val LO = KbLayout(rows(
        "\u0e81 \u0e82 \u0e84 \u0e87 \u0e88 \u0eaa \u0e8a \u0e8d \u0e94 \u0e95 \u0e96 \u0e97",
        "\u0e99 \u0e9a \u0e9b \u0e9c \u0e9d \u0e9e \u0e9f \u0ea1 \u0ea2 \u0ea3 \u0ea5 \u0ea7",
        "\u0eab \u0ead \u0eae \u0edc \u0edd \u0ebd \u0ebc \u0ec6"
    ), shiftRows = rows(
        "\u0eb0 \u0eb1 \u0eb2 \u0eb3 \u0eb4 \u0eb5 \u0eb6 \u0eb7 \u0eb8 \u0eb9 \u0ebb \u0ecd",
        "\u0ec0 \u0ec1 \u0ec2 \u0ec3 \u0ec4 \u0ec8 \u0ec9 \u0eca \u0ecb \u0ecc \u0eaf",
        "\u0ed0 \u0ed1 \u0ed2 \u0ed3 \u0ed4 \u0ed5 \u0ed6 \u0ed7 \u0ed8 \u0ed9"
    ))
    private val KM = KbLayout(rows(
        "\u1780 \u1781 \u1782 \u1783 \u1784 \u1785 \u1786 \u1787 \u1788 \u1789 \u178a \u178b",
        "\u178c \u178d \u178e \u178f \u1790 \u1791 \u1792 \u1793 \u1794 \u1795 \u1796 \u1797",
        "\u1798 \u1799 \u179a \u179b \u179c \u179f \u17a0 \u17a1 \u17a2 \u17d2"
    ), shiftRows = rows(
        "\u17b6 \u17b7 \u17b8 \u17b9 \u17ba \u17bb \u17bc \u17bd \u17be \u17bf \u17c0 \u17c1",
        "\u17c2 \u17c3 \u17c4 \u17c5 \u17c6 \u17c7 \u17c8 \u17cb \u17c9 \u17ca \u17d0 \u17cd",
        "\u17a2 \u17a5 \u17a6 \u17a7 \u17a9 \u17aa \u17ab \u17ac \u17ad \u17ae \u17af \u17b1 \u17d4"
    ))
    /**
     * Sets both decimal and fullStop, like HY.
     */
    private val MY = KbLayout(rows(
        "\u1000 \u1001 \u1002 \u1003 \u1004 \u1005 \u1006 \u1007 \u1008 \u100a \u100b \u100c",
        "\u100d \u100e \u100f \u1010 \u1011 \u1012 \u1013 \u1014 \u1015 \u1016 \u1017 \u1018",
        "\u1019 \u101a \u101b \u101c \u101d \u101e \u101f \u1020 \u1021 \u103a"
    ), shiftRows = rows(
        "\u102c \u102b \u102d \u102e \u102f \u1030 \u1031 \u1032 \u1036 \u1037 \u1038 \u1039",
        "\u103b \u103c \u103d \u103e \u1023 \u1024 \u1025 \u1026 \u1027 \u1029 \u102a \u104c",
        "\u104d \u104e \u104f \u104a \u104b \u103f \u1040 \u1041 \u1042 \u1043"
    ), decimal = "\u104a", fullStop = "\u104b")
    private val SI = KbLayout(rows(
        "\u0d9a \u0d9b \u0d9c \u0d9d \u0d9e \u0d9f \u0da0 \u0da1 \u0da2 \u0da3 \u0da4 \u0da7",
        "\u0da8 \u0da9 \u0daa \u0dab \u0dac \u0dad \u0dae \u0daf \u0db0 \u0db1 \u0db3 \u0db4",
        "\u0db5 \u0db6 \u0db7 \u0db8 \u0db9 \u0dba \u0dbb \u0dbd \u0dc0 \u0dc1 \u0dc2 \u0dc3"
    ), shiftRows = rows(
        "\u0dc4 \u0dc5 \u0dc6 \u0d85 \u0d86 \u0d87 \u0d88 \u0d89 \u0d8a \u0d8b \u0d8c \u0d91",
        "\u0d92 \u0d93 \u0d94 \u0d95 \u0d96 \u0d8d \u0dcf \u0dd0 \u0dd1 \u0dd2 \u0dd3 \u0dd4",
        "\u0dd6 \u0dd8 \u0dd9 \u0dda \u0ddb \u0ddc \u0ddd \u0dde \u0dca \u0d82 \u0d83"
    ))
    private val BO = KbLayout(rows(
        "\u0f40 \u0f41 \u0f42 \u0f44 \u0f45 \u0f46 \u0f47 \u0f49 \u0f4f \u0f50 \u0f51 \u0f53",
        "\u0f54 \u0f55 \u0f56 \u0f58 \u0f59 \u0f5a \u0f5b \u0f5d \u0f5e \u0f5f \u0f60 \u0f61",
        "\u0f62 \u0f63 \u0f64 \u0f66 \u0f67 \u0f68 \u0f0b \u0f0d \u0f90 \u0f92 \u0fa4 \u0fa6"
    ), shiftRows = rows(
        "\u0f72 \u0f74 \u0f7a \u0f7c \u0f7b \u0f7d \u0f7e \u0f7f \u0f80 \u0f71 \u0fb2 \u0fb3",
        "\u0fb1 \u0fad \u0fa8 \u0f95 \u0f97 \u0f9f \u0fa1 \u0fa3 \u0fa9 \u0fab \u0fb7 \u0fb8",
        "\u0f20 \u0f21 \u0f22 \u0f23 \u0f24 \u0f25 \u0f26 \u0f27 \u0f28 \u0f29 \u0f04 \u0f05"
    ))
    /**
     * Uses plain QWERTY rows under the "am" locale and is shared by "am", "ti" and "gez". Since
     * rows is the QWERTY instance, those entries are labelled by code: "AM", "TI", "GEZ".
     */
    private val AM_LAYOUT = latin(QWERTY, "am")

    /**
     * Only seven keys of the first row change under shift; the second and third shifted rows are
     * identical to the unshifted ones.
     */
    private val KO: KbLayout = KbLayout(rows(
        "ㅂ ㅈ ㄷ ㄱ ㅅ ㅛ ㅕ ㅑ ㅐ ㅔ",
        "ㅁ ㄴ ㅇ ㄹ ㅎ ㅗ ㅓ ㅏ ㅣ",
        "ㅋ ㅌ ㅊ ㅍ ㅠ ㅜ ㅡ"
    ), shiftRows = rows(
        "ㅃ ㅉ ㄸ ㄲ ㅆ ㅛ ㅕ ㅑ ㅒ ㅖ",
        "ㅁ ㄴ ㅇ ㄹ ㅎ ㅗ ㅓ ㅏ ㅣ",
        "ㅋ ㅌ ㅊ ㅍ ㅠ ㅜ ㅡ"
    ))

    /**
     * The second shifted row includes a key made of two code points.
     */
    private val ARABIC = KbLayout(rows(
        "\u0636 \u0635 \u062b \u0642 \u0641 \u063a \u0639 \u0647 \u062e \u062d \u062c",
        "\u0634 \u0633 \u064a \u0628 \u0644 \u0627 \u062a \u0646 \u0645 \u0643 \u0637",
        "\u0626 \u0621 \u0624 \u0631 \u0649 \u0629 \u0648 \u0632 \u0638 \u062f"
    ), shiftRows = rows(
        "\u064e \u064b \u064f \u064c \u0650 \u064d \u0651 \u0652 \u0640 \u0623 \u0625",
        "\u0622 \u0644\u0627 \ufefb \u0671 \u060c \u061b \u061f \u0660 \u0661 \u0662 \u0663",
        "\u0664 \u0665 \u0666 \u0667 \u0668 \u0669 \u0630"
    ), decimal = "\u060c")

    private val URDU = KbLayout(rows(
        "\u0642 \u0648 \u0639 \u0631 \u062a \u06d2 \u0621 \u06cc \u06c1 \u067e",
        "\u0627 \u0633 \u062f \u0641 \u06af \u06be \u062c \u06a9 \u0644",
        "\u0632 \u0634 \u0686 \u0637 \u0628 \u0646 \u0645"
    ), shiftRows = rows(
        "\u062b \u06c3 \u0630 \u0691 \u0679 \u0626 \u0638 \u0636 \u062d \u0635",
        "\u0622 \u0635 \u0688 \u063a \u062e \u0698 \u06ba \u06d3 \u0624",
        "\u0654 \u06d4 \u060c \u061f \u061b \u0670 \u0651"
    ), decimal = "\u060c")

    /**
     * QWERTY rows with the root locale and no long-press map passed. Every non-DIRECT kind except
     * HANGUL types on it. It shares the QWERTY instance, so these languages get code labels unless
     * def gives an explicit one.
     */
    private val LATIN_PHONETIC = KbLayout(QWERTY, shiftRows = null, locale = Locale.ROOT)

    // ----- Language definitions (first definition of a code wins) -----
    private class Def(
        val code: String,
        val kind: KbLang.Kind,
        val layout: KbLayout,
        val label: String? = null,
        val rtl: Boolean = false,
        val script: Int = 0,
        val table: String = "",
        val name: String? = null,
        val voice: String? = null,
    )

    /**
     * Collects definitions in call order during the first init, duplicates included. It must be
     * declared above both init blocks because the second one reads it.
     */
    private val D = ArrayList<Def>()

    /**
     * Defaults give a DIRECT, left-to-right entry with no label, script 0 and an empty table; kind
     * comes after layout here but before it in the Def constructor.
     */
    private fun def(code: String, layout: KbLayout, kind: KbLang.Kind = KbLang.Kind.DIRECT, label: String? = null,
                    rtl: Boolean = false, script: Int = 0, table: String = "", name: String? = null,
                    voice: String? = null) {
        D.add(Def(code, kind, layout, label, rtl, script, table, name, voice))
    }

    /**
     * Registration order becomes the order of ALL and each language's index, so every language
     * defined here precedes every ISO fallback.
     */
    init {
        // An explicit label bypasses the derived one, and voice overrides the default that falls
        // back to the code.
        def("en", latin(), label = "EN", voice = "en-US")
        def("bn", LATIN_PHONETIC, KbLang.Kind.AVRO_BN, "\u09ac\u09be\u0982", voice = "bn-BD")
        def("hi", LATIN_PHONETIC, KbLang.Kind.AVRO_HI, "\u0939\u093f\u0902", voice = "hi-IN")
        def("ur", URDU, label = "\u0627\u0631\u062f\u0648", rtl = true, voice = "ur-PK")
        def("ar", ARABIC, label = "\u0639\u0631\u0628\u064a", rtl = true, voice = "ar-SA")
        // Registers thirteen codes on AVRO_HI with no label or voice; they get derived labels such
        // as "KOK" for "kok" and use their code as the voice.
        for (code in listOf("mr", "ne", "sa", "kok", "mai", "doi", "brx", "bho", "new", "awa", "mag", "raj", "hne")) {
            def(code, LATIN_PHONETIC, KbLang.Kind.AVRO_HI)
        }
        def("as", LATIN_PHONETIC, KbLang.Kind.AVRO_BN)
        def("mni", LATIN_PHONETIC, KbLang.Kind.AVRO_BN)
        // script = first code point of the target Unicode block
        def("pa", LATIN_PHONETIC, KbLang.Kind.INDIC, script = 0x0A00)
        def("gu", LATIN_PHONETIC, KbLang.Kind.INDIC, script = 0x0A80)
        def("or", LATIN_PHONETIC, KbLang.Kind.INDIC, script = 0x0B00)
        def("ta", LATIN_PHONETIC, KbLang.Kind.INDIC, script = 0x0B80)
        def("te", LATIN_PHONETIC, KbLang.Kind.INDIC, script = 0x0C00)
        def("kn", LATIN_PHONETIC, KbLang.Kind.INDIC, script = 0x0C80)
        def("ml", LATIN_PHONETIC, KbLang.Kind.INDIC, script = 0x0D00)
        // Uses the same block start as "kn", so both produce the same script.
        def("tcy", LATIN_PHONETIC, KbLang.Kind.INDIC, script = 0x0C80)
        def("si", SI)
        def("dv", DV, rtl = true)
        def("sd", SD, rtl = true)
        def("ps", PS, rtl = true)
        def("ks", URDU, rtl = true)
        def("bo", BO)
        def("dz", BO)
        // The code carries a region, so byCode("zh") reaches this entry through its special case.
        // name replaces the JVM display name, and table is passed through to KbLang.
        def("zh-CN", LATIN_PHONETIC, KbLang.Kind.PINYIN, "\u62fc", table = "zh_hans",
            name = "Chinese (Simplified, Pinyin)", voice = "zh-CN")
        def("zh-TW", LATIN_PHONETIC, KbLang.Kind.PINYIN, "\u7e41", table = "zh_hant",
            name = "Chinese (Traditional, Pinyin)", voice = "zh-TW")
        def("ja", LATIN_PHONETIC, KbLang.Kind.KANA, "\u3042", voice = "ja-JP")
        // The only non-DIRECT kind with its own rows rather than LATIN_PHONETIC.
        def("ko", KO, KbLang.Kind.HANGUL, "\ud55c", voice = "ko-KR")
        def("th", TH)
        def("lo", LO)
        def("km", KM)
        def("my", MY)
        def("vi", latinX("vi", "ư ơ", "ă â", "đ ê ô"))
        def("fa", FA, rtl = true)
        def("ckb", CKB, rtl = true)
        def("ug", UG, rtl = true)
        def("he", HE, rtl = true)
        def("yi", YI, rtl = true)
        def("ka", KA)
        def("hy", HY)
        // Three codes share one layout instance.
        def("am", AM_LAYOUT, KbLang.Kind.ETHIOPIC)
        def("ti", AM_LAYOUT, KbLang.Kind.ETHIOPIC)
        def("gez", AM_LAYOUT, KbLang.Kind.ETHIOPIC)
        def("el", EL)
        def("ru", RU)
        def("uk", UK)
        def("be", BE)
        def("bg", BG)
        def("sr", SR)
        def("mk", MK)
        def("kk", KK)
        def("ky", KY)
        def("tg", TG)
        def("mn", MN)
        def("tt", TT)
        def("ba", BA)
        def("cv", CV)
        def("os", OS)
        // These four codes reuse the RU instance; its first row starts with "й", so each is
        // labelled from its own native name.
        def("ce", RU)
        def("av", RU)
        def("kv", RU)
        def("cu", RU)
        def("es", latinX("es", b = "ñ"))
        def("pt", latinX("pt", b = "ç"))
        // With AZERTY as base, the accents go on the third row: "w x c v b n é è ç à".
        def("fr", latinX("fr", c = "é è ç à", base = AZERTY))
        def("ca", latinX("ca", b = "ç"))
        // Positional arguments fill a, b and c before base, giving "q w e r t z u i o p ü", "a s d
        // f g h j k l ö ä" and "y x c v b n m ß".
        def("de", latinX("de", "ü", "ö ä", "ß", QWERTZ))
        def("it", latinX("it", c = "è à ò ù"))
        def("nl", latin(QWERTY, "nl"))
        // Built directly so the whole row set can differ from QWERTY; the first row still starts
        // with "q w", so the label is "TR".
        def("tr", KbLayout(rows("q w e r t y u ı o p ğ ü", "a s d f g h j k l ş i", "z x c v b n m ö ç"),
            shiftRows = null, locale = Locale("tr"), longPress = LATIN_LP))
        // The first row starts with "q ü", which fails both Latin prefix checks, so this entry is
        // labelled with the first three characters of its native name.
        def("az", KbLayout(rows("q ü e r t y u i o p ö ğ", "a s d f g h j k l ı ə", "z x c v b n m ç ş"),
            shiftRows = null, locale = Locale("az"), longPress = LATIN_LP))
        def("sv", latinX("sv", "å", "ö ä"))
        def("fi", latinX("fi", "å", "ö ä"))
        def("da", latinX("da", "å", "æ ø"))
        def("nb", latinX("nb", "å", "ø æ"))
        def("nn", latinX("nn", "å", "ø æ"))
        def("is", latinX("is", "ð", "æ", "þ ö"))
        def("fo", latinX("fo", "å", "ø æ", "ð"))
        def("pl", latinX("pl", "ę ó", "ą ś ł", "ż ź ć ń"))
        def("cs", latinX("cs", "ě š č ř", "ž ý á í é", "ů ú", QWERTZ))
        def("sk", latinX("sk", "ľ š č ť", "ž ý á í é", "ä ň ô ú", QWERTZ))
        def("hu", latinX("hu", "ö ü ó", "ő ú é á", "ű í", QWERTZ))
        def("ro", latinX("ro", "ă î", "â ș", "ț"))
        def("hr", latinX("hr", "š đ", "č ć", "ž", QWERTZ))
        def("sl", latinX("sl", "š", "č", "ž", QWERTZ))
        def("bs", latinX("bs", "š đ", "č ć", "ž", QWERTZ))
        def("sq", latinX("sq", "ë", "ç"))
        def("lt", latinX("lt", "ą č ę", "ė į š", "ų ū ž"))
        def("lv", latinX("lv", "ā č ē", "ģ ī ķ ļ", "ņ š ū ž"))
        def("et", latinX("et", "ü õ", "ö ä", "š ž"))
        def("mt", latinX("mt", "ġ ħ", "ż", "ċ"))
        def("cy", latinX("cy", "ŵ ŷ", "â ê", "î ô û"))
        def("ga", latinX("ga", "á é", "í ó", "ú"))
        def("gd", latinX("gd", "à è", "ì ò", "ù"))
        def("eo", latinX("eo", "ŝ ĝ", "ĉ ĥ", "ĵ ŭ"))
        def("eu", latinX("eu", b = "ñ"))
        def("gl", latinX("gl", b = "ñ"))
        def("br", latinX("br", b = "ñ", c = "ù"))
        // Keyed "tl" but using the "fil" locale. The fixed name stops the JVM display name from
        // being used, and "n" gets its own long-press set.
        def("tl", latin(QWERTY, "fil", mapOf("n" to "ñ ng")), name = "Filipino")
        def("fil", latin(QWERTY, "fil"))
        def("ha", latinX("ha", "ɓ ɗ", "ƙ", "\u01b4 \u02bc"))
        def("yo", latinX("yo", "ẹ ọ", "ṣ", "à á è é"))
        def("ig", latinX("ig", "ị ọ", "ụ", "ṅ"))
        def("wo", latinX("wo", "à é", "ë ó", "ñ ŋ"))
        def("ff", latinX("ff", "ɓ ɗ", "ŋ ñ", "ƴ"))
        def("ee", latinX("ee", "ɖ ɛ", "ƒ ɣ", "ŋ ɔ ʋ"))
        def("ak", latinX("ak", "ɛ", "ɔ"))
        def("ln", latinX("ln", "ɛ", "ɔ"))
        def("kab", latinX("kab", "č ḍ ǧ", "ḥ ɛ ṛ", "ṣ ṭ ẓ ɣ"))
        def("bm", latinX("bm", "ɛ", "ɔ", "ɲ ŋ"))
        def("vi", latinX("vi", "ư ơ", "ă â", "đ ê ô"))
        def("haw", latinX("haw", "ā ē ī", "ō ū", "\u02bb"))
        def("mi", latinX("mi", "ā ē ī", "ō ū"))
        def("sm", latinX("sm", "ā ē ī", "ō ū", "\u02bb"))
        def("to", latinX("to", "ā ē ī", "ō ū", "\u02bb"))
        def("se", latinX("se", "á č", "đ ŋ š", "ŧ ž"))
        // One accent key is two code points; keys stay strings, so that works like any other key.
        def("gn", latinX("gn", "ã ẽ ĩ", "õ ũ ỹ", "ñ g\u0303 \u02bc"))
        def("qu", latinX("qu", b = "ñ"))
        def("ku", latinX("ku", "ê î", "ş", "ç û"))
        def("tk", latinX("tk", "ä ň", "ö ş", "ü ý ž ç"))
        // Keys such as "sh" and "ch" insert two letters from a single key.
        def("uz", latinX("uz", "o\u02bb g\u02bb", "sh ch", "\u02bc"))
        def("crh", latinX("crh", "ı ğ ü", "ş ö", "ç ñ"))
        def("ht", latinX("ht", "è ò", "à"))
        def("lb", latinX("lb", "é ë", "ä ö", "ü", QWERTZ))
        def("rm", latinX("rm", "é è", "ä ö", "ü", QWERTZ))
        def("af", latinX("af", "ê ë", "ô", "\u0149"))
        def("zu", latin(QWERTY, "zu"))
        def("xh", latin(QWERTY, "xh"))
        def("sw", latin(QWERTY, "sw"))
        def("so", latin(QWERTY, "so"))
        def("id", latin(QWERTY, "id"))
        def("ms", latin(QWERTY, "ms"))
        def("jv", latinX("jv", "é è"))
        def("su", latinX("su", "é"))
        def("ceb", latin(QWERTY, "ceb"))
    }

    /**
     * Ordered as built in the second init block; each entry's index equals its position here.
     */
    val ALL: List<KbLang>
    private val BY: Map<String, KbLang>

    /**
     * Runs after the first init because Kotlin executes init blocks in textual order.
     */
    init {
        // LinkedHashMap keeps first-seen order, which becomes the order of ALL.
        val defs = LinkedHashMap<String, Def>()
        for (d in D) {
            // The containsKey check keeps the earlier entry; any later Def with the same code is
            // dropped along with its layout.
            if (!defs.containsKey(d.code)) defs[d.code] = d
        }
        // Languages that must not get an automatic plain-QWERTY entry
        val skip = setOf("iu", "ii", "cr", "oj", "chr", "sat", "nqo", "tzm", "zgh", "vai", "ber",
            "syr", "arc", "dv", "bo", "dz", "si", "my", "km", "lo", "th", "ka", "hy", "am", "ti", "he", "yi", "ar",
            "fa", "ur", "ps", "sd", "ug", "ckb", "ks", "zh", "ja", "ko", "el", "ru", "uk", "be", "bg", "sr", "mk",
            "kk", "ky", "tg", "mn", "tt", "ba", "cv", "os", "ce", "av", "kv", "cu", "hi", "bn", "mr", "ne", "sa",
            "as", "pa", "gu", "or", "ta", "te", "kn", "ml", "ab", "ie", "ia", "vo")
        // Locale.getISOLanguages returns two-letter ISO 639 codes, so three-letter codes such as
        // "kab" or "crh" come only from the first init.
        for (iso in Locale.getISOLanguages()) {
            // Map legacy ISO 639 codes to their current ones
            val code = when (iso) {
                "in" -> "id"
                "iw" -> "he"
                "ji" -> "yi"
                else -> iso
            }
            // A code is added only if it is not yet defined, is not in skip, and the JVM knows a
            // name for it. getDisplayLanguage falls back to the code itself when it has no name,
            // and such codes are left out.
            if (!defs.containsKey(code) && code !in skip &&
                !Locale(code).getDisplayLanguage(Locale.US).equals(code, ignoreCase = true)) {
                // The fallback uses QWERTY with a locale from the code and is labelled by code, so
                // an added "fy" would read "FY".
                defs[code] = Def(code, KbLang.Kind.DIRECT, latin(QWERTY, code))
            }
        }
        // These three codes are listed in skip, so the ISO loop passes them over; they are added
        // here at the end of the order with the English locale.
        for (code in listOf("ia", "ie", "vo")) {
            if (!defs.containsKey(code)) {
                defs[code] = Def(code, KbLang.Kind.DIRECT, latin(QWERTY, "en"))
            }
        }
        // mapIndexed assigns indices 0, 1, 2 and so on in map order.
        ALL = defs.values.mapIndexed { index, d ->
            val locale = Locale.forLanguageTag(d.code)
            // The name falls back from the explicit name to the US display name, and then to the
            // bare code if that is blank.
            val name = d.name ?: locale.getDisplayName(Locale.US).ifBlank { d.code }
            // Each language is named in its own locale, falling back to the English name when the
            // JVM has nothing for it.
            var nativeName = locale.getDisplayName(locale).ifBlank { name }
            if (nativeName.isNotEmpty()) {
                // Only the first UTF-16 char is titlecased with the language's own locale; the
                // rest is kept as the JVM returned it.
                nativeName = nativeName[0].titlecase(locale) + nativeName.substring(1)
            }
            // Latin keyboards are labelled with the code, other scripts with the native name
            val label = d.label ?: if (d.layout.rows !== QWERTY && !d.layout.rows[0].startsWith("q w") &&
                !d.layout.rows[0].startsWith("a z")) {
                // take(3) counts UTF-16 chars, so a native name of six letters keeps its first
                // three.
                nativeName.take(3)
            } else {
                // The code up to any '-' is uppercased with the root locale and cut to three
                // chars, so "crh" becomes "CRH".
                d.code.substringBefore('-').uppercase(Locale.ROOT).take(3)
            }
            // The voice falls back to the language code when def gave none.
            KbLang(d.code, label, name, nativeName, d.rtl, d.kind, d.layout, index, d.voice ?: d.code, d.script,
                d.table)
        }
        // Codes are unique after deduplication, so no entry overwrites another.
        BY = ALL.associateBy { it.code }
    }

    /**
     * getValue throws NoSuchElementException if the code is missing; all five codes are registered
     * in the first init, and each access looks the entry up again.
     */
    val EN: KbLang get() = BY.getValue("en")
    val BN: KbLang get() = BY.getValue("bn")
    val HI: KbLang get() = BY.getValue("hi")
    val UR: KbLang get() = BY.getValue("ur")
    val AR: KbLang get() = BY.getValue("ar")

    @Volatile
    var enabled: List<KbLang> = listOf(EN, BN, HI, UR, AR)

    /**
     * Tries the exact code, then the part before '-', then maps bare "zh" to "zh-CN". For example,
     * "en-GB" resolves to "en", while "zh-HK" gives null because no "zh" entry exists.
     */
    fun byCode(code: String?): KbLang? {
        if (code == null) return null
        return BY[code] ?: BY[code.substringBefore('-')] ?: if (code == "zh") BY["zh-CN"] else null
    }

    fun setEnabledCodes(codes: List<String>) {
        // Unknown codes are dropped, and distinct keeps the first of any repeats, so ["ru", "xx",
        // "ru", "en"] gives [ru, en].
        val list = codes.mapNotNull { BY[it] }.distinct()
        // Never leaves the list empty: if nothing matched, English alone is enabled, which next()
        // relies on.
        enabled = if (list.isEmpty()) listOf(EN) else list
    }

    /**
     * Cycles through the enabled languages. With [EN, BN, HI] and cur HI, the index is 2, (2 + 1)
     * % 3 = 0, so EN follows; a cur that is not enabled yields the first entry.
     */
    fun next(cur: KbLang): KbLang {
        // The volatile list is read once, so index and size come from the same list even if
        // another thread replaces it.
        val list = enabled
        val index = list.indexOf(cur)
        return if (index < 0) list.first() else list[(index + 1) % list.size]
    }

    /**
     * The query is trimmed and lowercased with the root locale; a blank query returns every
     * language.
     */
    fun search(q: String): List<KbLang> {
        val query = q.trim().lowercase(Locale.ROOT)
        if (query.isEmpty()) return ALL
        return ALL.filter {
            // Names match anywhere, but codes only by prefix, so "ru" finds the code "ru" plus any
            // name containing "ru".
            it.englishName.lowercase(Locale.ROOT).contains(query) ||
                it.nativeName.lowercase(Locale.ROOT).contains(query) ||
                it.code.lowercase(Locale.ROOT).startsWith(query)
        }
    }

    /**
     * The key is lowercased with the layout's locale before the lookup, so "E" on the English
     * layout finds the "e" entry; a key with no entry returns an empty list.
     */
    fun variants(lang: KbLang, key: String, shift: Boolean): List<String> {
        val lp = lang.layout.longPress[key.lowercase(lang.layout.locale)] ?: return emptyList()
        // Splitting on single spaces and dropping empty pieces means doubled spaces never produce
        // a blank variant.
        val list = lp.split(' ').filter { it.isNotEmpty() }
        // Layouts without their own shift rows get upper-cased variants
        return if (shift && lang.layout.shiftRows == null) list.map { it.uppercase(lang.layout.locale) } else list
    }
}
