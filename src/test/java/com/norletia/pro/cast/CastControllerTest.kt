package com.norletia.pro.cast

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CastControllerTest {
    @Test
    fun withoutPlayServicesDiscoveryReportsUnavailableAndNothingIsCast() {
        CastController.startDiscovery(RuntimeEnvironment.getApplication())
        val st = CastController.state.value
        assertFalse(st.available)
        assertTrue(st.unavailableReason.orEmpty().contains("Google Play services"))
        assertFalse(CastController.castMedia("http://127.0.0.1/v.mp4", "Video", "video/mp4"))
        CastController.stop(); CastController.disconnect()
        assertTrue(CastController.state.value.connectedTo == null)
    }
}
