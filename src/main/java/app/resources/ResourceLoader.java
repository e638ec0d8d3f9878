/*
 * Resolves color state lists and drawables for a Context. On API 23 and later, color lookups go to
 * ColorHelper. On older versions, inflated lists are cached per Context and per resource id, and
 * each cached list is tied to the Configuration it was built under. The cache is a shared static
 * map guarded by cacheLock. Whatever cannot be inflated here falls back to ColorCompat.
 */
package app.resources;

import app.compat.ColorHelper;

import app.content.ColorCompat;

import app.inflater.ColorStateListInflater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.j0_2;

import java.util.WeakHashMap;

@SuppressLint({"RestrictedAPI"})
public final class ResourceLoader {

	// The WeakHashMap keys lets a Context's cached entries be dropped once that Context is no
	// longer strongly referenced elsewhere. Reads and writes must hold cacheLock.
	public static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCacheByContext = new WeakHashMap<>(0);

	public static final Object cacheLock = new Object();

    // One TypedValue is reused per thread, so resource lookups avoid a new allocation each call
    // without needing the lock.
    public static final ThreadLocal<TypedValue> tmpTypedValue = new ThreadLocal<>();

	public static Drawable getDrawable(Context context, int resId) {
		return j0_2.d().f(context, resId);
	}

	// The cache is read and written in two separate locked sections, so inflation happens outside
	// the lock. Two threads can therefore inflate the same id, and the later append simply
	// replaces the earlier entry.
	public static ColorStateList getColorStateList(Context context, int resId) {
		if (Build.VERSION.SDK_INT >= 23) {
			return ColorHelper.getColorStateList(resId, context);
		}

		ColorStateList list = null;
		synchronized (cacheLock) {
			SparseArray<CacheEntry> entries = colorCacheByContext.get(context); 
			if (entries != null && entries.size() > 0) {
				CacheEntry entry = entries.get(resId);
				if (entry != null) {
					//check if the config has changed
					if (!entry.configuration.equals(context.getResources().getConfiguration())) {
						// A stale entry is dropped rather than reused, so a configuration change
						// such as a rotation or night mode switch forces a fresh inflation below.
						entries.remove(resId);
					} else {
						list = entry.colorStateList;
					}
				}
			}
		}

		if (list != null) {
			return list;
		}

		Resources resources = context.getResources();
		TypedValue value = tmpTypedValue.get();
		if (value == null) {
			value = new TypedValue();
			tmpTypedValue.set(value);
		}
		// The last argument resolves references, so an alias to another color ends up as its final
		// type.
		resources.getValue(resId, value, true);

		boolean isColorInt = value.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& value.type <= TypedValue.TYPE_LAST_COLOR_INT;
		// A plain color such as #FF0000 resolves to a color-int type and skips XML inflation. It
		// leaves list null, so it is not cached and is handled by the ColorCompat fallback.
		if (!isColorInt) {
			Resources res = context.getResources();
			XmlResourceParser parser = res.getXml(resId);
			try {
				list = ColorStateListInflater.inflate(res, parser, context.getTheme());

			} catch (Exception e) {
				Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
			} finally {
				// The parser is closed whether inflation succeeds or throws.
				parser.close();
			}
		}

		// Only lists inflated here are cached. A failed inflation leaves list null, so the
		// framework path runs on every such call.
		if (list != null) {
			synchronized (cacheLock) {
				SparseArray<CacheEntry> entries = colorCacheByContext.get(context);
				if (entries == null) {
					entries = new SparseArray<>();
					colorCacheByContext.put(context, entries);
				}
				entries.append(resId, new CacheEntry(list, context.getResources().getConfiguration()));
			}
			return list;
		}

		return ColorCompat.getColorStateList(context, resId);
	}


	public static final class CacheEntry {
		public final ColorStateList colorStateList;
		public final Configuration configuration;

		public CacheEntry(ColorStateList colorStateList, Configuration configuration) {
			this.colorStateList = colorStateList;
			this.configuration = configuration;
		}
	}

}
