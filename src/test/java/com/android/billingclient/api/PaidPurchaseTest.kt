package com.android.billingclient.api

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.billing3.StoreManager
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.StoreActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import product.Product
import server.LocalServers

/**
 * Job 55 when the billing service answers paid: only this test switches the stand-in (its switch
 * is package-private), and the bought style unlocks so that a notebook of it can be made.
 */
@RunWith(RobolectricTestRunner::class)
class PaidPurchaseTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun paidBillingService() {
        LocalServers.start()
        ReflectionHelpers.setStaticField(StoreManager::class.java, "instance", null)
        BillingClient.owned.clear()
        BillingClient.paid = true
    }

    @After
    fun unpaidAgain() {
        BillingClient.paid = false
        BillingClient.owned.clear()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun boughtStyleUnlocksForNewNotebooks() {
        val store = StoreManager.getInstance(context)
        val sku = context.getString(R.string.sku_style_classic)
        waitFor("prices") { store.productCatalog.findProductBySku(sku)!!.purchaseToken != null }
        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()

        store.purchase(activity, sku)
        waitFor("the purchase answer") { store.purchaseResult.value != null }

        assertEquals(StoreManager.ConnectionState.OK, store.purchaseResult.value)
        assertTrue(store.sharedPreferences.readFlag(sku))
        // What the library reads before it makes a notebook of this style.
        assertEquals(Product.ProductState.PURCHASED, store.productCatalog.findProductById(R.id.style_classic)!!.state)
    }
}
