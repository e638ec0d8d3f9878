/*
 * A Robolectric shadow replaces two billing-client calls with an in-memory set of owned product
 * ids. Starting a purchase flow adds the id and later reports it bought on the main looper, and a
 * purchase query returns every owned in-app id. The tests drive the library and store screens
 * against it, polling the main looper until the store's catalog, preferences or notebook list show
 * the outcome. The owned set and the store manager outlive a test, so each test first empties the
 * one and rebuilds the other.
 */
package com.android.billingclient.api

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import app.billing3.StoreManager
import app.ink.NotebookFactory
import app.ink.NotebookList
import app.storage.DataPersistence
import app.torvelia.StyleManager
import com.renreria.bamboopapertab.LibraryActivity
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.StoreActivity
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import product.Product
import server.LocalServers
import java.util.Collections

/**
 * The billing service of a paying user, for these tests alone (the stand-in answers unpaid): a
 * purchase flow starts and then reports its product bought, and the products bought are reported
 * when purchases are asked for.
 */
@Implements(BillingClient::class)
class ShadowPaidBillingClient {
    @RealObject
    lateinit var client: BillingClient

    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The id is owned before the answer is posted, so a query made after the flow already
        // includes it. The update listener runs only when the main looper is next idled, after
        // this method has returned OK.
        val sku = params.skuDetails.sku
        owned.add(sku)
        Handler(Looper.getMainLooper()).post {
            client.listener.onPurchasesUpdated(BillingClient.result(BillingClient.BillingResponseCode.OK), listOf(purchaseOf(sku)))
        }
        return BillingClient.result(BillingClient.BillingResponseCode.OK)
    }

    @Implementation
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Iterating a synchronized set needs its lock held; any product type other than in-app
        // gets an empty list.
        val purchases = if (params.productType == "inapp") synchronized(owned) { owned.map(::purchaseOf) } else emptyList()
        listener.onQueryPurchasesResponse(BillingClient.result(BillingClient.BillingResponseCode.OK), purchases)
    }

    companion object {
        val owned: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

        /**
         * The purchase JSON carries the product id, a token built from it (sku x gives token.x)
         * and an acknowledged flag, with an empty signature.
         */
        fun purchaseOf(sku: String) = Purchase(JSONObject().put("productId", sku).put("purchaseToken", "token.$sku")
            .put("purchaseState", 1).put("acknowledged", true).toString(), "")
    }
}

/**
 * Buying and restoring when the billing service reports a purchase (through the shadow above): a
 * bought style unlocks so that a notebook of it can be made, and a purchase the service already
 * holds is restored when the store resumes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPaidBillingClient::class])
class PaidPurchaseTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * These are getters, not stored values: each use asks StoreManager for its current instance,
     * so the one rebuilt in setup is the one read.
     */
    private val store get() = StoreManager.getInstance(context)
    private val classic get() = context.getString(R.string.sku_style_classic)
    private val books get() = context.getSystemService("dataPersistenceManager") as DataPersistence

    @Before
    fun readyStore() {
        LocalServers.start()
        // Past the first run, which leaves a library with one notebook.
        val firstRun = NotebookList()
        firstRun.notebooks.add(NotebookFactory.createNotebook(StyleManager.getInstance(context).defaultStyle, 1, 1f))
        // The purchase test counts on this single stored notebook when it waits for two.
        assertTrue(books.storeLibrarySync(firstRun))
        // The device is online: its default network reaches the internet.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as reaching the internet before the network monitor starts, so
        // it reads the device as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        AppNetworkMonitor.getInstance(context).onAppStart()
        // Clearing the singleton makes the next use build a store manager for this test's
        // application instead of reusing an earlier one.
        ReflectionHelpers.setStaticField(StoreManager::class.java, "instance", null)
        ShadowPaidBillingClient.owned.clear()
        // The new store is created here, at its first use after the reset. Setup waits up to 15
        // seconds for the classic style's catalog entry to carry a purchase token.
        waitFor("prices") { store.productCatalog.findProductBySku(classic)!!.purchaseToken != null }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 20 ms, idling the main looper each round, and fails once 15,000 ms pass
        // without the condition holding. For example, a condition that is true on its third check
        // returns after two rounds.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Flattens the view tree depth-first, each group before its children: a group holding two
     * plain views gives a list of three.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The library's toolbar store button opens the tablet store. */
    private fun storeFrom(library: LibraryActivity): ActivityController<StoreActivity> {
        idle()
        library.findViewById<View>(R.id.library_toolbar_btn_store)!!.performClick()
        // Reading the started intent off the shadow also consumes it; it must target the store
        // before the store screen is built from it.
        val intent = shadowOf(library).nextStartedActivity
        assertEquals(StoreActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(StoreActivity::class.java, intent).setup()
    }

    @Test
    fun boughtStyleUnlocksForNewNotebooks() {
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        val activity = storeFrom(library).get()
        val decor = activity.window.decorView
        // Measures and lays out the window at 1280 by 800, so the store's views are in place
        // before the tree is searched for the priced button.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1280, 800)
        idle()

        // The first priced page of the styles tab is the classic style's.
        views(decor).filterIsInstance<Button>().first { it.id == R.id.store_purchase_button && it.text.toString() == "1.99 €" }.performClick()
        // The purchase result arrives only after the shadow's posted update runs on the main
        // looper, which waitFor idles.
        waitFor("the purchase answer") { store.purchaseResult.value != null }

        assertEquals(StoreManager.ConnectionState.OK, store.purchaseResult.value)
        assertTrue(store.sharedPreferences.readFlag(classic))
        assertEquals(Product.ProductState.PURCHASED, store.productCatalog.findProductById(R.id.style_classic)!!.state)

        // The library now makes a notebook of the bought style instead of sending the user to the store.
        library.libraryController.addBookOfType(R.id.style_classic)
        // Two notebooks means the setup's one plus the new one in the bought style.
        waitFor("the new notebook") { books.loadSortedBooks(true).notebooks.size == 2 }
        // storeFrom already consumed the store's own start, so any activity found here would be a
        // new one.
        assertNull(shadowOf(library).nextStartedActivity)
    }

    @Test
    fun purchaseHeldByTheBillingServiceIsRestoredWhenTheStoreResumes() {
        val controller = storeFrom(Robolectric.buildActivity(LibraryActivity::class.java).setup().get())
        assertEquals(Product.ProductState.AVAILABLE, store.productCatalog.findProductBySku(classic)!!.state)

        // The purchase is placed straight in the shadow's set, with no flow and no update
        // callback, so the store can learn of it only from a purchase query.
        ShadowPaidBillingClient.owned.add(classic)
        // Pausing and resuming the store screen is what the restore waits on.
        controller.pause().resume()
        waitFor("the restored purchase") { store.productCatalog.findProductBySku(classic)!!.state == Product.ProductState.PURCHASED }
        assertTrue(store.sharedPreferences.readFlag(classic))
    }
}
