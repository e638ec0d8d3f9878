/*
 * Runs the editor under Robolectric and checks its tool popup against the store, with local
 * servers started and the launcher flow run first. The active network is given the internet
 * capability, and the test polls until the store manager reports itself online. It then opens the
 * editor's tool popup and checks which tool-group cells are activated. It clicks the third cell
 * and builds the StoreActivity that the editor started for a result. Finally it lays that window
 * out and checks that the store's tab pager and the pager tagged "tools" show the clicked tool's
 * page.
 */
package com.renreria.bamboopapertab.editor

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.billing3.StoreManager
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.StoreActivity
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.LocalServers

/**
 * The tool groups that the store sells, from the editor's tool popup: pens and marker are free, the
 * fountain pen is not bought, and choosing it opens the store's tools tab at its page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LockedToolGroupTest {
    /**
     * A getter rather than a stored value, so each use reads the application that Robolectric made
     * for the running test.
     */
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Runs every task already queued on the main looper, so work posted by clicks has landed
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theLockedFountainPenOpensTheStoreAtItsPage() {
        LocalServers.start()
        // Reuses the other test's start of the launcher to reach the program's started state.
        EditorJobsTest().startTheProgram()
        // The device is online and the billing service has answered, as the store needs.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the internet capability, so code that checks the network's
        // capabilities sees the device online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // Called only after the capability is set, so the monitor's start sees the online network.
        AppNetworkMonitor.getInstance(context).onAppStart()
        // Polls for up to 60 s of wall time, idling the main looper and sleeping 20 ms each round,
        // because the online state arrives through posted work.
        val end = System.currentTimeMillis() + 60000
        while (!StoreManager.getInstance(context).isOnline(context)) {
            assertTrue("timed out waiting for the billing service", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }

        val editor = EditorJobsTest.openEditor(EditorJobsTest.newNotebook(1).id).get()
        assertTrue(editor.findViewById<View>(R.id.toolbar_tool_option)!!.performClick())
        idle()
        val tools = editor.creationModeController.toolsController
        val groups = tools.quickActions.dialogs.get(1)!!.findViewById<ViewGroup>(R.id.tools_menu_toolgrid)!!
        // One flag per cell in child order: the first two are activated and the third is not,
        // matching the free pens and marker and the unbought fountain pen.
        assertEquals(listOf(true, true, false), (0 until groups.childCount).map { groups.getChildAt(it).isActivated })
        groups.getChildAt(2).performClick()

        // The click on the locked cell starts the store for a result, and the test expects request
        // code 200.
        val started = shadowOf(editor).nextStartedActivityForResult
        assertEquals(200, started.requestCode)
        val store = Robolectric.buildActivity(StoreActivity::class.java, started.intent).setup().get()
        val decor = store.window.decorView
        // The store's views get an exact 1280×800 size before their pages are checked.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1280, 800)
        idle()
        // The outer pager is at index 1, which is the tools tab.
        assertEquals(1, store.findViewById<ViewPager>(R.id.store_tabs_view_pager)!!.currentItem)
        val toolPages = decor.findViewWithTag<ViewPager>("tools")!!
        assertEquals(3, toolPages.adapter!!.count)
        // Index 2 of the three pages matches the third cell that was clicked.
        assertEquals(2, toolPages.currentItem)
    }
}
