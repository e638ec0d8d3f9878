package com.renreria.bamboopapertab

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.billing3.StoreManager
import app.device.UsbAttachReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import product.Product
import server.LocalServers
import voucher.VoucherClaimer

/**
 * Jobs 54 to 59: browsing the store on both screens, buying against the billing service (which
 * answers unpaid), getting an item through its pack, restoring purchases, and the promo code and
 * USB voucher that the voucher service refuses.
 */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun freshStore() {
        LocalServers.start()
        ReflectionHelpers.setStaticField(StoreManager::class.java, "instance", null)
        VoucherClaimer.instance = null
        UsbAttachReceiver.attachedKeys.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    private fun product(store: StoreManager, skuRes: Int): Product =
        store.productCatalog.findProductBySku(context.getString(skuRes))!!

    /** The store once the billing service has answered with the products and their prices. */
    private fun readyStore(): StoreManager {
        val store = StoreManager.getInstance(context)
        waitFor("prices") { product(store, R.string.sku_style_classic).purchaseToken != null }
        return store
    }

    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun laidOut(activity: android.app.Activity): View {
        val decor = activity.window.decorView
        repeat(3) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, 1280, 800)
            idle()
        }
        return decor
    }

    @Test
    fun tabletStoreShowsStylesToolsAndPacksWithTheirPricesAndStates() {
        val store = readyStore()
        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val decor = laidOut(activity)

        val tabs = activity.findViewById<ViewPager>(R.id.store_tabs_view_pager)!!
        assertEquals(3, tabs.adapter!!.count)
        assertEquals(Product.ProductState.AVAILABLE, product(store, R.string.sku_style_classic).state)
        assertEquals(Product.ProductState.FREE, product(store, R.string.sku_style_basic).state)
        val labels = views(decor).filterIsInstance<Button>().map { it.text.toString() }
        assertTrue(labels.toString(), labels.contains("1.99 €"))
        assertTrue(labels.toString(), labels.contains(activity.getString(R.string.store_button_free)))
    }

    @Test
    fun phoneStoreListsEverySectionWithItsItems() {
        readyStore()
        val activity = Robolectric.buildActivity(StoreListActivity::class.java).setup().get()
        laidOut(activity)
        val list = activity.findViewById<ListView>(R.id.store_list_view)!!
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as app.store2.StoreItem).name }
        assertTrue(names.toString(), names.containsAll(listOf(
            activity.getString(R.string.store_notebooks_tab_label), activity.getString(R.string.style_name_classic),
            activity.getString(R.string.store_packs_tab_label), activity.getString(R.string.store_pack_creative_name))))
    }

    @Test
    fun buyingEndsUnpaidAndTheItemStaysLocked() {
        val store = readyStore()
        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val sku = context.getString(R.string.sku_style_classic)
        store.purchase(activity, sku)
        waitFor("the purchase answer") { store.purchaseResult.value != null }

        assertEquals(StoreManager.ConnectionState.ERROR, store.purchaseResult.value)
        assertEquals(Product.ProductState.AVAILABLE, product(store, R.string.sku_style_classic).state)
        assertFalse(store.sharedPreferences.readFlag(sku))
    }

    @Test
    fun buyInPackNavigatesToThePackTab() {
        readyStore()
        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        laidOut(activity)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            Intent("com.renreria.bamboopapertab.store.navigate.propack").putExtra("product.type", 3))
        laidOut(activity)
        assertEquals(2, activity.findViewById<ViewPager>(R.id.store_tabs_view_pager)!!.currentItem)
    }

    @Test
    fun restoreOnResumeFindsNothingToUnlock() {
        val store = readyStore()
        Robolectric.buildActivity(StoreActivity::class.java).setup().pause().resume()
        // 2: the billing service is connected and answered, so resuming refreshed the purchases.
        assertEquals(2, store.getBillingStateCode())
        Thread.sleep(300)
        idle()
        assertTrue(store.productCatalog.products.none { it.state == Product.ProductState.PURCHASED })
    }

    @Test
    fun promoCodeIsSentToTheVoucherServiceAndItsRefusalShows() {
        readyStore()
        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.promo_code_button)!!.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.promo_code_input)!!.setText("SPRING-2024")
        dialog.findViewById<TextView>(R.id.promo_code_apply)!!.performClick()

        val error = dialog.findViewById<TextView>(R.id.promo_code_error)!!
        waitFor("the refusal") { error.text.toString() == activity.getString(R.string.unlock_error_message) }
        assertEquals(View.VISIBLE, error.visibility)
        assertTrue(dialog.findViewById<TextView>(R.id.promo_code_apply)!!.isClickable)
    }

    @Test
    fun attachedPenTabletAsksForItsVoucherWhichIsRefused() {
        val store = readyStore()
        // The framework makes UsbDevice itself; here it is allocated and given its ids.
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val device = unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, UsbDevice::class.java) as UsbDevice
        ReflectionHelpers.setField(device, "mVendorId", 0x56A)
        ReflectionHelpers.setField(device, "mProductId", 0x0357)
        ReflectionHelpers.setField(device, "mProductName", "Pen tablet")
        UsbAttachReceiver().onReceive(context, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        assertTrue(UsbAttachReceiver.attachedKeys.contains("0357PID_"))

        waitFor("the voucher answer") { !UsbAttachReceiver.attachedKeys.contains("0357PID_") }
        assertNotNull(store.voucherResult)
        assertEquals(null, store.voucherResult.value)
        assertFalse(store.sharedPreferences.readFlag(context.getString(R.string.sku_pack_propack)))
    }
}
