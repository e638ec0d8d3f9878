package time.tzdb;

import android.content.Context;

import org.threeten.bp.zone.TzdbZoneRulesProvider;
import org.threeten.bp.zone.ZoneRulesInitializer;
import org.threeten.bp.zone.ZoneRulesProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the time zone database from binary data in file {@code /assets/org/threeten/bp/TZDB.dat}.
 */
public final class TzdbLoader extends ZoneRulesInitializer {

    public final Context context;
    public final String dataPath;

    public TzdbLoader(Context context) {
        this.context = context;
        // Relative to the assets root, because AssetManager.open takes no leading slash.
        this.dataPath = "org/threeten/bp/TZDB.dat";
    }

    /**
     * A missing or unreadable asset surfaces as IllegalStateException, with the IOException as its
     * cause.
     */
    @Override
    protected final void initializeProviders() {
        InputStream in = null;
        TzdbZoneRulesProvider dtdbin = null;
        try {
            in = context.getAssets().open(dataPath);
            dtdbin = new TzdbZoneRulesProvider(in);
        } catch (IOException e) {
            throw new IllegalStateException(dataPath + " missing from assets", e);
        } finally {
            // Closes the stream before registerProvider runs and ignores a failure to close.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        // This line is reached only after the provider was built, so dtdbin is non-null here.
        ZoneRulesProvider.registerProvider(dtdbin);
    }
}
