/*
 * Checks which URLs count as translate-proxy wrappers, and the batching, blank-text and
 * start-script helpers of full-page translation.
 */
package com.norletia.pro.translate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PageTranslatorTest {
    @Test fun translateProxyPagesAreWrappers() {
        assertTrue(PageTranslator.isGoogleTranslateWrapperUrl("https://example-com.translate.goog/a?_x_tr_sl=auto"))
        assertTrue(PageTranslator.isGoogleTranslateWrapperUrl("https://translate.google.com/translate?sl=auto&tl=en&u=https://example.com"))
        // The translate site's own page, without the /translate path, is not a wrapper; a null URL
        // is also answered with false.
        assertFalse(PageTranslator.isGoogleTranslateWrapperUrl("https://translate.google.com/?sl=auto&tl=en"))
        assertFalse(PageTranslator.isGoogleTranslateWrapperUrl("https://example.com/"))
        assertFalse(PageTranslator.isGoogleTranslateWrapperUrl(null))
    }

    @Test fun translateBatchesAndBlankTexts() {
        // chunk groups item indices rather than texts: three items with maxItems 2 give [0, 1] and
        // [2].
        assertEquals(listOf(listOf(0, 1), listOf(2)), FullPageTranslate.chunk(listOf("a", "b", "c"), maxItems = 2))
        // A whitespace-only text comes back as null in its slot.
        assertEquals(listOf(null), FullPageTranslate.translate(listOf("  "), "de"))
        assertTrue(FullPageTranslate.startScript("de").contains("\"de\""))
    }
}
