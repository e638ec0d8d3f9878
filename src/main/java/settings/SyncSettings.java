/*
 * Contract for persisted sync and migration state, the last background service action, tool
 * selection, canvas size and a few one-time flags. PreferenceSettings implements it on
 * SharedPreferences.
 */
package settings;

import android.graphics.Point;
import android.net.Uri;

public interface SyncSettings {
    void saveLastRunAppVersion();

    void setUploadLocalWithZushi(boolean uploadWithZushi);
    MigrationState getMigrationState(String bookName);
    void setMigrationState(String bookName, MigrationState state);
    void setFailedMigrationsCount(Integer count);
    int getFailedMigrationsCount();
    boolean isUploadLocalWithZushi();

    void setLastServiceResult(int result);
    void setLastServiceAction(String action);
    void setServiceBookName(String name);
    void setLastServiceBookId(long id);
    void setReplacedBookId(long id);
    void markCoverSupported();
    void markPaperSupported();
    void markStyleSupported();
    void setShareUri(Uri uri);

    void setServiceProgress(int progress);
    int getServiceProgress();
    void clearServiceState();

    int getLastServiceResult();
    String getLastServiceAction();
    void markFirstRunDone();
    void setToolSelection(int selectedIndex, int[] values);
    int getSelectedToolKey();
    int[] getToolDefinitionKeys();

    /**
     * Stored by constant name, so renaming a constant makes previously saved values fail to parse
     * when read back.
     */
    static enum MigrationState {
        PENDING, INITIATED, ZUSHI_SYNC_COMPLETED, COMPLETED;
    }

    boolean shouldShowDrGripDialog();

    void dismissDrGripDialog();

    void unlockDrGripBook();

    boolean isUserFromPreviousAppVersion(String migratingUserSignature);

    boolean loadCanvasSize(Point canvasSize);

    float getCanvasDensity();
}
