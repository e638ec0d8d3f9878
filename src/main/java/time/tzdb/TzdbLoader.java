package time.tzdb;

import android.content.Context;

import gd.c_2;
import gd.h;
import gd.i_2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the time zone database from binary data in file {@code /assets/org/threeten/bp/TZDB.dat}.
 */
public final class TzdbLoader extends h {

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
    public final void a() {
        InputStream in = null;
        c_2 dtdbin = null;
        try {
            in = context.getAssets().open(dataPath);
            dtdbin = new c_2(in);
        } catch (IOException e) {
            throw new IllegalStateException(dataPath + " missing from assets", e);
        } finally {
            // Closes the stream before i_2.d runs and ignores a failure to close.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        // This line is reached only after c_2 was built, so dtdbin is non-null here.
        i_2.d(dtdbin);
    }
}
