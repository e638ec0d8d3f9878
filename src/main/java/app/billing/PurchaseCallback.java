package app.billing;

import app.permission.SyncCallbacks;
import android.animation.Animator;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.ViewTreeUtils;

import java.util.ArrayList;

import io.reactivex.MaybeEmitter;

/**
 * owner and payload change type with the method called: animator and list,
 * controller and intent, or purchase and emitter.
 */
public final class PurchaseCallback implements SyncCallbacks, ViewTreeUtils.ViewVisitor, AcknowledgePurchaseResponseListener {
    public final Object owner;
    public final Object payload;

    public PurchaseCallback(Object owner, Object payload) {
        this.owner = owner;
        this.payload = payload;
    }

    // Collects a copy of the animator for every view except the fullscreen toolbar button.
    @Override
    public final void visit(View view) {
        Animator animator = (Animator)this.owner;
        ArrayList payload = (ArrayList)this.payload;
        if(view.getId() != R.id.toolbar_fullscreen) {
            // Each view gets its own clone because an animator has a single target.
            Animator objectAnimator = animator.clone();
            objectAnimator.setTarget(view);
            payload.add(objectAnimator);
        }
    }

    @Override
    public final void onPermissionGranted() {
        LibraryController owner = (LibraryController) this.owner;
        Intent intent = (Intent) this.payload;
        owner.bradaLix.importFile(intent);
    }

    /**
     * Emits the purchase only when the response code is 0; otherwise completes the emitter with no value.
     */
    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult it) {
        Purchase purchase = (Purchase)this.owner;
        MaybeEmitter emitter = (MaybeEmitter)this.payload;

        if(it.getResponseCode() == 0) {
            emitter.onSuccess(purchase);
        } else {
            emitter.onComplete();
        }
    }
}
