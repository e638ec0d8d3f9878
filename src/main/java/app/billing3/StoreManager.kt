package app.billing3

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.r_2

import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor

import account.AccountStatus
import account.NoLicense
import app.ui2.BaseActivity
import auth.AuthInterceptor
import auth.NimbusAuthenticator
import app.store2.ProductCatalog
import app.store2.StoreItem
import device.UnlockSettings
import app.dialog.DialogUtils
import dialogs.PromoCodeApplyListener
import exceptions.NimbusRequestException
import exceptions.NimbusUnauthorizedException
import inapp.BillingManager
import inapp.BillingManagerFactory
import licensing.LocalLicenseStateRepository
import parser.StoreItemParser
import preferences.PreferencesManager
import product.Product
import promo.PromoRedemption
import app.billing5.BillingUser
import util.DeviceRegistration
import app.device.DeviceUtils
import voucher.VoucherManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoreManager(context: Context) {
  enum class ConnectionState {
    OK, DISCONNECTED, ERROR
  }

  interface DismissCallback {
    fun onDismiss()
  }

  private val disposables: ia.b_2 = ia.b_2()

  private val licenseState: LocalLicenseStateRepository = android.support.v4.media.a_2.c(context)

  lateinit var billingManager: BillingManager
  private val productCatalog: ProductCatalog = ProductCatalog(context)
  private val voucherManager: VoucherManager = VoucherManager.instance ?: synchronized(VoucherManager) {
    VoucherManager.instance ?: VoucherManager().also { VoucherManager.instance = it }
  }
  /**
   * Only on API 23 and up is a change to "ppu" observed. It recomputes availability and reloads
   * products.
   */
  private val licenseChecker: UnlockSettings? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) UnlockSettings.getInstance(context).apply {
    listeners.add(object : UnlockSettings.Listener {
      override fun onValueChanged(key: String) {
        if (key == "ppu") {
          updateProductAvailability()
          refreshState()
        }
      }
    })
  } else null

  val connectionState: r_2<ConnectionState> = r_2()
  val purchaseResult: r_2<ConnectionState> = r_2()
  val promoApplied: r_2<Boolean> = r_2()
  val initState: r_2<InitStatus> = r_2()
  val voucherResult: r_2<PromoRedemption?> = r_2()

  @SuppressLint("WrongConstant")
  private val sharedPreferences: PreferencesManager = context.applicationContext.getSystemService(IPrefsManager) as PreferencesManager

  init {
    initState.setIfChanged(InitStatus.NOT_INITIALIZED)
    updateProductAvailability()

    // billingManager is assigned on a background coroutine. Until then it is uninitialized, which
    // is why public methods check isInitialized first.
    GlobalScope.launch {
      val tokenProvider = AuthErrorHandler(licenseState)

      billingManager = BillingManagerFactory.create(
        context,
        NimbusAuthenticator(
          tokenProvider,
          ::onAuthError
        ),
        arrayOf(AuthInterceptor(tokenProvider))
      )

      // This runs before connect(), so the user is set before any purchase stream emits.
      onBillingUpdated()

      disposables.a(billingManager.purchases().d(ha.a_2.a()).h(cb.a_2.a).f {
        processPurchases(it)
      })

      disposables.a(billingManager.pendingPurchases().d(ha.a_2.a()).h(cb.a_2.a).f {
        processPurchases(it)
      })

      disposables.a(billingManager.errors().h(cb.a_2.a).d(ha.a_2.a()).e({ purchaseResult.i(ConnectionState.OK) }, {}))

      disposables.a(billingManager.restoredPurchases().d(ha.a_2.a()).h(cb.a_2.a).f {
        processPurchases(it)
      })

      disposables.a(billingManager.entitlements().d(ha.a_2.a()).h(cb.a_2.a).f {
        processPurchases(it)
      })

      billingManager.connect()

      withContext(Dispatchers.Main) {
        // Every later license change re-runs onBillingUpdated on the main thread.
        licenseState.licenseData.f { onBillingUpdated() }
      }
    }
  }

  // 1 while the billing manager has not been created yet
  fun getBillingStateCode(): Int {
    // The codes depend on the declaration order of the connection state enum. Reordering its
    // constants changes what is returned, and an ordinal above 4 throws.
    if (!::billingManager.isInitialized) return 1
    return when (billingManager.getConnectionState().ordinal) {
      0 -> 4
      1 -> 2
      2 -> 3
      3 -> 5
      4 -> 6
      else -> throw NoWhenBranchMatchedException()
    }
  }

  fun applyVoucher(context: Context, promoCode: String?, deviceName: String?) {
    voucherManager.claimPromoCode(
      null,
      promoCode ?: Build.MODEL.filterNot { d.b_2.q(it) },
      deviceName,
      null
    ) { code, skus, name ->
      if (code == VoucherManager.VoucherResponseType.Valid) {
        if (!skus.isNullOrEmpty()) {
          val skusCopy = mapPsiToSkus(context, skus)
          // all() is true on an empty list, so a voucher whose items map to no known sku also just
          // unregisters the device.
          if (skusCopy.all(sharedPreferences::getIfProductUnlocked)) {
            DeviceRegistration.unregisterDevice(promoCode)
          } else {
            // Name fallback order: server name, then the given device name, then the model.
            voucherResult.i(PromoRedemption(name ?: deviceName ?: Build.MODEL, promoCode, skusCopy))
          }
        }
      } else {
        DeviceRegistration.unregisterDevice(promoCode)
      }
    }
  }

  fun retryInit() {
    // Products load only from NOT_INITIALIZED. Error states are cleared by refreshState first.
    if (::billingManager.isInitialized && initState.d() == InitStatus.NOT_INITIALIZED) {
      billingManager.loadProducts(productCatalog.allSkus())
    }
  }

  /**
   * null means the manager is not created yet, as distinct from false (no user).
   */
  fun isBillingReady(): Boolean? = if (::billingManager.isInitialized) billingManager.hasUser() else null

  fun isOnline(context: Context): Boolean {
    return AppNetworkMonitor.getInstance(context).isConnected && getBillingStateCode() != 1
  }

  private fun onBillingUpdated() {
    val currentState = licenseState.currentState()
    var user: BillingUser? = null
    // On sign-out the user is cleared. If the manager still held one, the state returns to
    // NOT_INITIALIZED.
    if (currentState == NoLicense) {
      if (billingManager.hasUser()) {
        initState.setIfChanged(InitStatus.NOT_INITIALIZED)
      }
    } else {
      user = BillingUser(currentState.userId)
    }
    billingManager.setUser(user)
    if (currentState == NoLicense) {
      updateProductAvailability()
    } else {
      retryInit()
    }
    refreshState()
  }

  fun purchase(activity: e.i_2, skuId: String) {
    if (::billingManager.isInitialized) {
      val observer = oa.f_2<Any?>({ markPurchased(skuId) }, { purchaseResult.i(ConnectionState.ERROR) })
      billingManager.purchase(activity, skuId).c(ha.a_2.a()).a(observer)
      disposables.a(observer)
    }
  }

  private fun onAuthError(error: NimbusRequestException) {
    // Errors while signed out are ignored. Unauthorized counts as session expiry only if a user
    // was already set.
    if (AccountStatus.isSignedIn(licenseState)) {
      if (error is NimbusUnauthorizedException) {
        if (::billingManager.isInitialized && billingManager.hasUser()) {
          initState.setIfChanged(InitStatus.SESSION_EXPIRED)
        }
      } else {
        initState.setIfChanged(InitStatus.GENERAL_SERVER_ERROR)
      }
    }
  }

  fun refreshState() {
    if (::billingManager.isInitialized) {
      // Resetting error states lets products reload after a server or session error.
      if (listOf(InitStatus.GENERAL_SERVER_ERROR, InitStatus.SESSION_EXPIRED).contains(initState.d())) {
        initState.setIfChanged(InitStatus.NOT_INITIALIZED)
      }
      billingManager.loadProducts(productCatalog.allSkus())
      billingManager.refreshPurchases()
    }
  }

  private fun updateProductAvailability() {
    for (product in productCatalog.products) {
      if (product.sku.contains(productCatalog.skuForId(R.id.pack_pro_styles))) continue

      val packPro = DeviceUtils.isRestrictedDevice()
        && (product.sku == "com.renreria.bamboopapertab.pack.pro"
        || product.sku == "com.renreria.bamboopapertab.pack.creative")

      // && binds tighter than ||, so the fountain pen clause needs a restricted device, and the
      // three Build checks only count together.
      val sDevice = product.sku == productCatalog.skuForId(R.id.style_basic)
        || product.sku == productCatalog.skuForId(R.id.style_drgrip)
        || product.sku == productCatalog.skuForId(R.id.tool_group_pen)
        || product.sku == productCatalog.skuForId(R.id.tool_group_marker)
        || DeviceUtils.isRestrictedDevice() && product.sku == "com.renreria.bamboopapertab.tool.fountainpen"
        || "DOCOMO".equals(Build.BRAND, ignoreCase = true)
        && "F02K".equals(Build.DEVICE, ignoreCase = true)
        && "FUJITSU".equals(Build.MANUFACTURER, ignoreCase = true)
        || DeviceUtils.hasSystemProperty(0, "ro.bamboo.license", "putao")
        || sharedPreferences.getPreferences().getBoolean("renreriaAtHomeProPackUnlocked", false)
        || licenseChecker?.isUnlocked() ?: false

      // sDevice is tested first in effect, so FREE wins even on a restricted device.
      when {
        !sDevice && packPro -> product.state = Product.State.UNAVAILABLE
        !sDevice && !packPro -> product.state = Product.State.AVAILABLE
        sDevice -> product.state = Product.State.FREE
      }
    }
  }

  @SuppressLint("ApplySharedPref")
  private fun markPurchased(skuId: String) {
    // commit() writes before returning, so the unlock is stored before state and result are
    // updated.
    sharedPreferences.getPreferences().edit().putBoolean(skuId, true).commit()
    // 3 maps to PURCHASED in setProductState.
    setProductState(skuId, 3)
    purchaseResult.i(ConnectionState.OK)
  }

  private fun setProductState(skuId: String, stateFromBillingLib: Int) {
    val p = productCatalog.findProduct(skuId) ?: return
    applyPurchaseState(
      p,
      when (stateFromBillingLib) {
        // 0 throws. Any value outside 0..3 keeps the current state.
        0 -> throw NullPointerException()
        1 -> Product.State.PENDING
        2 -> Product.State.PENDING_TRANSACTION
        3 -> Product.State.PURCHASED
        else -> p.state
      }
    )
  }

  private fun applyPurchaseState(product: Product, newState: Product.State) {
    // FREE is never overwritten by billing state, but a stored unlock flag still raises any
    // product to PURCHASED.
    product.state = if (product.state == Product.State.FREE) Product.State.FREE else newState
    if (sharedPreferences.getIfProductUnlocked(product.sku)) {
      product.state = Product.State.PURCHASED
    }
  }

  private fun processPurchases(purchases: List<String>) {
    for (sku in purchases) {
      // Skus already unlocked are skipped, so the same sku arriving again from any of the four
      // streams is not re-marked.
      if (!sharedPreferences.getIfProductUnlocked(sku)) {
        markPurchased(sku)
        // Buying a pack also unlocks every item it includes.
        productCatalog.packs.find { it.sku == sku }?.includedSkus()?.forEach {
          markPurchased(it)
        }
        productCatalog.packs.forEach { pack ->
          if (productCatalog.findProduct(pack.sku)?.state != Product.State.PURCHASED) {
            // A pack whose included list is empty counts as fully owned here.
            var allOwned = true
            pack.includedSkus().forEach {
              val itemState = productCatalog.findProduct(it)?.state
              if (itemState != Product.State.PURCHASED && itemState != Product.State.FREE) {
                allOwned = false
              }
              // A pack containing the newly bought item is withdrawn from sale unless the check
              // below finds every item owned.
              if (it == sku) {
                productCatalog.findProduct(pack.sku)?.state = Product.State.UNAVAILABLE
              }
            }
            // Owning all items, whether bought or free, unlocks the pack itself.
            if (allOwned) {
              markPurchased(pack.sku)
            }
          }
        }
      }
    }
  }

  fun showPromoCodeDialog(activity: BaseActivity) {
    val callback = object : PromoCodeCallback {
      override fun onApply(promoCode: String, dialogView: View, dialog: Dialog) {
        applyVoucher(activity, promoCode, null)
        dialog.dismiss()
      }
    }
    val builder = DialogUtils.createBuilder(R.style.WrapContentDialog, activity)
    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_promo_code_input, null)
    val promoCodeInputEditText = dialogView.findViewById<EditText>(R.id.promo_code_input)
    val promoCodeApplyTextView = dialogView.findViewById<TextView>(R.id.promo_code_apply)
    val promoCodeCancelTextView = dialogView.findViewById<TextView>(R.id.promo_code_cancel)

    builder.g(dialogView)

    val alertDialog = builder.a()

    promoCodeApplyTextView.setOnClickListener(
      PromoCodeApplyListener(promoCodeApplyTextView, callback, promoCodeInputEditText, dialogView, alertDialog)
    )

    promoCodeCancelTextView.setOnClickListener { alertDialog.cancel() }

    DialogUtils.show(alertDialog, activity)
  }

  fun showCongratulations(context: Context, data: String?, isPromoCodeApply: Boolean, deviceName: String?, callback: DismissCallback?) {
    val list = ArrayList<StoreItem>()

    val xmlIdStyle = R.xml.store_items_style
    val xmlIdTools = R.xml.store_items_tools
    val xmlIdPack = R.xml.store_items_pack

    val items = StoreItemParser().apply {
      this.includePacks = true
      this.hasProPack = productCatalog.skuForId(R.id.pack_pro)?.let { productCatalog.findProduct(it) } != null
    }

    for (id: String in context.resources.getStringArray(R.array.stylus_feel_galaxy_note_ids)) {
      if (Build.DEVICE == id) {
        break
      }
    }

    list.apply {
      addAll(items.parse(xmlIdStyle, context))
      addAll(items.parse(xmlIdTools, context))
      addAll(items.parse(xmlIdPack, context))
    }

    var name: String? = null

    var codeResId: Int? = null

    // With "generic" the name stays null. Otherwise the last matching item supplies name and icon,
    // and with no match no dialog is shown.
    if (data != "generic") {
      for (product in list) {
        if (data == product.getSku()) {
          name = product.getName()
          codeResId = product.getIconRes()
        }
      }
    } else {
      codeResId = R.drawable.ic_img_generic_congratulations
    }

    if (codeResId != null) {
      DialogUtils.showCongratulationsDialog(context, name, codeResId, isPromoCodeApply, deviceName, callback)
    }
  }

  fun onPurchaseComplete(context: Context, purchases: List<String>, isPromoCodeApply: Boolean, deviceName: String?, rawPromoCode: String?) {
    val callback = object : DismissCallback {
      override fun onDismiss() {
        // Purchases are processed here only on the promo path. Otherwise no callback is passed.
        processPurchases(purchases)
        voucherResult.l(null)
        rawPromoCode?.let {
          DeviceRegistration.unregisterDevice(it)
        }
      }
    }
    // Exactly one purchase shows that item. Zero or several show the generic dialog.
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

  fun showVoucherError(context: Context, dialogView: View, responseType: VoucherManager.VoucherResponseType?) {
    val promoCodeErrorTextView = dialogView.findViewById<TextView>(R.id.promo_code_error)
    val promoCodeApplyTextView = dialogView.findViewById<TextView>(R.id.promo_code_apply)

    // null means the request is still running, so apply stays unclickable. A final response
    // re-enables it.
    if (responseType == null) {
      promoCodeErrorTextView.setTextColor(context.resources.getColor(R.color.bamboo_blue))
      promoCodeErrorTextView.text = context.resources.getString(R.string.promo_code_process)
      promoCodeErrorTextView.visibility = View.VISIBLE
    } else {
      promoCodeErrorTextView.setTextColor(context.resources.getColor(R.color.red))
      promoCodeErrorTextView.visibility = View.VISIBLE
      promoCodeErrorTextView.text = when (responseType) {
        VoucherManager.VoucherResponseType.Invalid -> context.resources.getString(R.string.unlock_error_message)
        else -> context.resources.getString(R.string.nimbus_voucher_unexpected_error)
      }
      promoCodeApplyTextView.isClickable = true
    }
  }

  interface PromoCodeCallback {
    fun onApply(promoCode: String, dialogView: View, dialog: Dialog)
  }

  companion object {
    fun getInstance(context: Context): StoreManager {
      // Double-checked locking on the @Volatile field builds one instance. The application context
      // is kept so no activity is held.
      return instance ?: synchronized(this) {
        instance ?: StoreManager(context.applicationContext).also { instance = it }
      }
    }

    @Volatile
    private var instance: StoreManager? = null

    /**
     * Maps 3 to UNAVAILABLE and 1 or 2 to UNAVAILABLE_PENDING_RELATED_ITEMS, only for products
     * that were AVAILABLE or already pending. Others keep their state.
     */
    fun applyAvailability(product: Product, stateFromBillingLib: Int): Product.State {
      val productState = product.state
      val available = productState == Product.State.AVAILABLE
        || productState == Product.State.UNAVAILABLE_PENDING_RELATED_ITEMS

      return when {
        available && stateFromBillingLib == 3 -> Product.State.UNAVAILABLE
        available && (stateFromBillingLib == 1 || stateFromBillingLib == 2) -> Product.State.UNAVAILABLE_PENDING_RELATED_ITEMS
        else -> productState
      }
    }

    private const val IPrefsManager = "IPrefsManager"

    /**
     * The two resource arrays are parallel by index, and the sku array must be at least as long as
     * the psi array. Unknown psis are skipped. Order and duplicates follow the input.
     */
    private fun mapPsiToSkus(context: Context, skus: List<String>): ArrayList<String> {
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

    /**
     * Writes only when the status differs, so observers see no repeated value.
     */
    private fun r_2<InitStatus>.setIfChanged(status: InitStatus) {
      if (d() != status) {
        i(status)
      }
    }
  }
}
