/*
 * Maps a list of items to the result of ShareIntentFactory.createShareIntent, using the context,
 * extras, mime type code and title captured at construction. The action argument is fixed at 1 and
 * the flags at 1838.
 */
package app.export;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.functions.Function;

public final class ExportMapper implements Function {
    public final ShareIntentFactory owner;
    public final Context context;
    public final Bundle extras;
    public final int mimeType;
    public final int flags;
    public final String title;

    public ExportMapper(ShareIntentFactory owner, Context context, Bundle extras, int mimeType, String title) {
        this.owner = owner;
        this.context = context;
        this.extras = extras;
        this.mimeType = mimeType;
        this.flags = 1838;
        this.title = title;
    }

    @Override
    public final Object apply(Object list) {
        ShareIntentFactory factory = this.owner;
        Context appContext = this.context;
        Bundle bundle = this.extras;
        int type = this.mimeType;
        int requestFlags = this.flags;
        String name = this.title;
        List items = (List) list;
        // Each check throws before createShareIntent is reached if the owner, extras, list or
        // context is null.
        Intrinsics.checkNotNullParameter(factory, "this$0");
        Intrinsics.checkNotNullParameter(bundle, "$extras");
        Intrinsics.checkNotNullParameter(type, "$mimeType");
        Intrinsics.checkNotNullParameter(items, "it");
        Intrinsics.checkNotNullExpressionValue(appContext, "appContext");
        // The action argument is 1 for every call through this mapper.
        return factory.createShareIntent(appContext, bundle, 1, type, requestFlags, name, items);
    }
}
