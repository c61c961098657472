/*
 * Checks AppLang's set, store and load cycle, and the rules LangCodes applies to language codes.
 * AppLang.set changes the in-memory code, writes it to the app_lang preferences and asks the
 * platform LocaleManager for per-app locales. The test expects load to bring the code back to "en"
 * even after "bn" was stored.
 */
package com.norletia.pro.lang

import android.app.Application
import android.app.LocaleManager
import com.norletia.pro.data.model.WorldLanguages
import com.norletia.pro.i18n.AppLang
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanguageDataTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /** The menu's language choice sets the app UI language, stores it and asks for the per-app locale. */
    @Test fun appLanguageIsSetStoredAndApplied() {
        AppLang.set(ctx, "bn")
        assertEquals("bn", AppLang.code)
        assertEquals("bn", ctx.getSharedPreferences("app_lang", 0).getString("code", null))
        // The per-app locale request can be read back from LocaleManager as a language tag list.
        assertEquals("bn", ctx.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        // hasTable tells which codes have a UI string table: bn has one and fr does not.
        assertTrue(AppLang.hasTable("bn") && !AppLang.hasTable("fr"))
        // English comes first in the list of choices, as a code and name pair.
        assertEquals("en" to "English", AppLang.all().first())
        AppLang.load(ctx)
        assertEquals("en", AppLang.code)
    }

    /** Language codes: Google targets, RTL, speech tags and script detection; the world list by code. */
    @Test fun languageCodeRules() {
        assertTrue(LangCodes.isRtl("ur") && !LangCodes.isRtl("bn"))
        // speechTag maps zh to a full tag with script and region, and maps the older code iw to
        // he.
        assertEquals("cmn-Hans-CN", LangCodes.speechTag("zh"))
        assertEquals("he", LangCodes.speechTag("iw"))
        // detectScript names a language from the script of its characters; Bengali text gives bn.
        assertEquals("bn", LangCodes.detectScript("আমি ভাত খাই"))
        assertNull(LangCodes.translateTarget("xx-unknown"))
        assertFalse(LangCodes.translatable(null))
        // flag turns a two-letter region code into its emoji flag.
        assertEquals("🇮🇳", LangCodes.flag("in"))
        // A code with an unknown region suffix still finds the entry for its base language.
        assertTrue(WorldLanguages.byCode("bn-XX").code.startsWith("bn"))
    }
}
