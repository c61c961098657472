/*
 * Plain JUnit checks, without Robolectric, of PlayPolicy's URL tests on YouTube, Google and
 * unrelated hosts.
 */
package com.norletia.pro

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayPolicyTest {
    @Test
    fun youTubePagesGetNoBackgroundMediaAndShieldLeavesThemAlone() {
        assertTrue(PlayPolicy.noBackgroundMedia("https://m.youtube.com/watch?v=x"))
        assertFalse(PlayPolicy.noBackgroundMedia("https://example.org/video"))
        assertTrue(PlayPolicy.isGoogle("https://www.google.co.in/search?q=a"))
        // A host that merely contains "google" must not match.
        assertFalse(PlayPolicy.isGoogle("https://notgoogle.example/"))
    }
}
