package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.StoreActivity;
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor;

import app.billing3.StoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LocalServers;

/** The start's device is online: from the start, the library's store button opens the store. */
@RunWith(RobolectricTestRunner.class)
public class StartOnlineTest {

    @Test
    public void theLibrarysStoreButtonReachesTheStore() throws Exception {
        LocalServers.start();
        AppStart.goOnline();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.renreria.bamboopapertab.androidx-startup");
        Context app = RuntimeEnvironment.getApplication();
        // the network monitor starts with the process; the sandbox may keep one an earlier test started
        AppNetworkMonitor.Companion.getInstance(app).onAppStart();
        app.getSharedPreferences(app.getPackageName() + ".pref", Context.MODE_PRIVATE).edit()
                .putBoolean("firstRun", false).putInt("lastRunAppVersion", 1).commit();
        Activity launcher = AppStart.launch(AppStart.startIntent());
        Activity library = AppStart.launch(shadowOf(launcher).getNextStartedActivity());

        // the store's billing connection is made off the main thread, as the library opens
        for (int i = 0; i < 100 && StoreManager.getInstance(app).getBillingStateCode() == 1; i++) {
            Thread.sleep(50);
        }
        assertTrue(library.findViewById(R.id.library_toolbar_btn_store).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // offline, an alert asks to check the internet connection and no store opens
        Intent store = shadowOf(library).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
    }
}
