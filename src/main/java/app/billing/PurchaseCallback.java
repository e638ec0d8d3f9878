package app.billing;

import actions.Action;
import android.animation.Animator;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.bamboopapertab.view.ViewTreeUtils;

import java.util.ArrayList;

import model.PageData;
import optional.OptionalCreate;
import streams.OptionalEmitter;
import sync.TaskRunner;

/**
 * owner and payload change type with the method called: holder and page, animator and list,
 * controller and intent, or purchase and emitter.
 */
public final class PurchaseCallback implements TaskRunner.Task, Action, ViewTreeUtils.ViewVisitor {
    public final Object owner;
    public final Object payload;

    public PurchaseCallback(Object owner, Object payload) {
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final Object execute() {
        PageViewHolder owner = (PageViewHolder) this.owner;
        PageData pageData = (PageData)this.payload;

        // The task's result is whatever persistPage returns.
        return owner.database.persistPage(pageData);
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
    public final void dispatch() {
        LibraryController owner = (LibraryController) this.owner;
        Intent intent = (Intent) this.payload;
        owner.bradaLix.handleIntent(intent);
    }

    /**
     * Emits the purchase only when a is 0; otherwise completes the emitter with no value.
     */
    public final void onPurchaseResult(com.android.billingclient.api.a_2 it) {
        Purchase purchase = (Purchase)this.owner;
        OptionalEmitter emitter = (OptionalEmitter)this.payload;

        if(it.a == 0) {
            ((OptionalCreate.Emitter)emitter).succeed(purchase);
        } else {
            ((OptionalCreate.Emitter)emitter).complete();
        }
    }
}
