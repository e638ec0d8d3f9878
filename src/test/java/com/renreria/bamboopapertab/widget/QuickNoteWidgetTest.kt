/*
 * Checks that clicking the icon of the quick-note widget layout, created for
 * BambooPaperWidgetProvider, starts LauncherActivity with the fromHomescreenApp extra set to true.
 */
package com.renreria.bamboopapertab.widget

import android.appwidget.AppWidgetManager
import android.view.View
import com.renreria.bamboopapertab.LauncherActivity
import com.renreria.bamboopapertab.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The quick note from the widget, widget side: the home-screen widget's tap starts it through the launcher. */
@RunWith(RobolectricTestRunner::class)
class QuickNoteWidgetTest {

    @Test
    fun tappingTheWidgetStartsTheLauncherForAQuickNote() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Robolectric's shadow creates the widget from this provider and layout and inflates its
        // views, so the click below runs the widget's click handling.
        val id = widgets.createWidget(BambooPaperWidgetProvider::class.java, R.layout.bamboo_paper_quick_note)

        widgets.getViewFor(id).findViewById<View>(R.id.appwidget_icon)!!.performClick()

        // Takes the intent of the activity the click started; a null component fails the test
        // through !!.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("com.renreria.bamboopapertab.fromHomescreenApp", false))
    }
}
