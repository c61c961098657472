package com.norletia.pro

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.mlkit.common.internal.MlKitInitProvider
import com.norletia.pro.browser.NorletiaJsBridge
import com.norletia.pro.nextgen.NextGen
import com.norletia.pro.ui.sheets.windowSemanticsNodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranslateStartTest {
    /**
     * From the start, on a page, Menu › Translate page each time: OCR reads the page's image and, with no language
     * picked, translates into the search language (not ""); so does Translate; "To" › French, then Translate gives
     * French; Translate selection opens its panel. One walk: a second start in this JVM finds the onboarding done.
     */
    @Test fun menuTranslatePageRunsEachAction() {
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.nxtpro.browser.mlkitinitprovider")
        val app = FromStart().home()
        app.go("https://bakery.example/")
        val js = { shadowOf(app.page()).lastEvaluatedJavascript.orEmpty() }
        // Clickable rows merge their lines: the row showing the line [t].
        val tapRow = { t: String -> windowSemanticsNodes().first { n -> SemanticsActions.OnClick in n.config &&
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == t } }.config[SemanticsActions.OnClick].action!!(); app.settle() }
        app.menu("Translate page"); app.tap("OCR")
        (shadowOf(app.page()).getJavascriptInterface("NorletiaBridge") as NorletiaJsBridge)
            .ocrImages("""[{"i":0,"src":"https://raw.githubusercontent.com/example/samples/main/bakery-sign.png","lang":"en"}]""")
        val until = System.currentTimeMillis() + 30_000
        do { app.settle(); Thread.sleep(50) } while (app.vm.state.value.ocrBusy && System.currentTimeMillis() < until)
        val status = app.vm.state.value.statusMessage
        assertTrue(status, status.startsWith("Translated text in 1 of 1 image(s) → en."))

        app.menu("Translate page"); app.tap("Translate")
        assertTrue(js().contains("var lang = \"en\""))
        app.menu("Translate page"); tapRow("To")
        app.type("fr-FR", "Filter (e.g. pt, Brazil)")
        tapRow("French · fr-FR")
        assertEquals("fr-FR", app.vm.state.value.translateLangCode)
        app.tap("Translate")
        assertTrue(js().contains("var lang = \"fr\""))

        app.menu("Translate page"); app.tap("Translate selection")
        assertEquals(NextGen.Panel.TRANSLATE_SELECTION, NextGen.panel)
    }
}
