/*
 * Describes one keyboard language: its codes and names, text direction, input conversion kind, key
 * layout, ordering and voice tag. The companion reads from the KbLangs registry, and of() returns
 * EN for any code the registry does not know.
 */
package com.norletia.pro.keyboard

class KbLang(
    val code: String,
    val label: String,
    val englishName: String,
    val nativeName: String,
    val rtl: Boolean,
    val kind: Kind,
    val layout: KbLayout,
    val ordinal: Int,
    val voiceTag: String,
    val script: Int = 0,
    val table: String = "",
) {
    enum class Kind {
        DIRECT, AVRO_BN, AVRO_HI, INDIC, KANA, HANGUL, PINYIN, ETHIOPIC
    }

    val phonetic: Boolean get() = kind != Kind.DIRECT

    override fun toString(): String = code

    companion object {
        val EN: KbLang get() = KbLangs.EN
        val BN: KbLang get() = KbLangs.BN
        val HI: KbLang get() = KbLangs.HI
        val UR: KbLang get() = KbLangs.UR
        val AR: KbLang get() = KbLangs.AR

        fun values(): Array<KbLang> = KbLangs.ALL.toTypedArray()

        fun of(code: String): KbLang = KbLangs.byCode(code) ?: EN
    }
}
