/*
 * Runs the store against local billing and voucher servers, reached as a user reaches it: through
 * the library's toolbar or its add-book menu. freshStore seeds a one-notebook library, marks the
 * network as online and clears the store, the voucher claimer and the attached USB keys. It then
 * waits for the product prices; forgetTheStore clears the store and encrypted-preference
 * singletons again afterwards. Helpers follow the started Intent into the store activity chosen
 * for the screen, then lay out its decor at 1280 by 800 so pager pages and buttons exist. The
 * tests then check button labels, product states, dialogs and the voucher server's recorded
 * claims.
 */
package com.renreria.bamboopapertab

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.hardware.input.InputManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.InputDevice
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.billing3.StoreManager
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor
import app.device.UsbAttachReceiver
import app.ink.NotebookFactory
import app.ink.NotebookList
import app.storage.DataPersistence
import app.storage.EncryptedPrefs
import app.torvelia.StyleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import product.Product
import server.LocalServers
import server.VoucherServer
import voucher.VoucherClaimer

/**
 * The store's jobs from the library's toolbar store button: browsing the store on the tablet and the
 * phone screen, buying against the billing service (which answers unpaid), getting an item through
 * its pack, restoring purchases, the promo code and USB voucher that the voucher service refuses, and
 * the pen display whose attach unlocks the pro pack.
 */
@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Both are getters, so after freshStore clears the instance, store refers to whatever
     * getInstance builds next and not to an old store.
     */
    private val store get() = StoreManager.getInstance(context)

    @Before
    fun freshStore() {
        LocalServers.start()
        // Past the first run, which leaves a library with one notebook.
        val firstRun = NotebookList()
        // A notebook in the default style, as the first run would leave.
        firstRun.notebooks.add(NotebookFactory.createNotebook(StyleManager.getInstance(context).defaultStyle, 1, 1f))
        assertTrue((context.getSystemService("dataPersistenceManager") as DataPersistence).storeLibrarySync(firstRun))
        // The device is online: its default network reaches the internet.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Robolectric's shadow gives the active network a capabilities object with the internet
        // capability, so connectivity checks see the device as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The monitor reads the network state only after it has been set above.
        AppNetworkMonitor.getInstance(context).onAppStart()
        // Cleared before the wait below, so the product lookup builds a new store from this test's
        // state.
        ReflectionHelpers.setStaticField(StoreManager::class.java, "instance", null)
        VoucherClaimer.instance = null
        // attachedKeys is a static collection; it is emptied so a key left by an earlier test does
        // not count.
        UsbAttachReceiver.attachedKeys.clear()
        // Ready once the billing service has answered with the products and their prices.
        waitFor("prices") { product(R.string.sku_style_classic).purchaseToken != null }
    }

    /** The store and the pro pack's flag live as long as the process: the next test starts with neither. */
    @After
    fun forgetTheStore() {
        ReflectionHelpers.setStaticField(StoreManager::class.java, "instance", null)
        // EncryptedPrefs' INSTANCE is also static; clearing it drops any flag stored during this
        // test.
        ReflectionHelpers.setStaticField(EncryptedPrefs::class.java, "INSTANCE", null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the condition, then drains the main looper and sleeps 20 ms between tries, for up to
     * 60 seconds; after that the assert fails with the name given. A last idle runs whatever the
     * final answer posted.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /**
     * The SKU string comes from resources; !! fails the test if the catalogue has no such product.
     */
    private fun product(skuRes: Int): Product = store.productCatalog.findProductBySku(context.getString(skuRes))!!

    /** The program's way in: the library's toolbar store button, which picks the store for the screen. */
    private fun <T : Activity> startStore(expected: Class<T>): ActivityController<T> {
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        idle()
        library.findViewById<View>(R.id.library_toolbar_btn_store)!!.performClick()
        val intent = shadowOf(library).nextStartedActivity
        // The store button starts StoreActivity or StoreListActivity depending on the screen
        // configuration; the expected class pins down which one.
        assertEquals(expected.name, intent.component!!.className)
        return Robolectric.buildActivity(expected, intent).setup()
    }

    private fun <T : Activity> openStore(expected: Class<T>): T = laidOut(startStore(expected).get())

    /**
     * Walks the view tree depth-first, each parent before its children.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun <T : Activity> laidOut(activity: T): T {
        val decor = activity.window.decorView
        // Repeated three times, so views added by work posted after one layout are measured and
        // laid out in the next pass.
        repeat(3) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, 1280, 800)
            idle()
        }
        return activity
    }

    /**
     * Searches the whole tree because findViewById returns only the first match, and each store
     * item has its own button with the same id.
     */
    private fun buttons(root: View, id: Int) = views(root).filterIsInstance<Button>().filter { it.id == id }

    /**
     * Purchase button texts: prices such as 1.99 €, or the free label.
     */
    private fun labels(activity: Activity) = buttons(activity.window.decorView, R.id.store_purchase_button).map { it.text.toString() }

    @Test
    fun tabletStoreShowsStylesToolsAndPacksWithTheirPricesAndStates() {
        val activity = openStore(StoreActivity::class.java)

        // The tablet store has three tabs.
        assertEquals(3, activity.findViewById<ViewPager>(R.id.store_tabs_view_pager)!!.adapter!!.count)
        // AVAILABLE is a product for sale and not owned; FREE needs no purchase.
        assertEquals(Product.ProductState.AVAILABLE, product(R.string.sku_style_classic).state)
        assertEquals(Product.ProductState.FREE, product(R.string.sku_style_basic).state)
        val labels = labels(activity)
        // The list's toString is the failure message, so a failure shows which labels were found.
        assertTrue(labels.toString(), labels.containsAll(listOf("1.99 €", "4.99 €", activity.getString(R.string.store_button_free))))
    }

    @Test
    fun tabletStoreStylePreviewsListTheirPaperTypes() {
        val activity = openStore(StoreActivity::class.java)

        val papers = views(activity.window.decorView).filter { it.id == R.id.style_preview_paper_type_preferences }
            .map { it.findViewById<ViewGroup>(R.id.style_preview_options_list)!! }
        assertTrue(papers.isNotEmpty())
        // Every paper-type list shown has at least one entry.
        assertTrue(papers.all { it.childCount > 0 })
    }

    @Test
    @Config(qualifiers = "sw360dp")
    fun phoneStoreListsEverySectionWithItsItemsAndPrices() {
        val activity = openStore(StoreListActivity::class.java)

        val list = activity.findViewById<ListView>(R.id.store_list_view)!!
        // The names include section headers, such as the notebooks and packs tab labels, alongside
        // the items themselves.
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as app.store2.StoreItem).name }
        assertTrue(names.toString(), names.containsAll(listOf(
            activity.getString(R.string.store_notebooks_tab_label), activity.getString(R.string.style_name_classic),
            activity.getString(R.string.tool_marker_name), activity.getString(R.string.tool_fountainpen_name),
            activity.getString(R.string.store_packs_tab_label), activity.getString(R.string.store_pack_creative_name))))
        assertTrue(labels(activity).toString(), labels(activity).containsAll(listOf("1.99 €", activity.getString(R.string.store_button_free))))
        // The phone's promo code button opens the same dialog as the tablet's.
        activity.findViewById<View>(R.id.promo_code_button)!!.performClick()
        idle()
        // The dialog is identified by its promo code input field.
        assertNotNull((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.promo_code_input))
    }

    /** A locked style chosen in the library's add-book menu opens the store on that style. */
    private fun <T : Activity> storeForLockedClassicStyle(expected: Class<T>): T {
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        idle()
        // The classic style is locked, so asking for a book in it starts the store instead of
        // creating a book.
        library.libraryController.addBookOfType(R.id.style_classic)
        val intent = shadowOf(library).nextStartedActivity
        assertEquals(expected.name, intent.component!!.className)
        return laidOut(Robolectric.buildActivity(expected, intent).setup().get())
    }

    @Test
    fun lockedStyleOnTheTabletOpensTheStoreAtItsPage() {
        val activity = storeForLockedClassicStyle(StoreActivity::class.java)
        // The outer pager stays on its first tab, while the inner pager tagged styles moves to the
        // classic style's page.
        assertEquals(0, activity.findViewById<ViewPager>(R.id.store_tabs_view_pager)!!.currentItem)
        // The classic style is the second page of the styles tab.
        assertEquals(1, activity.window.decorView.findViewWithTag<ViewPager>("styles")!!.currentItem)
    }

    @Test
    @Config(qualifiers = "sw360dp")
    fun lockedStyleOnThePhoneHighlightsItsRow() {
        val list = storeForLockedClassicStyle(StoreListActivity::class.java).findViewById<ListView>(R.id.store_list_view)!!
        // The highlighted row is the one whose item id equals the style's resource id.
        assertEquals(R.id.style_classic.toLong(), list.adapter.getItemId(list.checkedItemPosition))
    }

    /** Presses the first priced purchase button the store shows, as the user buys. */
    private fun buyFirstPricedItem(activity: Activity) {
        // first throws if no button shows 1.99 €, which fails the test.
        buttons(activity.window.decorView, R.id.store_purchase_button).first { it.text.toString() == "1.99 €" }.performClick()
        // purchaseResult stays null until the billing answer arrives.
        waitFor("the purchase answer") { store.purchaseResult.value != null }
    }

    /** The billing service's unpaid answer shows as the screen's alert and nothing unlocks. */
    private fun assertNothingUnlocked(alertRes: Int) {
        // ERROR is the result that the unpaid answer leaves.
        assertEquals(StoreManager.ConnectionState.ERROR, store.purchaseResult.value)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        assertEquals(context.getString(alertRes), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(store.productCatalog.products.none { it.state == Product.ProductState.PURCHASED })
        // No product may be in the purchased state, and no SKU may have a stored flag.
        assertTrue(store.productCatalog.products.none { store.sharedPreferences.readFlag(it.sku) })
    }

    @Test
    fun buyingOnTheTabletEndsUnpaidAndTheItemStaysLocked() {
        buyFirstPricedItem(openStore(StoreActivity::class.java))
        assertNothingUnlocked(R.string.store_purchase_failed_alert)
    }

    @Test
    @Config(qualifiers = "sw360dp")
    fun buyingOnThePhoneEndsUnpaidAndTheItemStaysLocked() {
        buyFirstPricedItem(openStore(StoreListActivity::class.java))
        // The phone reads the service's error as a purchase that could not be verified.
        assertNothingUnlocked(R.string.store_purchase_verification_failed_alert)
    }

    @Test
    fun buyInPackOnTheTabletShowsThePackTab() {
        val activity = openStore(StoreActivity::class.java)
        // The first visible buy-in-pack button; hidden ones on other pages are skipped.
        buttons(activity.window.decorView, R.id.store_buy_in_pack_button).first { it.visibility == View.VISIBLE }.performClick()
        laidOut(activity)
        // Index 2 is the packs tab.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.store_tabs_view_pager)!!.currentItem)
        // The pack tab names the pack that its first page's button sells.
        val names = views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
        assertTrue(names.toString(), names.contains(activity.getString(R.string.store_pack_pro_name)))
    }

    @Test
    @Config(qualifiers = "sw360dp")
    fun buyInPackOnThePhoneSelectsThePackRow() {
        val activity = openStore(StoreListActivity::class.java)
        buttons(activity.window.decorView, R.id.store_buy_in_pack_button).first { it.visibility == View.VISIBLE }.performClick()
        idle()
        val list = activity.findViewById<ListView>(R.id.store_list_view)!!
        // On the phone the pack's row is checked, and no tab is switched.
        assertEquals(R.id.pack_pro.toLong(), list.adapter.getItemId(list.checkedItemPosition))
    }

    @Test
    fun restoreOnResumeFindsNothingToUnlock() {
        val controller = startStore(StoreActivity::class.java)
        // 2: the billing service is connected and answered, so resuming refreshes the purchases.
        assertEquals(2, store.getBillingStateCode())
        // Pausing and resuming starts the purchase refresh; the sleep and the idle give its answer
        // time to arrive and be handled.
        controller.pause().resume()
        Thread.sleep(300)
        idle()
        assertTrue(store.productCatalog.products.none { it.state == Product.ProductState.PURCHASED })
    }

    @Test
    fun promoCodeIsSentToTheVoucherServiceAndItsRefusalShows() {
        val activity = openStore(StoreActivity::class.java)
        activity.findViewById<View>(R.id.promo_code_button)!!.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.promo_code_input)!!.setText("SPRING-2024")
        // Apply sends the typed code to the voucher service.
        dialog.findViewById<TextView>(R.id.promo_code_apply)!!.performClick()

        val error = dialog.findViewById<TextView>(R.id.promo_code_error)!!
        // Waits until the error field shows the unlock error message.
        waitFor("the refusal") { error.text.toString() == activity.getString(R.string.unlock_error_message) }
        assertEquals(View.VISIBLE, error.visibility)
        // After a refusal the apply button can be pressed again.
        assertTrue(dialog.findViewById<TextView>(R.id.promo_code_apply)!!.isClickable)
        // A refused code publishes no voucher result.
        assertNull(store.voucherResult.value)
        // The voucher service was sent the typed code as the promo code.
        val claim = com.google.gson.JsonParser.parseString(VoucherServer.claims().last()).asJsonObject
        assertEquals("SPRING-2024", claim["promoCode"].asString)
    }

    @Test
    fun attachedPenTabletAsksForItsVoucherWhichIsRefused() {
        // The library listens for USB devices while it is open.
        Robolectric.buildActivity(LibraryActivity::class.java).setup()
        // The framework makes UsbDevice itself; here it is allocated and given its ids.
        val unsafeClass = Class.forName("sun.misc.Unsafe")
        // allocateInstance creates an object without running any constructor; the ids are then
        // written by name into UsbDevice's fields.
        val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        val device = unsafeClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, UsbDevice::class.java) as UsbDevice
        ReflectionHelpers.setField(device, "mVendorId", 0x56A)
        ReflectionHelpers.setField(device, "mProductId", 0x0357)
        ReflectionHelpers.setField(device, "mProductName", "Pen tablet")
        // The voucher's answer may come back at once: the key is looked at as the broadcast is handled.
        var registered = false
        context.registerReceiver(object : BroadcastReceiver() {
            // Reads the keys while the broadcast is being delivered, since a later read might find
            // the key already removed by the answer.
            override fun onReceive(c: Context?, i: Intent?) { registered = UsbAttachReceiver.attachedKeys.contains("0357PID_") }
        }, IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), Context.RECEIVER_EXPORTED)
        // Sent through the application context, so every receiver registered for USB attach gets
        // it, the library's included.
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        idle()
        assertTrue(registered)

        // The key leaves the collection once the voucher service has answered.
        waitFor("the voucher answer") { !UsbAttachReceiver.attachedKeys.contains("0357PID_") }
        assertNotNull(store.voucherResult)
        // The refusal leaves the result empty and the pro pack's flag unset.
        assertNull(store.voucherResult.value)
        assertFalse(store.sharedPreferences.readFlag(context.getString(R.string.sku_pack_propack)))
    }

    @Test
    fun attachedPenDisplayUnlocksTheProPackOnceWithItsPopup() {
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup()
        // The tags of the library's fragments; this is how the unlock popup is detected.
        val popups = { library.get().supportFragmentManager.fragments.map { it.tag } }
        assertEquals(Product.ProductState.AVAILABLE, product(R.string.sku_pack_propack).state)
        // Two rounds: the first unlocks the pack and shows the popup, and the second checks that
        // attaching again shows no popup.
        repeat(2) {
            // The pen display shows as a USB device and as an input device; the library looks for it as it comes back.
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(UsbDevice.Builder("/dev/bus/usb/001/002",
                1386, 934, 0, 0, 0, null, "Pen display", "1.0", arrayOf(), null, false, false, false, false, false).build(IUsbSerialReader.Default()), true)
            // The input device has the same vendor and product ids as the USB device above.
            shadowOf(context.getSystemService(InputManager::class.java)).addInputDevice(InputDevice.Builder().setId(7).setVendorId(1386).setProductId(934).build())
            // Resuming the library makes it look for the device.
            library.pause().resume()
            idle()
            // After the unlock every product reads FREE, including the pro pack that was AVAILABLE
            // before.
            assertTrue(store.productCatalog.products.all { it.state == Product.ProductState.FREE })
            if (it == 0) {
                assertEquals(listOf("pro_pack_unlocked_fragment"), popups())
                // Closing the popup leaves no fragments, which the assert below checks in both
                // rounds.
                library.get().findViewById<View>(R.id.pro_pack_unlocked_with_renreria_one_screen_button)!!.performClick()
                idle()
            }
            assertEquals(listOf<String>(), popups())
        }
    }
}
