package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import server.LocalServers;

/**
 * The program's start under Robolectric, the host here: it does the host's part and no more. It
 * starts the local stand-in servers, gives the device an online default network (internet over
 * Wi-Fi), lets Robolectric create the application, launches the activity
 * that the manifest gives the launcher intent (or an intent from the command line), lets the delays
 * run, and follows each activity that is started, printing each screen's class and saving a picture of
 * each screen under target/screens/.
 *
 * <pre>
 * mvn -q test -Dtest=AppStart                       # as the launcher icon starts it
 * mvn -q test -Dtest=AppStart -Dstart.action=android.intent.action.VIEW \
 *     -Dstart.data=file:///path/book.will -Dstart.type=application/octet-stream \
 *     -Dstart.extras=com.renreria.bamboopapertab.quickNoteIntent=true
 * </pre>
 * start.screens (default 6) bounds how many screens are followed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("servers: " + LocalServers.start());
        goOnline();
        // The manifest's androidx.startup provider, which a device creates at the process's start.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.renreria.bamboopapertab.androidx-startup");
        Intent intent = startIntent();
        File screens = new File("target/screens");
        screens.mkdirs();
        int max = Integer.getInteger("start.screens", 6);
        for (int n = 1; intent != null && n <= max; n++) {
            Activity activity = launch(intent);
            System.out.println("screen " + n + ": " + activity.getClass().getName());
            picture(activity, new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png"));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** The device's default network is Wi-Fi, connected, reaching the internet and validated as doing so. */
    static void goOnline() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    /** The launcher's intent, or the one that start.action, start.data, start.type and start.extras give. */
    static Intent startIntent() {
        String action = System.getProperty("start.action");
        Intent intent;
        if (action == null || action.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(action);
        }
        String data = System.getProperty("start.data");
        String type = System.getProperty("start.type");
        if (data != null && !data.isEmpty()) {
            intent.setDataAndType(Uri.parse(data), type);
            if (Intent.ACTION_SEND.equals(action)) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(data));
            }
        } else if (type != null && !type.isEmpty()) {
            intent.setType(type);
        }
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(pair.substring(0, eq), Boolean.parseBoolean(value));
            } else {
                intent.putExtra(pair.substring(0, eq), value);
            }
        }
        if (intent.getComponent() == null) {
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("no activity takes " + intent);
            }
            intent.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        }
        return intent;
    }

    /** Creates, starts and resumes the activity the intent names, then lets its delays run. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 800;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
