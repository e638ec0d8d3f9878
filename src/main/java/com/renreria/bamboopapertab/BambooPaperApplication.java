/*
 * Acts as the process-wide service locator and startup hook. getSystemService hands out one lazily
 * created instance per custom name and passes any other name to the platform lookup. onCreate
 * installs the time zone rules loader and queues deletion of empty leftover directories. It also
 * wires the forced-update check into the activity and process lifecycles and registers one local
 * broadcast receiver for import, export and content-generation events. Of the process lifecycle
 * callbacks, only onStart does work: it asks the store manager to refresh its state when the app
 * comes to the foreground.
 */
package com.renreria.bamboopapertab;

import android.app.Application;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing3.StoreManager;
import app.bitmap.LruBitmapCache;
import app.device.EmptyDirDeleteTask;
import exchange.ExchangeBroadcastRegistrar;
import app.forceupdate.ForceUpdateManager;
import app.forceupdate.RetrofitAppDataStore;
import app.forceupdate.VersionGate;
import app.forceupdate.VersionPreferences;
import app.media.ResourceCache;
import settings.PreferenceSettings;
import app.storage.BookDatabase;
import app.storage.FileStorage;
import app.storage.FileStorage2;
import app.storage.PageImageManager;
import app.brush.config.ToolsetLoader;
import app.ui2.ActivityLifecycleTracker;
import app.ui2.ResultObserver;
import app.undo.UndoManager;

import com.renreria.bamboopapertab.cloud.AppNetworkMonitor;

import org.threeten.bp.zone.ZoneRulesInitializer;

import time.tzdb.TzdbLoadState;
import time.tzdb.TzdbLoader;

import java.io.File;

public class BambooPaperApplication extends Application implements DefaultLifecycleObserver {

    /**
     * These fields cache the objects returned by getSystemService. Each stays null until its name
     * is first requested, except deXCompatibilityManager, which is only set in onCreate.
     */
    public BookDatabase dataPersistence;
    public FileStorage pathResolver;
    public PreferenceSettings prefsManager;
    public UndoManager undoManager;
    public ResourceCache resourceCache;
    public ToolsetLoader toolManager;
    public PageImageManager pagePersistence;
    public FileStorage2 fileManager;
    public LruBitmapCache bitmapCacheManager;
    public ActivityLifecycleTracker deXCompatibilityManager;

    @Override
    public final void onCreate(LifecycleOwner owner) {
    }

    /**
     * Each custom name maps to one cached field. The first call builds the object, from the
     * application context or, for the toolset loader, from this application itself, and later
     * calls return that same instance. Matching is by exact string, so a misspelled name falls
     * through to the platform's getSystemService.
     */
    @Override
    public final Object getSystemService(String name) {
        // equals is called on the argument, so a null name throws NullPointerException here.
        if (name.equals("filePersistenceManager")) {
            if (fileManager == null) {
                fileManager = new FileStorage2(getApplicationContext());
            }
            return fileManager;
        } else if (name.equals("bitmapCacheManager")) {
            if (bitmapCacheManager == null) {
                bitmapCacheManager = new LruBitmapCache(getApplicationContext());
            }
            return bitmapCacheManager;
        } else if (name.equals("dataPersistenceManager")) {
            if (dataPersistence == null) {
                dataPersistence = new BookDatabase(getApplicationContext());
            }
            return dataPersistence;
        } else if (name.equals("pathResolver")) {
            if (pathResolver == null) {
                pathResolver = new FileStorage(getApplicationContext());
            }
            return pathResolver;
        } else if (name.equals("IPrefsManager")) {
            if (prefsManager == null) {
                prefsManager = new PreferenceSettings(getApplicationContext());
            }
            return prefsManager;
        } else if (name.equals("UndoManager")) {
            if (undoManager == null) {
                undoManager = new UndoManager(getApplicationContext());
            }
            return undoManager;
        } else {
            int cacheVersion = ResourceCache.NONE;
            if (name.equals("b")) {
                if (resourceCache == null) {
                    resourceCache = new ResourceCache();
                }
                return resourceCache;
            } else if (name.equals("ToolManager")) {
                if (toolManager == null) {
                    toolManager = new ToolsetLoader(this);
                }
                return toolManager;
            } else if (name.equals("pagePersistence")) {
                if (pagePersistence == null) {
                    pagePersistence = new PageImageManager(getApplicationContext());
                }
                return pagePersistence;
            } else if (name.equals("DeXCompatibilityManager")) {
                // Unlike the other names, this one is not created on demand: it returns null until
                // onCreate has assigned the tracker.
                return deXCompatibilityManager;
            } else {
                return super.getSystemService(name);
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Register the rules initializer only once
        if (!TzdbLoadState.loaded.getAndSet(true)) {
            // getAndSet flips the shared flag atomically, so only the first caller in the process
            // reaches this registration.
            TzdbLoader initializer = new TzdbLoader(this);
            // Fails when time zones were used, or another initializer was set, before this point.
            ZoneRulesInitializer.setInitializer(initializer);
        }
        LifecycleOwner processLifecycleOwner = ProcessLifecycleOwner.get();
        // Registering here routes process-wide lifecycle events to this class, which is how
        // onStart below runs when the app enters the foreground.
        processLifecycleOwner.getLifecycle().addObserver(this);
        // Clean up leftover files in the app directories
        FileStorage fs = (FileStorage) getSystemService("pathResolver");
        // fs comes through getSystemService, so it is cached in pathResolver. The download
        // directory is always queued for cleanup, while the three directories below are queued
        // only when they resolve to non-null.
        final File booksDir = fs.toFile(fs.getDownloadUri());
        // AsyncTask.execute(Runnable) uses the default serial executor, so these cleanup tasks run
        // off the main thread one after another, in the order queued.
        AsyncTask.execute(new EmptyDirDeleteTask(booksDir));
        final File externalFilesShareDir = fs.resolveShareDir(getExternalFilesDir(null), null);
        // getExternalFilesDir can itself return null when shared storage is unavailable, and a
        // null share directory simply skips that task.
        if (externalFilesShareDir != null) {
            AsyncTask.execute(new EmptyDirDeleteTask(externalFilesShareDir));
        }
        final File filesShareDir = fs.resolveShareDir(getFilesDir(), null);
        if (filesShareDir != null) {
            AsyncTask.execute(new EmptyDirDeleteTask(filesShareDir));
        }
        final File cacheDir = getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not mounted, so this cleanup
        // is optional.
        if (cacheDir != null) {
            AsyncTask.execute(new EmptyDirDeleteTask(cacheDir));
        }
        // From here on, getSystemService("DeXCompatibilityManager") returns this tracker instead
        // of null.
        deXCompatibilityManager = new ActivityLifecycleTracker(this);
        // The preferences object must implement VersionPreferences, or this cast throws
        // ClassCastException. The gate also takes a remote data store and the network monitor.
        ForceUpdateManager forceUpdateManager = new ForceUpdateManager(
                new VersionGate((VersionPreferences) getSystemService("IPrefsManager"),
                        new RetrofitAppDataStore(),
                        AppNetworkMonitor.Companion.getInstance(this)),
                android.support.v4.media.ResourceParser.cloudService(this));
        registerActivityLifecycleCallbacks(forceUpdateManager.getCallbacks());
        processLifecycleOwner.getLifecycle().addObserver(forceUpdateManager.getLifecycleObserver());
        // LiveData delivers to this observer only while the process lifecycle is at least STARTED,
        // so an update-required result is handled while the app is in the foreground. The process
        // owner is never destroyed, so the observer stays registered.
        forceUpdateManager.getGate().getUpdateRequiredView().observe(processLifecycleOwner,
                new ResultObserver(forceUpdateManager, 6));
        // Lazily create the shared registrar
        ExchangeBroadcastRegistrar.Companion companion = ExchangeBroadcastRegistrar.Companion;
        ExchangeBroadcastRegistrar registrar = ExchangeBroadcastRegistrar.instance;
        // Double-checked locking: the unlocked read skips synchronization once an instance exists,
        // and the second read inside the block stops two threads from each creating a registrar.
        if (registrar == null) {
            synchronized (companion) {
                registrar = ExchangeBroadcastRegistrar.instance;
                if (registrar == null) {
                    registrar = new ExchangeBroadcastRegistrar();
                    ExchangeBroadcastRegistrar.instance = registrar;
                }
            }
        }
        // The registered flag lets the receiver be added only once per registrar, so a repeated
        // onCreate does not deliver each broadcast twice.
        if (!registrar.registered.getAndSet(true)) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            IntentFilter filter = new IntentFilter("com.renreria.bamboopapertab.BradaLixService.IMPORT_BROADCAST");
            filter.addAction("com.renreria.bamboopapertab.BradaLixService.PROGRESS_UPDATE_BROADCAST");
            filter.addAction("com.renreria.bamboopapertab.BookContentGenerationService.CONTENT_GENERATED_BROADCAST");
            filter.addAction("com.renreria.bamboopapertab.BookContentGenerationService.PROGRESS_UPDATE_BROADCAST");
            filter.addAction("com.renreria.bamboopapaertab.ExchangeServiceMonitor.IMPORT_ABORT");
            broadcastManager.registerReceiver(registrar.receiver, filter);
            IntentFilter exportFilter = new IntentFilter("com.renreria.bamboopapertab.BradaLixService.EXPORT_BROADCAST");
            // A filter that lists data schemes matches only intents whose data uses one of them.
            // So the export action is registered twice: here for file and content URIs, and again
            // with a plain filter for export intents that carry no data. The PDF export action
            // follows the same pattern.
            exportFilter.addDataScheme("file");
            exportFilter.addDataScheme("content");
            broadcastManager.registerReceiver(registrar.receiver, exportFilter);
            broadcastManager.registerReceiver(registrar.receiver, new IntentFilter("com.renreria.bamboopapertab.BradaLixService.EXPORT_BROADCAST"));
            IntentFilter exportPdfFilter = new IntentFilter("com.renreria.bamboopapertab.BradaLixService.EXPORT_PDF_BROADCAST");
            exportPdfFilter.addDataScheme("file");
            exportPdfFilter.addDataScheme("content");
            broadcastManager.registerReceiver(registrar.receiver, exportPdfFilter);
            broadcastManager.registerReceiver(registrar.receiver, new IntentFilter("com.renreria.bamboopapertab.BradaLixService.EXPORT_PDF_BROADCAST"));
        }
    }

    @Override
    public final void onResume(LifecycleOwner p_owner) {
    }

    @Override
    public final void onPause(LifecycleOwner owner) {}

    @Override
    public final void onStart(LifecycleOwner owner) {
        // This runs each time the whole app moves to the foreground, not on every single activity
        // start.
        StoreManager.Companion.getInstance(this).refreshState();
    }

    @Override
    public final void onStop(LifecycleOwner owner) {}

    @Override
    public final void onDestroy(LifecycleOwner owner) {}
}
