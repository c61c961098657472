/*
 * Saves the user's language choice in private shared preferences and passes it to AppCompat so the
 * whole app switches locale. apply writes both the tag and a "chosen" flag. chosen and tag read
 * those back, and currentName turns the stored tag into its native display name through LANGS.
 * laterThisSession lives only in this object, so its value lasts only as long as the process.
 */
package com.norletia.pro.onboard

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** Stores the chosen language and applies it app-wide. */
object AppLang {
    /**
     * chosen, tag and apply all use this one file name, so the keys "lang" and "lang_chosen" must
     * stay in the same file for the three methods to agree.
     */
    private const val PREFS_NAME = "nxt_onboard"
    // Language tag, native name, English name.
    val LANGS = listOf(
        Triple("en", "English", "English"),
        Triple("bn", "বাংলা", "Bengali"),
        Triple("hi", "हिन्दी", "Hindi"),
        Triple("as", "অসমীয়া", "Assamese"),
        Triple("gu", "ગુજરાતી", "Gujarati"),
        Triple("kn", "ಕನ್ನಡ", "Kannada"),
        Triple("ml", "മലയാളം", "Malayalam"),
        Triple("mr", "मराठी", "Marathi"),
        Triple("ne", "नेपाली", "Nepali"),
        Triple("or", "ଓଡ଼ିଆ", "Odia"),
        Triple("pa", "ਪੰਜਾਬੀ", "Punjabi"),
        Triple("ta", "தமிழ்", "Tamil"),
        Triple("te", "తెలుగు", "Telugu"),
        Triple("ur", "اردو", "Urdu"),
        Triple("sa", "संस्कृतम्", "Sanskrit"),
        Triple("kok", "कोंकणी", "Konkani"),
        Triple("mai", "मैथिली", "Maithili"),
        Triple("sd", "سنڌي", "Sindhi"),
        Triple("ks", "کٲشُر", "Kashmiri"),
        Triple("doi", "डोगरी", "Dogri"),
        Triple("mni", "ꯃꯤꯇꯩꯂꯣꯟ", "Manipuri"),
        Triple("sat", "ᱥᱟᱱᱛᱟᱲᱤ", "Santali"),
        Triple("brx", "बड़ो", "Bodo"),
        Triple("zh-Hans", "简体中文", "Chinese (Simplified)"),
        Triple("zh-Hant", "繁體中文", "Chinese (Traditional)"),
        Triple("ja", "日本語", "Japanese"),
        Triple("ko", "한국어", "Korean"),
        Triple("ar", "العربية", "Arabic"),
        Triple("fa", "فارسی", "Persian"),
        Triple("he", "עברית", "Hebrew"),
        Triple("tr", "Türkçe", "Turkish"),
        Triple("ru", "Русский", "Russian"),
        Triple("uk", "Українська", "Ukrainian"),
        Triple("es", "Español", "Spanish"),
        Triple("pt", "Português", "Portuguese"),
        Triple("fr", "Français", "French"),
        Triple("de", "Deutsch", "German"),
        Triple("it", "Italiano", "Italian"),
        Triple("nl", "Nederlands", "Dutch"),
        Triple("pl", "Polski", "Polish"),
        Triple("ro", "Română", "Romanian"),
        Triple("cs", "Čeština", "Czech"),
        Triple("sk", "Slovenčina", "Slovak"),
        Triple("hu", "Magyar", "Hungarian"),
        Triple("el", "Ελληνικά", "Greek"),
        Triple("bg", "Български", "Bulgarian"),
        Triple("sr", "Српски", "Serbian"),
        Triple("hr", "Hrvatski", "Croatian"),
        Triple("sl", "Slovenščina", "Slovenian"),
        Triple("sv", "Svenska", "Swedish"),
        Triple("no", "Norsk", "Norwegian"),
        Triple("da", "Dansk", "Danish"),
        Triple("fi", "Suomi", "Finnish"),
        Triple("et", "Eesti", "Estonian"),
        Triple("lv", "Latviešu", "Latvian"),
        Triple("lt", "Lietuvių", "Lithuanian"),
        Triple("ga", "Gaeilge", "Irish"),
        Triple("cy", "Cymraeg", "Welsh"),
        Triple("is", "Íslenska", "Icelandic"),
        Triple("mt", "Malti", "Maltese"),
        Triple("sq", "Shqip", "Albanian"),
        Triple("mk", "Македонски", "Macedonian"),
        Triple("ca", "Català", "Catalan"),
        Triple("eu", "Euskara", "Basque"),
        Triple("gl", "Galego", "Galician"),
        Triple("id", "Bahasa Indonesia", "Indonesian"),
        Triple("ms", "Bahasa Melayu", "Malay"),
        Triple("vi", "Tiếng Việt", "Vietnamese"),
        Triple("th", "ไทย", "Thai"),
        Triple("fil", "Filipino", "Filipino"),
        Triple("km", "ខ្មែរ", "Khmer"),
        Triple("lo", "ລາວ", "Lao"),
        Triple("my", "မြန်မာ", "Burmese"),
        Triple("si", "සිංහල", "Sinhala"),
        Triple("mn", "Монгол", "Mongolian"),
        Triple("kk", "Қазақ", "Kazakh"),
        Triple("uz", "Oʻzbek", "Uzbek"),
        Triple("ky", "Кыргызча", "Kyrgyz"),
        Triple("tg", "Тоҷикӣ", "Tajik"),
        Triple("az", "Azərbaycan", "Azerbaijani"),
        Triple("ka", "ქართული", "Georgian"),
        Triple("hy", "Հայերեն", "Armenian"),
        Triple("ps", "پښتو", "Pashto"),
        Triple("sw", "Kiswahili", "Swahili"),
        Triple("am", "አማርኛ", "Amharic"),
        Triple("ha", "Hausa", "Hausa"),
        Triple("yo", "Yorùbá", "Yoruba"),
        Triple("ig", "Igbo", "Igbo"),
        Triple("zu", "isiZulu", "Zulu"),
        Triple("xh", "isiXhosa", "Xhosa"),
        Triple("af", "Afrikaans", "Afrikaans"),
        Triple("so", "Soomaali", "Somali"),
        Triple("rw", "Kinyarwanda", "Kinyarwanda"),
        Triple("mg", "Malagasy", "Malagasy")
    )

    /**
     * Stays false until apply has run at least once, because only apply writes "lang_chosen".
     */
    fun chosen(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("lang_chosen", false)
    /**
     * Gives "en" both when no tag is stored and when the stored value is null, so callers never
     * receive null.
     */
    fun tag(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("lang", "en") ?: "en"
    /**
     * Compares the stored tag exactly with the first element of each entry and returns the native
     * name. For example, "fr" gives "Français", while a tag not in LANGS, such as "en-US", gives
     * "English". The lambda calls tag(ctx) again for every entry it checks.
     */
    fun currentName(ctx: Context): String = LANGS.firstOrNull { it.first == tag(ctx) }?.second ?: "English"

    /**
     * Saves the tag and marks the choice as made in a single editor, then asks AppCompat to switch
     * the app's locales.
     */
    fun apply(ctx: Context, tag: String) {
        // The editor's apply() updates the in-memory preferences at once and writes to disk in the
        // background, so a later tag() call sees the new value straight away.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("lang", tag).putBoolean("lang_chosen", true).apply()
        // Any throwable from the locale switch is swallowed, so the saved preference stays even if
        // switching fails.
        try {
            // forLanguageTags reads BCP 47 tags, so script forms such as "zh-Hans" pass through
            // unchanged.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        } catch (_: Throwable) {}
    }
    /** Session-only flag; not persisted. */
    @Volatile var laterThisSession = false
}
