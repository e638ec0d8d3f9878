package android.support.v4.media;

import android.content.Context;
import android.content.res.XmlResourceParser;

import app.cloud.nimbus.NimbusCloudService;
import app.cloud.nimbus.UserStorageProvider;

/**
 * Helper class that the app's code reaches under this name: the base of the XML resource parsers,
 * with the lookup of the app's cloud service.
 */
public class ResourceParser {

    /**
     * Reads one document from the given parser. Subclasses that parse override it.
     */
    public Object parse(Context context, XmlResourceParser parser) {
        return null;
    }

    /**
     * Parses the XML resource resId with {@link #parse} and closes the parser after.
     */
    public final Object parseResource(int resId, Context context) {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            return parse(context, parser);
        } finally {
            parser.close();
        }
    }

    /**
     * The one cloud service of the process.
     */
    public static NimbusCloudService cloudService(Context context) {
        return UserStorageProvider.Companion.getInstance(context).getCloudService();
    }
}
