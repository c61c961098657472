package com.norletia.pro.data.model

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EngineRankingTest {
    /** The engine picker: the user's most used engines first, then the country's, then the world's, then by type. */
    @Test fun pickerSectionsFollowUseAndCountry() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        repeat(2) { EngineRanking.recordUse(ctx, "duckduckgo") }
        val sections = EngineRanking.sections(EngineRanking.working, "IN", EngineRanking.usage(ctx))
        assertEquals("Your favourites" to "duckduckgo", sections[0].first to sections[0].second.single().id)
        assertEquals("Popular in India", sections[1].first)
        assertEquals("Famous worldwide", sections[2].first)
        val all = sections.flatMap { it.second }
        assertEquals(all.size, all.map { it.id }.toSet().size)
        assertTrue(EngineTypes.byType().any { (t, list) -> t == EngineType.CODE && list.any { it.id == "github" } })
    }

    /** Search puts name-prefix matches first; the country comes from SIM, then network, then locale. */
    @Test fun searchAndCountryRules() {
        assertEquals("duckduckgo", EngineRanking.search(EngineRanking.working, "duckduck").first().id)
        assertEquals("DE", EngineRanking.pickCountry(null, "de", "FR", null))
    }
}
