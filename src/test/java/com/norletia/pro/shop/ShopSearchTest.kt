/*
 * Drives the browser view model's shop search from end to end: a query, a country switch, a store
 * picker and a load-more. Each step is waited out on the main looper, and results are checked by
 * their source store names.
 */
package com.norletia.pro.shop

import android.app.Application
import android.os.Looper
import com.norletia.pro.browser.BrowserViewModel
import com.norletia.pro.browser.loadMoreShop
import com.norletia.pro.browser.searchShop
import com.norletia.pro.browser.setEnabledStores
import com.norletia.pro.browser.setShopQuery
import com.norletia.pro.browser.setStoreCountry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopSearchTest {
    private val vm = BrowserViewModel(RuntimeEnvironment.getApplication())

    /** Runs the main looper until the shop page in flight has landed. */
    private fun settle(): List<String> {
        // Runs up to 500 rounds of idling, each followed by a 10 ms sleep. It returns on the first
        // round where shopLoadingMore is false, so the call that started the search must already
        // have set that flag.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (!vm.state.value.shopLoadingMore) return vm.state.value.shopResults.map { it.source }; Thread.sleep(10) }
        error("shop search did not finish")
    }

    /** The stores of the chosen country (keyless providers only here), narrowed by the store picker; more results end the feed. */
    @Test fun searchFollowsCountryAndStorePicker() {
        vm.setShopQuery("phone")
        vm.searchShop()
        val india = settle()
        assertEquals("Amazon.in", india.first())
        assertTrue("Flipkart" in india && "AliExpress" in india && "Walmart" !in india)
        assertTrue(vm.state.value.shopResults.first().url.startsWith("https://www.amazon.in/s?k=phone"))
        vm.setStoreCountry("US")
        assertTrue("Walmart" in settle() && "Flipkart" !in vm.state.value.shopResults.map { it.source })
        // Only the two picked stores are expected, with Walmart before Best Buy.
        vm.setEnabledStores(setOf("walmart", "bestbuy"))
        assertEquals(listOf("Walmart", "Best Buy"), settle())
        vm.loadMoreShop()
        // Loading more adds no result, so two remain, and the feed is marked exhausted.
        assertEquals(2, settle().size)
        assertTrue(vm.state.value.shopExhausted)
    }
}
