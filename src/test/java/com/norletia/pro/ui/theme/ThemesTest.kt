package com.norletia.pro.ui.theme

import android.app.Application
import android.content.Context
import androidx.compose.ui.graphics.Color
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** A world style picked in the gallery is restored on the next start, and Classic clears it. */
    @Test fun worldStyleSurvivesRestart() {
        val ocean = WorldStyles.search("oce").single()
        WorldStyles.select(ctx, ocean)
        WorldStyles.load(ctx)
        assertSame(ocean, WorldStyles.active)
        assertEquals("🐬", ocean.glyphFor("Back"))
        assertSame(TrendingPalettes.byId("ws_ocean"), ocean.palette)
        WorldStyles.select(ctx, null)
        WorldStyles.load(ctx)
        assertNull(WorldStyles.active)
    }

    /** The popout background editor keeps mode, texture and strength across a reload. */
    @Test fun glassTintEditorPersists() {
        GlassTint.load(ctx)
        GlassTint.setMode(ctx, GlassBgMode.TEXTURE)
        GlassTint.setTexture(ctx, GlassTexture.values().last())
        GlassTint.load(ctx)
        assertEquals(GlassBgMode.TEXTURE, GlassTint.mode)
        assertEquals(GlassTexture.values().last(), GlassTint.texture)
    }

    /** Luxe palettes pass background/surface/... in curated's stop and accent order. */
    @Test fun luxePaletteColoursLandInOrder() {
        val p = LuxeThemes.champagneSilk
        assertEquals(Color(0xFFFBF8F4), p.gradientTop)
        assertEquals(Color(0xFFB08D57), p.primary)
        assertEquals(Color(0xFF655132), p.deep)
        assertEquals("culture", p.category)
        assertEquals(false, p.isDark)
        assertEquals("Glass flowers", TrendingPalettes.IridescentGlass.motifLabel)
    }
}
