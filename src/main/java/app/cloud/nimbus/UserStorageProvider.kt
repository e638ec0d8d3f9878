/*
 * Hands out one API client and one sync manager per cloud user, cached by user id, and lazily
 * builds a migration and a cloud service that share a single local storage instance. Per-user
 * objects are held weakly in maps guarded by their own locks, so an entry is rebuilt on the next
 * request once its earlier instance has been collected. The sync manager obtains its client
 * through getApiClient, so both caches fill together. Local storage, migration and cloud service
 * are each created on first use and then reused.
 */
package app.cloud.nimbus

import android.annotation.SuppressLint
import android.content.Context
import app.auth.NimbusCloudUser
import app.auth.UserInfo
import app.bradalix.io.GraphicsConfigurationSource
import app.bradalix.io.WillFileExporter
import app.torvelia.StyleManager
import app.brush.config.ToolsetLoader
import app.ink.NotebookFactory
import app.network.ApiService
import app.network.RetrofitNimbusCloudStorage
import app.storage.DataPersistence
import app.storage.DefaultRenderer
import app.storage.ImageStore
import app.storage.PageImageManager
import app.storage.PathResolver
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor
import migration.NimbusMigration
import migration.ZushiMigrationSync
import settings.PreferenceSettings
import settings.SyncSettings
import java.io.File
import java.lang.ref.WeakReference

@SuppressLint("WrongConstant")
class UserStorageProvider(context: Context) : NimbusUserServiceProvider {

  // Weak references so that per-user instances no longer in use can be garbage collected
  private val userCaches = mutableMapOf<String, WeakReference<ApiService>>()
  private val userStorages = mutableMapOf<String, WeakReference<NimbusSyncManager>>()

  // Lazy-loaded shared dependencies
  private val tokenStore by lazy { SyncPreferences(context) }
  private val prefsLazy by lazy { NimbusCloudAuthentication.getInstance(context) }
  /**
   * Reading dataManager.value here creates the shared local storage first if it does not exist
   * yet.
   */
  private val syncLazy by lazy {
    val auth = prefsLazy
    val settings =
      context.getSystemService("IPrefsManager") as SyncSettings
    val zushi = ZushiMigrationSync(context)
    val sharedLocal = dataManager.value
    NimbusMigration(context, auth, settings, zushi, this, sharedLocal)
  }
  /**
   * The first access also triggers syncLazy and dataManager, since both are passed in.
   */
  private val storageLazy by lazy {
    NimbusCloudService(
      context = context,
      authService = prefsLazy,
      localStorage = dataManager.value,
      userServiceProvider = this,
      localChangeTracker = context.getSystemService("dataPersistenceManager") as DataPersistence,
      preferences = tokenStore,
      networkMonitor = AppNetworkMonitor.getInstance(context),
      nimbusMigration = syncLazy
    )
  }

  // Local storage shared by the sync components of all users
  private val dataManager: Lazy<DefaultNimbusLocalStorage> = lazy {
    // The upload folder goes to the exporter and serves as export location; the download folder is
    // the temp directory.
    val uploadUri = File(context.filesDir, "uploadSync")
    val downloadUri = File(context.filesDir, "downloadSync")

    val appContext = context.applicationContext
    val drawingPersistenceManager =
      appContext.getSystemService("dataPersistenceManager") as DataPersistence
    val filePersistenceManager =
      appContext.getSystemService("filePersistenceManager") as ImageStore
    val pagePersistenceManager =
      appContext.getSystemService("pagePersistence") as PageImageManager
    val pathResolver = appContext.getSystemService("pathResolver") as PathResolver
    val toolManager = appContext.getSystemService("ToolManager") as ToolsetLoader
    // The same service name is cast to SyncSettings in syncLazy, so that object must implement
    // both types for both paths to work.
    val savePrefs =
      appContext.getSystemService("IPrefsManager") as PreferenceSettings
    val fxManager = StyleManager.getInstance(appContext)

    // The renderer reuses the same path resolver, image store and persistence that the storage
    // itself receives.
    DefaultNimbusLocalStorage(
      persistenceManager = drawingPersistenceManager,
      imageStore = filePersistenceManager,
      bookPageStore = pagePersistenceManager,
      fileStorage = pathResolver,
      session = fxManager,
      pageUriProvider = WillPageConverter(
        imageStore = pathResolver,
        documentBuilder = WillFileExporter(
          context = appContext,
          pathResolver = pathResolver,
          pageGraphicsDataConverter = DefaultRenderer(
            pathResolver,
            filePersistenceManager,
            drawingPersistenceManager
          ),
          styleManager = fxManager,
          toolsModel = toolManager.getToolset(),
          file = uploadUri
        ),
        exportLocation = uploadUri,
        tempDirectory = downloadUri,
        graphicsConfigurationProvider = GraphicsConfigurationSource(appContext, savePrefs)
      ),
      density = NotebookFactory.getScaleForDevice(appContext)
    )
  }

  override fun getApiClient(user: UserInfo): ApiService? {
    // Users of other types get null, and nothing is cached for them.
    if (user !is NimbusCloudUser) return null

    return synchronized(userCaches) {
      var cached = userCaches[user.userId]?.get()
      // Null both for an unseen id and for a collected client; either way a fresh client replaces
      // the entry.
      if (cached == null) {
        cached = RetrofitNimbusCloudStorage(user.accessTokenProvider)
        userCaches[user.userId] = WeakReference(cached)
      }
      cached
    }
  }

  override fun getSyncManager(user: UserInfo): NimbusSyncManager? {
    if (user !is NimbusCloudUser) return null
    // getApiClient takes the userCaches lock inside this block, so the locks are always taken in
    // the order userStorages then userCaches.
    return synchronized(userStorages) {
      var instance = userStorages[user.userId]?.get()

      if (instance == null) {
        // getApiClient never returns null for a NimbusCloudUser, so requireNotNull cannot fail
        // here.
        instance = NimbusSyncManager(
          localStorage = dataManager.value,
          cloudClient = requireNotNull(getApiClient(user)),
          cloudPreferences = tokenStore
        )
        userStorages[user.userId] = WeakReference(instance)
      }

      return instance!!
    }
  }

  /**
   * The first call builds the migration along with the shared local storage.
   */
  fun getMigration(): NimbusMigration {
    return syncLazy
  }

  /**
   * The first call builds the cloud service with its shared dependencies.
   */
  fun getCloudService(): NimbusCloudService = storageLazy

  companion object {
    /**
     * Volatile makes an instance published by one thread visible to the unlocked first check in
     * other threads.
     */
    @Volatile
    private var instance: UserStorageProvider? = null

    fun getInstance(context: Context): UserStorageProvider {
      // The second null check inside the lock stops two threads that both saw null from creating
      // two providers.
      return instance ?: synchronized(this) {
        instance ?: UserStorageProvider(context.applicationContext).also { instance = it }
      }
    }
  }
}
