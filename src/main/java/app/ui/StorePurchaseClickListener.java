/*
 * Click listener shared by a store page's buttons that acts on the clicked view's id. The purchase
 * button records the product's SKU on the adapter and starts a purchase through the adapter's
 * StoreManager. The buy-in-pack button sends a local broadcast with product.type set to 3. Any
 * other id does nothing.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.renreria.bamboopapertab.R;

import product.Product;

public final class StorePurchaseClickListener implements View.OnClickListener {

    public final Product product;
    public final StorePagerFragment.StorePagerAdapter adapter;

    public StorePurchaseClickListener(StorePagerFragment.StorePagerAdapter adapter_, Product product_) {
        this.adapter = adapter_;
        this.product = product_;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        StorePagerFragment.StorePagerAdapter adapter_ = this.adapter;
        Product product_ = this.product;
        if (view.getId() == R.id.store_purchase_button) {
            String sku = product_.sku;
            // The SKU is stored on the adapter before the purchase starts.
            adapter_.productId = sku;
            adapter_.viewModel.purchase(adapter_.context, sku);
        } else if (view.getId() == R.id.store_buy_in_pack_button) {
            Intent intent = new Intent("com.renreria.bamboopapertab.store.navigate.propack");
            intent.putExtra("product.type", 3);
            // A local broadcast is delivered only within this app's process.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(adapter_.context).sendBroadcast(intent);
        }
    }
}
