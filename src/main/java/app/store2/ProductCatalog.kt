/*
 * Builds the store's product list from parallel resource arrays of ids and SKUs, covering styles,
 * then tools, then packs. From that list it picks the pro pack SKU and the pack templates to
 * parse. All state is filled in once in init, and later lookups are linear scans that return the
 * first match. Because the list is ordered by category, a duplicated id or SKU resolves to its
 * earliest category.
 */
package app.store2

import android.content.Context
import app.device.ResourceUtils
import app.pack.Pack
import app.store3.PackParser
import com.renreria.bamboopapertab.R
import product.Product

class ProductCatalog(context: Context) {

    @JvmField val products: ArrayList<Product>
    /**
     * The elements have type Any?, but findTemplateBySku casts each one to Pack.
     */
    @JvmField val packTemplates: ArrayList<Any?>
    /**
     * This is null when neither pro pack SKU is present in products.
     */
    @JvmField val proPackSku: String?

    companion object {

        // Pairs ids[i] with skus[i]. A skus array shorter than ids throws
        // ArrayIndexOutOfBoundsException, and extra SKUs are ignored. For example, ids [7, 9] with
        // skus ["a", "b", "c"] yield (7, "a") and (9, "b").
        fun buildProducts(ids : IntArray, skus : Array<String>, type: Product.ProductType): ArrayList<Product> {
            return ArrayList<Product>(ids.size).apply { for (i in ids.indices) add(Product(ids[i], skus[i], type)) }
        }

        @JvmStatic
        fun getSkus(catalog: ProductCatalog) : ArrayList<String?> {
            return ArrayList(catalog.products.map { it.sku })
        }
    }

    init {
        val styleKeys = ResourceUtils.getResourceIdArray(context.resources, R.array.store_style_resource_keys)
        val descriptionKeys = ResourceUtils.getResourceIdArray(context.resources, R.array.tool_description_keys)
        val packResourcesKeys = ResourceUtils.getResourceIdArray(context.resources, R.array.store_pack_resources_keys)

        val skuStyles = context.resources.getStringArray(R.array.sku_styles)
        val skuTools = context.resources.getStringArray(R.array.sku_tools)
        val skuPacks = context.resources.getStringArray(R.array.sku_packs)

        products = ArrayList<Product>().apply {
            addAll(buildProducts(styleKeys, skuStyles, Product.ProductType.STYLE))
            addAll(buildProducts(descriptionKeys, skuTools, Product.ProductType.TOOL))
            addAll(buildProducts(packResourcesKeys, skuPacks, Product.ProductType.PACK))
        }

        // Prefers the full pro pack and falls back to the styles-only variant. Both lookups need
        // products to be filled first, which is why this follows the list build.
        proPackSku = findProductBySku(context.getString(R.string.sku_pack_propack))?.sku
                ?: findProductBySku(context.getString(R.string.sku_pack_propack_styles))?.sku

        val workflowParser = PackParser()
        packTemplates = ArrayList<Any?>().apply {
            // At most one pro template is added, chosen with the same preference as proPackSku.
            // Creative and fineline are always appended after it.
            if (findProductBySku(context.getString(R.string.sku_pack_propack)) != null) {
                addAll(listOf(workflowParser.parseResource(R.xml.pack_pro, context)))
            } else if (findProductBySku(context.getString(R.string.sku_pack_propack_styles)) != null) {
                addAll(listOf(workflowParser.parseResource(R.xml.pack_pro_styles, context)))
            }
            add(workflowParser.parseResource(R.xml.pack_creative, context))
            add(workflowParser.parseResource(R.xml.pack_fineline, context))
        }
    }

    fun findTemplateBySku(sku: String): Pack? {
        // Every element checked before a match is cast to Pack, so a null or non-Pack entry ahead
        // of the match throws instead of being skipped.
        return packTemplates.firstOrNull { (it as Pack).sku == sku } as Pack?
    }

    fun findProductById(id: Int): Product? {
        return products.firstOrNull { it.resId == id }
    }

    fun findProductBySku(sku: String): Product? {
        return products.firstOrNull { it.sku == sku }
    }

    fun getSkuById(id: Int): String? {
        return findProductById(id)?.sku
    }

    /**
     * An unknown id gives a null state and so returns false. Any state outside these four also
     * counts as not purchasable.
     */
    fun isPurchasable(id: Int): Boolean {
        val state = findProductById(id)?.state
        return state == Product.ProductState.AVAILABLE ||
                state == Product.ProductState.PENDING ||
                state == Product.ProductState.PENDING_TRANSACTION ||
                state == Product.ProductState.UNAVAILABLE_PENDING_RELATED_ITEMS
    }
}
