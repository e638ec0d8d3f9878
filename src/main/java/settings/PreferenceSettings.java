/*
 * Stores app and sync settings in one private SharedPreferences file named after the package with
 * a ".pref" suffix. Each accessor fetches the preferences again and reads one key with a fixed
 * default, or writes through an editor. Most writes use apply, which is asynchronous, while
 * setUploadLocalWithZushi and setMigrationState use commit, which writes synchronously. The
 * service-action keys form one group that clearServiceState removes together. The analytics flag
 * is copied into the static AnalyticsState.enabled once, at construction.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;

import androidx.activity.result.ValueNames;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.forceupdate.VersionPreferences;
import shared.app.core.analytics.AnalyticsState;
import ui.SettingsHolder;

public final class PreferenceSettings
        implements SyncSettings, VersionPreferences, SettingsHolder {
    public final Context context;
    public final String prefsName;

    public PreferenceSettings(Context context) {
        this.context = context;
        this.prefsName = context.getPackageName() + ".pref";
        // Defaults to false, so analytics stays off until consent has been stored.
        AnalyticsState.enabled = prefs().getBoolean("analyticsEnabled", false);
    }

    /** Keeps the user's analytics consent. */
    public void setAnalyticsEnabled(boolean enabled) {
        // This writes only the stored value. AnalyticsState.enabled takes it from the constructor.
        prefs().edit().putBoolean("analyticsEnabled", enabled).apply();
    }

    @Override
    public MigrationState getMigrationState(String bookName) {
        // The stored text must be an enum constant name, otherwise valueOf throws
        // IllegalArgumentException. A book with no entry reads as PENDING.
        return MigrationState.valueOf(prefs().getString("pendingMigrations_" + bookName, "PENDING"));
    }

    @Override
    public boolean isUploadLocalWithZushi() {
        return prefs().getBoolean("uploadLocalWithZushi", false);
    }

    @Override
    public void markStyleSupported() {
        prefs().edit().putBoolean("lastServiceActionIsStyleSupported", true).apply();
    }

    @Override
    public boolean shouldShowDrGripDialog() {
        return prefs()
                .getBoolean("drGripDialogDisplay", true);
    }

    @Override
    public void setServiceProgress(int progress) {
        prefs().edit().putInt("lastServiceProgress", progress).apply();
    }

    @Override
    public String getStoredVersion() {
        return prefs().getString("lastRequiredMinAppVersion", null);
    }

    @Override
    public void saveLastRunAppVersion() {
        try {
            // Stores this app's own versionCode. If the package lookup fails, the exception is
            // printed and nothing is written.
            prefs().edit().putInt("lastRunAppVersion",
                    this.context
                            .getPackageManager()
                            .getPackageInfo(this.context.getPackageName(), 0).versionCode)
                    .apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getSelectedToolKey() {
        return prefs().getInt("selectedToolKey", -1);
    }

    public Boolean readFlag(String string) {
        return prefs().getBoolean(string, false);
    }

    public SharedPreferences prefs() {
        // Mode 0 is private mode, so only this app can read the file.
        return this.context.getSharedPreferences(this.prefsName, 0);
    }

    public boolean loadPreviousCanvasSize(Point canvasSize) {
        canvasSize.set(prefs().getInt("previousCanvasWidth", -1),
                prefs().getInt("previousCanvasHeight", -1));
        // The point is overwritten even on failure. For example, a stored width of 800 with no
        // height gives (800, -1) and returns false.
        return (canvasSize.x != -1) && (canvasSize.y != -1);
    }

    public long getQuickNoteBookId() {
        return prefs().getLong("quick_note_book_id", -1L);
    }

    public void setCloudErrorSession(int sessionState) {
        prefs().edit().putString("cloudErrorSessionExpired", ValueNames.nameOf(sessionState)).apply();
    }

    public void setQuickNoteBookId(long uuid) {
        prefs().edit().putLong("quick_note_book_id", uuid).apply();
    }

    @Override
    public void dismissDrGripDialog() {
        prefs().edit().putBoolean("drGripDialogDisplay", false).apply();
    }

    @Override
    public boolean isUserFromPreviousAppVersion(String signature) {
        return prefs().getBoolean("userFromPreviousAppVersion_" + signature, false);
    }

    @Override
    public void setFailedMigrationsCount(Integer value) {
        // The getter builds "failedMigrationsCount_" + null, which Java turns into this same
        // literal key, so both methods share one stored count.
        prefs().edit().putInt("failedMigrationsCount_null", value).apply();
    }

    @Override
    public void setLastServiceBookId(long bookId) {
        prefs().edit().putLong("lastServiceActionBookID", bookId).apply();
    }

    @Override
    public void setLastServiceAction(String action) {
        prefs().edit().putString("lastServiceAction", action).apply();
    }

    @Override
    public int[] getToolDefinitionKeys() {
        Set<String> stored = prefs().getStringSet("toolDefinitionKey", null);
        int[] res;
        String val;
        Iterator<String> it;
        // Returns null when no keys were ever stored, which is different from an empty array.
        if (stored == null) {
            res = null;
        } else {
            it = stored.iterator();
            // Order follows the stored set's iteration, not the array passed to setToolSelection.
            // Any entry that is not an integer makes parseInt throw NumberFormatException.
            res = new int[stored.size()];
            for (int index = 0;
                 it.hasNext(); index++) {
                val = it.next();
                res[index] = Integer.parseInt(val);
            }
        }
        return res;
    }

    @Override
    public String getLastServiceAction() {
        return prefs().getString("lastServiceAction", null);
    }

    @Override
    public void setUploadLocalWithZushi(boolean uploadWithZushi) {
        prefs().edit().putBoolean("uploadLocalWithZushi", uploadWithZushi).commit();
    }

    @Override
    public void storeVersion(String version) {
        prefs().edit().putString("lastRequiredMinAppVersion", version).apply();
    }

    @Override
    public void setToolSelection(int selectedIndex, int[] values) {
        // values must be non-null. Duplicates collapse in the set, so {3, 3, 5} is stored and
        // later read back as two keys.
        HashSet<String> vals = new HashSet<String>(values.length);
        for (int val : values) {
            vals.add(Integer.toString(val));
        }
        // Both keys go in one editor, so the list and the selection are applied together.
        prefs().edit()
                .putStringSet("toolDefinitionKey", vals)
                .putInt("selectedToolKey", selectedIndex)
                .apply();
    }

    @Override
    public int getLastServiceResult() {
        return prefs().getInt("lastServiceResult", -1);
    }

    @Override
    public void unlockDrGripBook() {
        prefs().edit().putBoolean("drGripBookUnlocked", true).apply();
    }

    @Override
    public void setLastServiceResult(int result) {
        prefs().edit().putInt("lastServiceResult", result).apply();
    }

    @Override
    public int getFailedMigrationsCount() {
        return prefs().getInt("failedMigrationsCount_" + null, 0);
    }

    @Override
    public boolean loadCanvasSize(Point canvasSize) {
        canvasSize.set(prefs().getInt("canvasWidth", -1),
                prefs().getInt("canvasHeight", -1));
        return (canvasSize.x != -1) && (canvasSize.y != -1);
    }

    @Override
    public void markPaperSupported() {
        prefs().edit().putBoolean("lastServiceActionIsPaperSupported", true).apply();
    }

    @Override
    public int getServiceProgress() {
        return prefs().getInt("lastServiceProgress", 0);
    }

    @Override
    public void setMigrationState(String bookName, MigrationState state) {
        // Enum toString here is the constant name, which getMigrationState's valueOf accepts.
        // commit makes the state durable before returning.
        prefs()
                .edit()
                .putString("pendingMigrations_" + bookName, state.toString())
                .commit();
    }

    @Override
    public void markCoverSupported() {
        prefs()
                .edit()
                .putBoolean("lastServiceActionIsCoverSupported", true)
                .apply();
    }

    @Override
    public void setShareUri(Uri uri) {
        // A null uri is written as a null string, which SharedPreferences treats as removing the
        // key.
        prefs().edit().putString("lastServiceActionShareUri", uri == null ? null : uri.toString()).apply();
    }

    @Override
    public void markFirstRunDone() {
        prefs().edit().putBoolean("firstRun", false).apply();
    }

    @Override
    public void setServiceBookName(String name) {
        prefs().edit().putString("lastServiceActionBookName", name).apply();
    }

    @Override
    public void clearServiceState() {
        // Removes every key the service setters write, in one apply. Afterwards the getters return
        // their defaults: -1 for the result, null for the action and 0 for progress.
        SharedPreferences.Editor editor = prefs().edit();
        editor.remove("lastServiceResult");
        editor.remove("lastServiceAction");
        editor.remove("lastServiceActionBookName");
        editor.remove("lastServiceActionIsStyleSupported");
        editor.remove("lastServiceActionIsPaperSupported");
        editor.remove("lastServiceActionIsCoverSupported");
        editor.remove("lastServiceActionBookOrderIndex");
        editor.remove("lastServiceActionBookID");
        editor.remove("lastServiceActionReplacedBookID");
        editor.remove("lastServiceActionShareUri");
        editor.remove("lastServiceProgress");
        editor.apply();
    }

    @Override
    public float getCanvasDensity() {
        // -1.0 means no density has been stored.
        return prefs().getFloat("canvasDensity", -1.0F);
    }

    @Override
    public void setReplacedBookId(long originalBookId) {
        prefs().edit().putLong("lastServiceActionReplacedBookID", originalBookId).apply();
    }

    @Override
    public void load() {
    }
}
