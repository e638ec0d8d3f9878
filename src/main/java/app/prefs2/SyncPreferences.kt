/*
 * Opens a private SharedPreferences file for sync settings, named from the package name.
 */
package app.prefs2

import android.content.Context
import android.content.SharedPreferences

class SyncPreferences(context: Context) {
    companion object {
        var instance: SyncPreferences? = null
    }

    val prefs: SharedPreferences

    init {
        val appContext = context
        // Package a.b yields the file a.b.user.pref.sync.
        this.prefs = appContext.getSharedPreferences("${appContext.packageName}.user.pref.sync", Context.MODE_PRIVATE)
    }
}
