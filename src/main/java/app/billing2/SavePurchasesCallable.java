package app.billing2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import app.billing5.BillingResponseCode;
import app.billing5.RenreriaPurchaseResult;

/**
 * A {@link Callable} for background insertion of the purchases, clearing the database before
 * the insertion to prevent duplication.
 */
public final class SavePurchasesCallable implements Callable {

    /**
     * entities are stored and purchases are emitted; the two lists are not checked against each
     * other.
     */
    public final List entities;
    public final List purchases;
    public final PurchaseManager manager;

    public SavePurchasesCallable(
            PurchaseManager m,
            ArrayList e,
            List p
    ) {
        manager = m;
        entities = e;
        purchases = p;
    }

    /**
     * The clear, the insert and the emission all run on the calling thread. If insertAll throws,
     * the table stays empty and no result is emitted.
     */
    @Override
    public final Object call() {
        Intrinsics.checkNotNullParameter(manager, "this$0");
        Intrinsics.checkNotNullParameter(entities, "$entities");
        Intrinsics.checkNotNullParameter(purchases, "$purchases");
        // First clear all entities for a fresh population of the data-set
        manager.db.purchaseDao().deleteAll();
        //Only then insert the purchases
        manager.db.purchaseDao().insertAll(entities);
        /**
         * Emit the purchases.
         */
        manager.productsSubject.onNext(new RenreriaPurchaseResult(BillingResponseCode.OK, purchases));
        return Unit.INSTANCE;
    }
}
