/*
 * Keeps the current UI language code as Compose state, writes it to shared preferences, and on
 * Android 13 and later also passes it to the system as the per-app locale. The only writers of
 * code are load, which forces the default, and set, which takes a caller's choice and treats blank
 * input as the default. all builds the picker list from five fixed codes followed by every other
 * ISO language, each named in its own language. The phrase tables map English keys to translations
 * by position, hasTable reports which codes have one, and t currently returns its English input.
 */
package com.norletia.pro.i18n

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * The app's selected interface language, held as a reactive Compose state
 * (default "en").
 */
object AppLang {
    /**
     * The preference file and key are shared by load and set, so both write the same entry.
     */
    private const val PREFS_NAME = "app_lang"
    private const val KEY_CODE = "code"
    /**
     * Used as the start-up value, by load, and when set receives a blank code; hasTable treats it
     * as always covered.
     */
    const val DEFAULT = "en"

    /**
     * Backed by mutableStateOf, so composables that read code recompose when load or set assigns
     * it.
     */
    var code: String by mutableStateOf(DEFAULT); private set

    /** Resets the language to [DEFAULT] and stores that choice. */
    fun load(ctx: Context) {
        // The state changes first, so the UI switches even if the preference write below fails;
        // runCatching discards any exception from that write.
        code = DEFAULT
        runCatching {
            // apply queues the write in the background and reports no result; any previously
            // stored code is overwritten with the default.
            ctx.applicationContext.getSharedPreferences(PREFS_NAME, 0).edit()
                .putString(KEY_CODE, DEFAULT).apply()
        }
    }

    /**
     * Suppresses the lint API-level warning for LocaleManager; the SDK_INT check below is what
     * keeps that call off older devices.
     */
    @Suppress("NewApi")
    fun set(ctx: Context, c: String) {
        // Blank or whitespace-only input falls back to the default, so " " becomes "en" and the
        // stored and applied code is never blank.
        code = c.ifBlank { DEFAULT }
        runCatching {
            // commit writes synchronously, unlike the apply in load, so the value is written
            // before the system locale is changed; failures are swallowed.
            ctx.applicationContext.getSharedPreferences(PREFS_NAME, 0).edit()
                .putString(KEY_CODE, code).commit()
        }
        // Android 13+ per-app locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If getSystemService returns null, the safe call skips the update; forLanguageTags
            // turns "bn" into a one-entry locale list.
            runCatching { ctx.getSystemService(LocaleManager::class.java)?.applicationLocales = LocaleList.forLanguageTags(code) }
        }
    }

    /** Every language the app can show (code → native display name); the app's own languages come first. */
    fun all(): List<Pair<String, String>> {
        // These five come first, in this order, and are the default plus the codes that have
        // tables.
        val menu = listOf("en", "bn", "hi", "ur", "ar")
        // Removing the menu codes keeps each code only once in the joined list.
        val rest = Locale.getISOLanguages().filter { it !in menu }
        // Entries whose display name comes back blank are dropped; the order is otherwise kept, so
        // "en" stays first.
        return (menu + rest).map { it to nameOf(it) }.filter { it.second.isNotBlank() }
    }

    /** Native display name of [c], with a capitalised first letter. */
    fun nameOf(c: String): String =
        Locale(c).getDisplayLanguage(Locale(c))
            .replaceFirstChar { it.titlecase(Locale(c)) }

    /** True when [c] has a hand-curated table for the app UI. */
    fun hasTable(c: String): Boolean = c == DEFAULT || TABLES.containsKey(c)

    /**
     * App-UI strings are plain English for now: returns [en] unchanged,
     * whatever [lang] is.
     */
    fun t(en: String, lang: String = code): String = en

    // English phrase keys; every table lists its translations in this order.
    private val KEYS = listOf(
        "Menu Search", "Menu", "Language", "Settings", "Tabs", "Refresh",
        "Privacy", "History", "Bookmarks", "Downloads", "Search", "Share URL",
        "Find in page", "Translate page", "Save page", "Full screen", "Night mode",
        "Private tab", "Close app", "Clear data", "Screenshot", "Brightness",
        "Text size", "Live TV", "Radio", "Safe mode", "VPN", "Tor tab", "Privacy & Safety",
        "Cancel", "OK", "Close", "Default", "Choose language", "Appearance",
        "Browsing", "AI Assistant", "Account", "Data Saver", "Media & Casting",
        "Tools", "About", "3D", "3D on", "Open .torrent file", "Search sites",
        "Download", "New tab", "Incognito tab", "Home", "Back", "Forward",
    )

    /**
     * Each table is matched to KEYS by position, so the Nth string translates the Nth key. Object
     * properties initialise in source order, so KEYS must stay declared above this map, or table
     * would read it before it is set.
     */
    private val TABLES: Map<String, Map<String, String>> = mapOf(
        "bn" to table(
            "মেনু খুঁজুন", "মেনু", "ভাষা", "সেটিংস", "ট্যাব", "রিফ্রেশ", "প্রাইভেসি",
            "ইতিহাস", "বুকমার্ক", "ডাউনলোড", "খুঁজুন", "লিংক শেয়ার", "পেজে খুঁজুন",
            "পেজ অনুবাদ", "পেজ সেভ", "ফুল স্ক্রিন", "নাইট মোড", "প্রাইভেট ট্যাব",
            "অ্যাপ বন্ধ", "ডেটা মুছুন", "স্ক্রিনশট", "উজ্জ্বলতা", "লেখার আকার",
            "লাইভ টিভি", "রেডিও", "নিরাপদ মোড", "ভিপিএন", "টর ট্যাব",
            "গোপনীয়তা ও নিরাপত্তা", "বাতিল", "ঠিক আছে", "বন্ধ", "ডিফল্ট",
            "ভাষা বেছে নিন", "চেহারা", "ব্রাউজিং", "এআই সহকারী", "অ্যাকাউন্ট",
            "ডেটা সেভার", "মিডিয়া ও কাস্টিং", "টুলস", "সম্পর্কে", "থ্রিডি",
            "থ্রিডি চালু", ".torrent ফাইল খুলুন", "সাইট খুঁজুন", "ডাউনলোড",
            "নতুন ট্যাব", "ইনকগনিটো ট্যাব", "হোম", "পিছনে", "সামনে",
        ),
        "hi" to table(
            "मेनू खोजें", "मेनू", "भाषा", "सेटिंग्स", "टैब", "रीफ़्रेश",
            "गोपनीयता", "इतिहास", "बुकमार्क", "डाउनलोड", "खोजें", "लिंक शेयर",
            "पेज में खोजें", "पेज अनुवाद", "पेज सेव", "फ़ुल स्क्रीन", "नाइट मोड",
            "प्राइवेट टैब", "ऐप बंद", "डेटा साफ़", "स्क्रीनशॉट", "चमक",
            "टेक्स्ट आकार", "लाइव टीवी", "रेडियो", "सेफ़ मोड", "वीपीएन", "टॉर टैब",
            "गोपनीयता और सुरक्षा", "रद्द करें", "ठीक है", "बंद करें",
            "डिफ़ॉल्ट", "भाषा चुनें", "रूप", "ब्राउज़िंग", "एआई सहायक",
            "खाता", "डेटा सेवर", "मीडिया और कास्टिंग", "टूल्स", "जानकारी",
            "3D", "3D चालू", ".torrent फ़ाइल खोलें", "साइट खोजें", "डाउनलोड",
            "नया टैब", "गुप्त टैब", "होम", "पीछे", "आगे",
        ),
        "ur" to table(
            "مینو تلاش", "مینو", "زبان", "ترتیبات", "ٹیبز", "ریفریش",
            "رازداری", "تاریخ", "بک مارکس", "ڈاؤن لوڈز", "تلاش", "لنک شیئر",
            "صفحے میں تلاش", "صفحہ ترجمہ", "صفحہ محفوظ", "فل اسکرین", "نائٹ موڈ",
            "نجی ٹیب", "ایپ بند", "ڈیٹا صاف", "اسکرین شاٹ", "چمک",
            "متن کا سائز", "لائیو ٹی وی", "ریڈیو", "محفوظ موڈ", "وی پی این",
            "ٹور ٹیب", "رازداری اور حفاظت", "منسوخ", "ٹھیک ہے", "بند کریں",
            "ڈیفالٹ", "زبان منتخب کریں", "ظاہری شکل", "براؤزنگ",
            "اے آئی معاون", "اکاؤنٹ", "ڈیٹا سیور", "میڈیا اور کاسٹنگ",
            "ٹولز", "متعلق", "3D", "3D آن", ".torrent فائل کھولیں",
            "سائٹس تلاش", "ڈاؤن لوڈ", "نیا ٹیب", "پوشیدہ ٹیب", "ہوم", "پیچھے", "آگے",
        ),
        "ar" to table(
            "بحث في القائمة", "القائمة", "اللغة", "الإعدادات", "علامات التبويب",
            "تحديث", "الخصوصية", "السجل", "الإشارات المرجعية", "التنزيلات",
            "بحث", "مشاركة الرابط", "بحث في الصفحة", "ترجمة الصفحة",
            "حفظ الصفحة", "ملء الشاشة", "الوضع الليلي", "علامة تبويب خاصة",
            "إغلاق التطبيق", "مسح البيانات", "لقطة شاشة", "السطوع",
            "حجم النص", "تلفزيون مباشر", "راديو", "الوضع الآمن", "VPN",
            "علامة تبويب Tor", "الخصوصية والأمان", "إلغاء", "موافق", "إغلاق",
            "افتراضي", "اختر اللغة", "المظهر", "التصفح",
            "مساعد الذكاء الاصطناعي", "الحساب", "توفير البيانات",
            "الوسائط والبث", "الأدوات", "حول", "ثلاثي الأبعاد",
            "ثلاثي الأبعاد مفعّل", "فتح ملف \u200E.torrent", "البحث في المواقع",
            "تنزيل", "علامة تبويب جديدة", "تبويب متخفٍّ", "الرئيسية", "رجوع", "تقدم",
        ),
    )

    /**
     * zip stops at the shorter list, so a table with fewer strings than KEYS leaves the trailing
     * keys unmapped, and any extra strings are ignored.
     */
    private fun table(vararg v: String): Map<String, String> =
        KEYS.zip(v.toList()).toMap()
}
