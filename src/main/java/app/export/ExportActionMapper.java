/*
 * Maps a list of items to a share intent by passing it, together with the values captured at
 * construction, to ShareIntentFactory.createShareIntent. The caller chooses the action and the
 * mime type code, while the constructor fixes the flags argument at 1001.
 */
package app.export;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import qb.Intrinsics;

import functions.Mapper;

public final class ExportActionMapper implements Mapper {
    public final ShareIntentFactory owner;
    public final Context context;
    public final Bundle extras;
    public final int action;
    public final int mimeType;
    public final int flags;
    public final String title;

    public ExportActionMapper(ShareIntentFactory owner, Context context, Bundle extras, int action, int mimeType, String title) {
        this.owner = owner;
        this.context = context;
        this.extras = extras;
        this.action = action;
        this.mimeType = mimeType;
        // Set here rather than passed in, so every instance uses the same value.
        this.flags = 1001;
        this.title = title;
    }

    @Override
    public final Object apply(Object list) {
        ShareIntentFactory factory = this.owner;
        Context appContext = this.context;
        Bundle bundle = this.extras;
        int requestedAction = this.action;
        int type = this.mimeType;
        int requestFlags = this.flags;
        String name = this.title;
        List items = (List) list;
        // The captured values and the list are checked under the names given before the factory is
        // called.
        Intrinsics.checkNotNullParameter(factory, "this$0");
        Intrinsics.checkNotNullParameter(bundle, "$extras");
        Intrinsics.checkNotNullParameter(requestedAction, "$action");
        Intrinsics.checkNotNullParameter(type, "$mimeType");
        Intrinsics.checkNotNullParameter(items, "it");
        Intrinsics.checkNotNullExpressionValue(appContext, "appContext");
        // The title and flags pass through unchanged, and the list is the last argument.
        return factory.createShareIntent(appContext, bundle, requestedAction, type, requestFlags, name, items);
    }
}
