/*
 * Calls deleteAll on the purchase DAO of the manager's database when invoked and returns Kotlin's
 * Unit, so the clearing can run as a Callable task.
 */
package app.billing2;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class ClearDatabaseCallable implements Callable {

    public final PurchaseManager manager;

    public ClearDatabaseCallable(PurchaseManager m) {
        manager = m;
    }

    @Override
    public final Object call() {
        Intrinsics.checkNotNullParameter(manager, "this$0");
        manager.db.purchaseDao().deleteAll();
        return Unit.INSTANCE;
    }
}
