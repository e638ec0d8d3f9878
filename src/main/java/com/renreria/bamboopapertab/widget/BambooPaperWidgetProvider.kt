/*
 * Puts a single tap target on each home-screen widget instance that opens LauncherActivity in a
 * fresh task. For every widget ID it builds RemoteViews from the quick-note layout, attaches a
 * PendingIntent to the icon and pushes the views to the AppWidgetManager.
 */
package com.renreria.bamboopapertab.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import com.renreria.bamboopapertab.LauncherActivity
import com.renreria.bamboopapertab.R

class BambooPaperWidgetProvider: AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val widgetView = RemoteViews(context.packageName, R.layout.bamboo_paper_quick_note)
            val intent = Intent(context, LauncherActivity::class.java)
            // Sets a boolean extra under this key so the launched activity can check it.
            intent.putExtra("com.renreria.bamboopapertab.fromHomescreenApp", true)
            // NEW_TASK is needed because the widget starts the activity from outside an activity
            // context. CLEAR_TASK drops any existing task, so the activity starts fresh.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK


            // Every widget uses request code 0 and the same intent, so they all resolve to one
            // matching PendingIntent. API 31+ requires an explicit mutability flag.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            else
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // Only the view with ID appwidget_icon responds to taps.
            widgetView.setOnClickPendingIntent(R.id.appwidget_icon, pendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, widgetView)
        }
    }

    override fun onEnabled(context: Context) {
    }

    override fun onDisabled(context: Context) {
    }
}
