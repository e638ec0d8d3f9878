/*
 * Each test starts a store of its own, waits until the billing service has answered, and then
 * checks three things. processPurchases must unlock a pack and the items it includes.
 * setProductState must mark a pending purchase without unlocking it. StoreManager.mapPsiToSkus
 * must turn voucher item codes into sku strings. Product state is read back through the catalog,
 * and unlock flags through the store's shared preferences.
 */
package app.billing3

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renreria.bamboopapertab.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import product.Product
import server.LocalServers

/** The rules the store jobs rest on: pack contents, pending purchases and the voucher sku map. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var store: StoreManager

    @Before
    fun readyStore() {
        LocalServers.start()
        // Clearing the static instance makes getInstance build a store on this test's context
        // instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(StoreManager::class.java, "instance", null)
        store = StoreManager.getInstance(context)
        // The wait lasts at most 60000 ms; the loop only stops early, and it never fails the test
        // on timeout.
        val end = System.currentTimeMillis() + 60000
        val classic = store.productCatalog.findProductBySku(context.getString(R.string.sku_style_classic))!!
        // Ready once the billing service has answered with the prices.
        while (classic.purchaseToken == null && System.currentTimeMillis() < end) {
            // Idling the main looper runs the billing callbacks that were posted to it, and the
            // sleep gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A last idle delivers callbacks posted after the final check of purchaseToken.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The `!!` fails the test at once if a sku from the resources is missing from the catalog.
     */
    private fun state(skuRes: Int) = store.productCatalog.findProductBySku(context.getString(skuRes))!!.state

    @Test
    fun ownedPackUnlocksEveryItemItIncludesAndNothingElse() {
        store.processPurchases(listOf(context.getString(R.string.sku_pack_creative)))

        assertEquals(Product.ProductState.PURCHASED, state(R.string.sku_pack_creative))
        assertEquals(Product.ProductState.PURCHASED, state(R.string.sku_style_art))
        assertEquals(Product.ProductState.PURCHASED, state(R.string.sku_tool_marker))
        // The classic style is not part of the pack, so it stays AVAILABLE, and no unlock flag is
        // written for the fineline pack.
        assertEquals(Product.ProductState.AVAILABLE, state(R.string.sku_style_classic))
        assertFalse(store.sharedPreferences.readFlag(context.getString(R.string.sku_pack_fineline)))
    }

    @Test
    fun pendingPurchaseMarksTheItemWithoutUnlockingItAndLeavesFreeItemsFree() {
        // Going by the assertions below, code 1 yields PENDING, while code 2 on a free item leaves
        // it FREE.
        store.setProductState(context.getString(R.string.sku_style_grayscale), 1)
        store.setProductState(context.getString(R.string.sku_style_basic), 2)

        assertEquals(Product.ProductState.PENDING, state(R.string.sku_style_grayscale))
        // Pending only changes the displayed state; no unlock flag is stored.
        assertFalse(store.sharedPreferences.readFlag(context.getString(R.string.sku_style_grayscale)))
        assertEquals(Product.ProductState.FREE, state(R.string.sku_style_basic))
    }

    @Test
    fun voucherItemCodesMapToTheirSkusInOrderSkippingUnknownOnes() {
        // Trace: three codes go in, NO_SUCH_ITEM is dropped, and FINELINE_PACK then PRO_PACK map
        // in input order to two skus. An empty list gives an empty result.
        val skus = StoreManager.mapPsiToSkus(context, listOf("FINELINE_PACK", "NO_SUCH_ITEM", "PRO_PACK"))
        assertEquals(listOf(context.getString(R.string.sku_pack_fineline), context.getString(R.string.sku_pack_propack)), skus)
        assertTrue(StoreManager.mapPsiToSkus(context, emptyList()).isEmpty())
    }
}
