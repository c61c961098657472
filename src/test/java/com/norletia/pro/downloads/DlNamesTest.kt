/*
 * finalName keeps text after a dot that is no extension and appends .bin.
 */
package com.norletia.pro.downloads

import org.junit.Assert.assertEquals
import org.junit.Test

class DlNamesTest {
    @Test
    fun finalNameKeepsTitleTextAfterADotThatIsNoExtension() {
        assertEquals("Show v1.2 final cut.bin", DlNames.finalName("Show v1.2 final cut", "application/pdf", null, false).first)
    }
}
