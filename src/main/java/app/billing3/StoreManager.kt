/*
 * Keeps store product states in step with a billing service and the signed-in cloud user, and
 * drives the promo-code and congratulations dialogs. A single process-wide instance is built on
 * first use. Its init marks the store not initialized and sets free or available states, then
 * creates the billing manager on a background coroutine and subscribes to its streams. Bought skus
 * from those streams go through processPurchases, which writes a flag per sku to shared
 * preferences and derives pack states. Results reach the UI through LiveData fields, and public
 * methods that use billingManager first check that it has been assigned.
 */
package app.billing3

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor

import app.auth.NimbusCloudUser
import app.cloud.nimbus.NimbusCloudService
import app.cloud.nimbus.UnauthorizedException
import app.errors.AppException
import app.pack.Pack
import app.ui2.BaseActivity
import auth2.BearerTokenInterceptor
import auth2.TokenAuthenticator
import app.store2.ProductCatalog
import app.store2.StoreItem
import app.storage.EncryptedPrefs
import app.dialog.DialogUtils
import app.dialog.SubmitClickListener
import app.billing5.BillingResponseCode
import app.store3.StoreSectionParser
import billing.BillingManagerProvider
import billing.PurchaseService
import settings.PreferenceSettings
import product.Product
import app.billing5.BillingPurchase
import app.billing5.BillingUser
import promo.PromoRedemption
import app.device.DeviceUtils
import app.device.UsbAttachReceiver.AttachedDeviceRegistry as DeviceRegistration
import voucher.VoucherClaimer
import voucher.VoucherClaimer.ClaimStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.internal.observers.ConsumerSingleObserver
import io.reactivex.schedulers.Schedulers
import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Obtained through getInstance with the application context; constructing it starts billing and
 * network work at once.
 */
class StoreManager(context: Context) {
  /**
   * Serves two streams: the billing connection (OK or DISCONNECTED) and purchase outcomes (OK or
   * ERROR).
   */
  enum class ConnectionState {
    OK, DISCONNECTED, ERROR
  }

  /**
   * Run when the congratulations dialog closes; onPurchaseComplete uses it to delay promo-code
   * unlocks until then.
   */
  interface DismissCallback {
    fun onDismiss()
  }

  /**
   * Collects the Rx subscriptions opened in init and the observer of each purchase flow.
   */
  private val disposables: CompositeDisposable = CompositeDisposable()

  /**
   * Its current user and logout events decide which billing user is set; the token provider reads
   * it too.
   */
  private val licenseState: NimbusCloudService = android.support.v4.media.ResourceParser.cloudService(context)

  /**
   * Assigned inside the init coroutine, so it can still be unset just after construction; callers
   * test ::billingManager.isInitialized.
   */
  lateinit var billingManager: PurchaseService
  @JvmField val productCatalog: ProductCatalog = ProductCatalog(context)
  /**
   * Double-checked creation: reads the shared instance without a lock, then reads it again inside
   * synchronized before creating and storing one.
   */
  val voucherManager: VoucherClaimer = VoucherClaimer.instance ?: synchronized(VoucherClaimer) {
    VoucherClaimer.instance ?: VoucherClaimer().also { VoucherClaimer.instance = it }
  }
  /**
   * Exists only on API 23 and later; when null, its flag counts as false in
   * updateProductAvailability. A change to the "ppu" key recomputes free products and queries
   * billing again.
   */
  private val licenseChecker: EncryptedPrefs? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) EncryptedPrefs.getInstance(context).apply {
    listeners.add(object : EncryptedPrefs.Listener {
      override fun onValueChanged(key: String) {
        if (key == "ppu") {
          updateProductAvailability()
          refreshState()
        }
      }
    })
  } else null

  /**
   * Written with setValue from the main-thread connection subscriber.
   */
  @JvmField val connectionState: MutableLiveData<ConnectionState> = MutableLiveData()
  /**
   * Gets OK from any purchase update or newly marked sku, and ERROR when a purchase flow fails or
   * ends with a non-OK code.
   */
  @JvmField val purchaseResult: MutableLiveData<ConnectionState> = MutableLiveData()
  @JvmField val promoApplied: MutableLiveData<Boolean> = MutableLiveData()
  /**
   * Written only through setIfChanged, which skips posting when the current value already equals
   * the new status.
   */
  @JvmField val initState: MutableLiveData<InitStatus> = MutableLiveData()
  /**
   * Non-null while a valid voucher has unlocked skus that are not yet flagged; reset to null when
   * the congratulations dialog is dismissed.
   */
  @JvmField val voucherResult: MutableLiveData<PromoRedemption?> = MutableLiveData()
  /** Hardware tools unlocked for an attached pen device; observed by the library. */
  @JvmField val purchaseUpdates: MutableLiveData<app.ink.UnlockedHardwareTools?> = MutableLiveData()

  /**
   * The name is not a Context constant, hence the lint suppression; the cast assumes the
   * application context serves this name.
   */
  @SuppressLint("WrongConstant")
  val sharedPreferences: PreferenceSettings = context.applicationContext.getSystemService(IPrefsManager) as PreferenceSettings

  init {
    // Set synchronously so the store has a status and product states before the billing manager
    // exists.
    initState.setIfChanged(InitStatus.NOT_INITIALIZED)
    updateProductAvailability()

    // Billing setup runs off the main thread on GlobalScope.
    GlobalScope.launch {
      // One token provider backs both the authenticator and the bearer interceptor.
      val tokenProvider = AccessTokenProvider(licenseState)

      billingManager = BillingManagerProvider.get(
        context,
        TokenAuthenticator(
          tokenProvider,
          ::onAuthError
        ),
        BearerTokenInterceptor(tokenProvider)
      )

      // Needs billingManager, so it runs only after assignment; it sets the billing user and
      // starts the first sku query.
      onBillingUpdated()

      // User and result updates both pass purchases through ownedSkus and then processPurchases on
      // the main thread.
      disposables.add(billingManager.userUpdates().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.single()).subscribe {
        processPurchases(ownedSkus(it.purchases))
      })

      disposables.add(billingManager.resultUpdates().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.single()).subscribe {
        processPurchases(ownedSkus(it.purchases))
      })

      // Any emission reports OK; errors from this stream are ignored.
      disposables.add(billingManager.purchaseUpdates().subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe({ purchaseResult.postValue(ConnectionState.OK) }, {}))

      disposables.add(billingManager.skuListUpdates().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.single()).subscribe(
        PurchaseUpdateConsumer(this@StoreManager, 0)
      ))

      disposables.add(billingManager.connectedUpdates().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.single()).subscribe {
        connectionState.setValue(if (it) ConnectionState.OK else ConnectionState.DISCONNECTED)
      })

      billingManager.connect()

      // observeForever must be called on the main thread, hence withContext(Main); each logout
      // event re-runs onBillingUpdated.
      withContext(Dispatchers.Main) {
        licenseState.logoutEvents.observeForever { onBillingUpdated() }
      }
    }
  }

  // 1 while the billing manager has not been created yet
  fun getBillingStateCode(): Int {
    if (!::billingManager.isInitialized) return 1
    // Maps the current state's ordinal, e.g. ordinal 0 gives 4 and ordinal 3 gives 5; an ordinal
    // outside 0..4 throws.
    return when (billingManager.currentState().ordinal) {
      0 -> 4
      1 -> 2
      2 -> 3
      3 -> 5
      4 -> 6
      else -> throw NoWhenBranchMatchedException()
    }
  }

  /**
   * A null code falls back to the device model with whitespace removed, e.g. "Pixel 7" becomes
   * "Pixel7".
   */
  fun applyVoucher(context: Context, promoCode: String?, deviceName: String?) {
    voucherManager.claimPromoCode(
      null,
      promoCode ?: Build.MODEL.filterNot { it.isWhitespace() },
      deviceName,
      null
    ) { code, skus, name ->
      if (code == ClaimStatus.Valid) {
        // A valid claim with null or empty skus does nothing.
        if (!skus.isNullOrEmpty()) {
          // If no voucher id maps to a store sku, the list is empty and all() is true, so the
          // device is unregistered just as when every sku is already flagged.
          val skusCopy = mapPsiToSkus(context, skus)
          if (skusCopy.all(sharedPreferences::readFlag)) {
            DeviceRegistration.unregisterDevice(promoCode)
          } else {
            // Display name falls back from the claim's name to deviceName to the device model.
            voucherResult.postValue(PromoRedemption(name ?: deviceName ?: Build.MODEL, promoCode, skusCopy))
          }
        }
      } else {
        // Every status other than Valid unregisters the code.
        DeviceRegistration.unregisterDevice(promoCode)
      }
    }
  }

  fun retryInit() {
    // Queries only while the status is still NOT_INITIALIZED, so a loaded or errored store is not
    // queried from here.
    if (::billingManager.isInitialized && initState.value == InitStatus.NOT_INITIALIZED) {
      billingManager.querySkuDetails(allSkus())
    }
  }

  /**
   * Null means the billing manager does not exist yet; otherwise it reports whether a billing user
   * is set.
   */
  fun isBillingReady(): Boolean? = if (::billingManager.isInitialized) hasUser() else null

  fun isOnline(context: Context): Boolean {
    // Needs both network and a created billing manager (code other than 1).
    return AppNetworkMonitor.getInstance(context).isConnected() && getBillingStateCode() != 1
  }

  private fun onBillingUpdated() {
    val currentState = licenseState.user
    var user: BillingUser? = null
    if (currentState !is NimbusCloudUser) {
      // hasUser still reads the previous user here, so the status resets only on a change from
      // signed-in to signed-out.
      if (hasUser()) {
        initState.setIfChanged(InitStatus.NOT_INITIALIZED)
      }
    } else {
      user = BillingUser(currentState.userId)
    }
    // The manager gets the new user before billingUser is replaced.
    billingManager.updateBillingUser(user)
    billingUser = user
    // Signed-out recomputes free states; signed-in retries the sku query.
    if (currentState !is NimbusCloudUser) {
      updateProductAvailability()
    } else {
      retryInit()
    }
    refreshState()
  }

  fun purchase(activity: AppCompatActivity, skuId: String) {
    // Before the billing manager exists a purchase request is silently dropped.
    if (::billingManager.isInitialized) {
      // Only the purchases that the billing service reports unlock (processPurchases); a flow
      // that ends without one is an error.
      val observer = ConsumerSingleObserver<BillingResponseCode>({ if (it != BillingResponseCode.OK) purchaseResult.postValue(ConnectionState.ERROR) }, { purchaseResult.postValue(ConnectionState.ERROR) })
      billingManager.purchase(activity, skuId).observeOn(AndroidSchedulers.mainThread()).subscribe(observer)
      disposables.add(observer)
    }
  }

  private fun onAuthError(error: AppException) {
    // Auth errors matter only while a cloud user is signed in: Unauthorized means SESSION_EXPIRED
    // if a billing user is set, and any other error means GENERAL_SERVER_ERROR.
    if (licenseState.user is NimbusCloudUser) {
      if (error is UnauthorizedException) {
        if (::billingManager.isInitialized && hasUser()) {
          initState.setIfChanged(InitStatus.SESSION_EXPIRED)
        }
      } else {
        initState.setIfChanged(InitStatus.GENERAL_SERVER_ERROR)
      }
    }
  }

  fun refreshState() {
    if (::billingManager.isInitialized) {
      // Clears an error status back to NOT_INITIALIZED before querying again, so retryInit may
      // query again later.
      if (listOf(InitStatus.GENERAL_SERVER_ERROR, InitStatus.SESSION_EXPIRED).contains(initState.value)) {
        initState.setIfChanged(InitStatus.NOT_INITIALIZED)
      }
      billingManager.querySkuDetails(allSkus())
      billingManager.refresh()
    }
  }

  private fun updateProductAvailability() {
    for (product in productCatalog.products) {
      // Products whose sku contains the pack_pro_styles sku keep their current state.
      if (productCatalog.getSkuById(R.id.pack_pro_styles)?.let { product.sku.contains(it) } == true) continue

      // True only when the device check passes and the sku is one of the two pack skus named here.
      val packPro = DeviceUtils.isHuaweiChina()
        && (product.sku == "com.renreria.bamboopapertab.pack.pro"
        || product.sku == "com.renreria.bamboopapertab.pack.creative")

      // Because && binds tighter than ||, the three Build checks form one term; any single true
      // term makes the product free.
      val sDevice = product.sku == productCatalog.getSkuById(R.id.style_basic)
        || product.sku == productCatalog.getSkuById(R.id.style_drgrip)
        || product.sku == productCatalog.getSkuById(R.id.tool_group_pens)
        || product.sku == productCatalog.getSkuById(R.id.tool_group_marker)
        || DeviceUtils.isHuaweiChina() && product.sku == "com.renreria.bamboopapertab.tool.fountainpen"
        || "DOCOMO".equals(Build.BRAND, ignoreCase = true)
        && "F02K".equals(Build.DEVICE, ignoreCase = true)
        && "FUJITSU".equals(Build.MANUFACTURER, ignoreCase = true)
        || DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao")
        || sharedPreferences.prefs().getBoolean("renreriaAtHomeProPackUnlocked", false)
        || licenseChecker?.readFlag() ?: false

      // sDevice wins: a free product stays FREE even when packPro is true; otherwise packPro picks
      // UNAVAILABLE over AVAILABLE.
      when {
        !sDevice && packPro -> product.state = Product.ProductState.UNAVAILABLE
        !sDevice && !packPro -> product.state = Product.ProductState.AVAILABLE
        sDevice -> product.state = Product.ProductState.FREE
      }
    }
  }

  /**
   * Last user passed to the billing manager; null while signed out.
   */
  private var billingUser: BillingUser? = null

  /** Records the store's load state as the billing service's answers set it. */
  fun setStoreError(status: InitStatus) = initState.setIfChanged(status)

  private fun hasUser(): Boolean = billingUser != null

  /**
   * Catalog skus with nulls dropped, copied into the list type the billing query takes.
   */
  private fun allSkus(): ArrayList<String> = ArrayList(ProductCatalog.getSkus(productCatalog).filterNotNull())

  /**
   * Pending purchases (1 or 2) only mark their product; the skus of bought ones (3) are returned
   * to be processed.
   */
  private fun ownedSkus(purchases: List<BillingPurchase>): List<String> {
    // E.g. [A status 1, B status 3] marks A PENDING and returns [B]; statuses above 3 leave the
    // product's state as it is.
    purchases.filter { it.status != 3 }.forEach { setProductState(it.sku, it.status) }
    return purchases.filter { it.status == 3 }.map { it.sku }
  }

  @SuppressLint("ApplySharedPref")
  private fun markPurchased(skuId: String) {
    // commit writes synchronously, so the flag is stored before the state changes and OK is
    // posted.
    sharedPreferences.prefs().edit().putBoolean(skuId, true).commit()
    setProductState(skuId, 3)
    purchaseResult.postValue(ConnectionState.OK)
  }

  fun setProductState(skuId: String, stateFromBillingLib: Int) {
    // Skus missing from the catalog are ignored.
    val p = productCatalog.findProductBySku(skuId) ?: return
    applyPurchaseState(
      p,
      when (stateFromBillingLib) {
        0 -> throw NullPointerException()
        1 -> Product.ProductState.PENDING
        2 -> Product.ProductState.PENDING_TRANSACTION
        3 -> Product.ProductState.PURCHASED
        else -> p.state
      }
    )
  }

  private fun applyPurchaseState(product: Product, newState: Product.ProductState) {
    // FREE is never replaced by a billing state, but a stored flag forces PURCHASED over any
    // state.
    product.state = if (product.state == Product.ProductState.FREE) Product.ProductState.FREE else newState
    if (sharedPreferences.readFlag(product.sku)) {
      product.state = Product.ProductState.PURCHASED
    }
  }

  fun processPurchases(purchases: List<String>) {
    for (sku in purchases) {
      // Flagged skus are skipped, so the same purchase delivered twice does not post OK again.
      if (!sharedPreferences.readFlag(sku)) {
        markPurchased(sku)
        // Buying a pack also marks each sku it includes.
        productCatalog.packTemplates.filterIsInstance<Pack>().find { it.sku == sku }?.includedSkus()?.forEach {
          markPurchased(it)
        }
        // E.g. pack P holds A and B, B is FREE: buying A sets P UNAVAILABLE, then allOwned is true
        // and markPurchased turns P PURCHASED.
        productCatalog.packTemplates.filterIsInstance<Pack>().forEach { pack ->
          if (productCatalog.findProductBySku(pack.sku)?.state != Product.ProductState.PURCHASED) {
            var allOwned = true
            pack.includedSkus().forEach {
              val itemState = productCatalog.findProductBySku(it)?.state
              if (itemState != Product.ProductState.PURCHASED && itemState != Product.ProductState.FREE) {
                allOwned = false
              }
              if (it == sku) {
                productCatalog.findProductBySku(pack.sku)?.state = Product.ProductState.UNAVAILABLE
              }
            }
            if (allOwned) {
              markPurchased(pack.sku)
            }
          }
        }
      }
    }
  }

  fun showPromoCodeDialog(activity: BaseActivity) {
    // Apply goes through SubmitClickListener with the handler; cancel only closes the dialog.
    val callback = PromoCodeHandler(this, activity)
    val builder = DialogUtils.newStyledBuilder(R.style.WrapContentDialog, activity)
    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_promo_code_input, null)
    val promoCodeInputEditText = dialogView.findViewById<EditText>(R.id.promo_code_input)!!
    val promoCodeApplyTextView = dialogView.findViewById<TextView>(R.id.promo_code_apply)!!
    val promoCodeCancelTextView = dialogView.findViewById<TextView>(R.id.promo_code_cancel)!!

    builder.setView(dialogView)

    val alertDialog = builder.create()

    promoCodeApplyTextView.setOnClickListener(
      SubmitClickListener(promoCodeApplyTextView, callback, promoCodeInputEditText, dialogView, alertDialog)
    )

    promoCodeCancelTextView.setOnClickListener { alertDialog.cancel() }

    DialogUtils.showIfValid(alertDialog, activity)
  }

  fun showCongratulations(context: Context, data: String?, isPromoCodeApply: Boolean, deviceName: String?, callback: DismissCallback?) {
    val list = ArrayList<StoreItem>()

    val xmlIdStyle = R.xml.store_items_style
    val xmlIdTools = R.xml.store_items_tools
    val xmlIdPack = R.xml.store_items_pack

    val items = StoreSectionParser().apply {
      this.storeItemsEnabled = true
      // True when the catalog has a product for the pack_pro sku.
      this.proStyles = productCatalog.getSkuById(R.id.pack_pro)?.let { productCatalog.findProductBySku(it) } != null
    }

    for (id: String in context.resources.getStringArray(R.array.stylus_feel_galaxy_note_ids)) {
      if (Build.DEVICE == id) {
        break
      }
    }

    list.apply {
      // Items from the style, tools and pack XML resources, in that order.
      addAll(items.parseResource(xmlIdStyle, context) as List<StoreItem>)
      addAll(items.parseResource(xmlIdTools, context) as List<StoreItem>)
      addAll(items.parseResource(xmlIdPack, context) as List<StoreItem>)
    }

    var name: String? = null

    var codeResId: Int? = null

    // "generic" shows the generic image with no name; any other value uses the last item whose sku
    // matches, and no match shows nothing.
    if (data != "generic") {
      for (product in list) {
        if (data == product.getSku()) {
          name = product.getName()
          codeResId = product.getImageResId()
        }
      }
    } else {
      codeResId = R.drawable.ic_img_generic_congratulations
    }

    if (codeResId != null) {
      DialogUtils.showPromoCodeSuccess(context, name, codeResId, isPromoCodeApply, deviceName, callback)
    }
  }

  fun onPurchaseComplete(context: Context, purchases: List<String>, isPromoCodeApply: Boolean, deviceName: String?, rawPromoCode: String?) {
    val callback = object : DismissCallback {
      override fun onDismiss() {
        processPurchases(purchases)
        voucherResult.setValue(null)
        rawPromoCode?.let {
          DeviceRegistration.unregisterDevice(it)
        }
      }
    }
    // Exactly one sku gets its own item dialog; none or several get the generic one.
    if (purchases.size == 1) {
      showCongratulations(
        context,
        purchases[0],
        isPromoCodeApply, deviceName,

        if (isPromoCodeApply) callback else null
      )
    } else {
      showCongratulations(
        context,
        "generic",
        isPromoCodeApply, deviceName,

        if (isPromoCodeApply) callback else null
      )
    }
  }

  fun showVoucherError(context: Context, dialogView: View, responseType: ClaimStatus?) {
    val promoCodeErrorTextView = dialogView.findViewById<TextView>(R.id.promo_code_error)!!
    val promoCodeApplyTextView = dialogView.findViewById<TextView>(R.id.promo_code_apply)!!

    // Null means the claim is still running: a blue progress message, and the apply button is left
    // as it is.
    if (responseType == null) {
      promoCodeErrorTextView.setTextColor(context.resources.getColor(R.color.bamboo_blue))
      promoCodeErrorTextView.text = context.resources.getString(R.string.promo_code_process)
      promoCodeErrorTextView.visibility = View.VISIBLE
    } else {
      promoCodeErrorTextView.setTextColor(context.resources.getColor(R.color.red))
      promoCodeErrorTextView.visibility = View.VISIBLE
      promoCodeErrorTextView.text = when (responseType) {
        ClaimStatus.Invalid -> context.resources.getString(R.string.unlock_error_message)
        else -> context.resources.getString(R.string.nimbus_voucher_unexpected_error)
      }
      // After a result the apply button can be pressed again.
      promoCodeApplyTextView.isClickable = true
    }
  }

  interface PromoCodeCallback {
    fun onPromoCodeEntered(promoCode: String, dialogView: View, dialog: Dialog)
  }

  companion object {
    @JvmStatic
    fun getInstance(context: Context): StoreManager {
      // Double-checked creation keeps the application context, so no activity is held by the
      // singleton.
      return instance ?: synchronized(this) {
        instance ?: StoreManager(context.applicationContext).also { instance = it }
      }
    }

    @Volatile
    private var instance: StoreManager? = null

    fun applyAvailability(product: Product, stateFromBillingLib: Int): Product.ProductState {
      val productState = product.state
      val available = productState == Product.ProductState.AVAILABLE
        || productState == Product.ProductState.UNAVAILABLE_PENDING_RELATED_ITEMS

      // E.g. AVAILABLE with status 3 gives UNAVAILABLE; with 1 or 2 it gives
      // UNAVAILABLE_PENDING_RELATED_ITEMS; any other pair keeps the current state.
      return when {
        available && stateFromBillingLib == 3 -> Product.ProductState.UNAVAILABLE
        available && (stateFromBillingLib == 1 || stateFromBillingLib == 2) -> Product.ProductState.UNAVAILABLE_PENDING_RELATED_ITEMS
        else -> productState
      }
    }

    private const val IPrefsManager = "IPrefsManager"

    /**
     * The two arrays are parallel: a voucher id at index i maps to the sku at index i, and ids not
     * found are dropped.
     */
    fun mapPsiToSkus(context: Context, skus: List<String>): ArrayList<String> {
      val psiArray = context.resources.getStringArray(R.array.voucher_items_psi)
      val skusArray = context.resources.getStringArray(R.array.voucher_items_sku)

      val itemSkuList = ArrayList<String>()
      for (item in skus) {
        val index = psiArray.indexOf(item)
        if (index != -1) {
          itemSkuList.add(skusArray[index])
        }
      }
      return itemSkuList
    }

    @JvmStatic
    fun MutableLiveData<InitStatus>.setIfChanged(status: InitStatus) {
      if (value != status) {
        // postValue delivers later on the main thread.
        postValue(status)
      }
    }
  }
}
