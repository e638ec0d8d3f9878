/*
 * Loads book styles from XML resources through TorveLiaParser and caches them by style key, using
 * key maps read once from resource arrays. validate checks a notebook's style, cover and paper. It
 * treats bookId as the legacy style identifier, width as the cover id and height as the paper id.
 * It reports failures as StyleException flags, and applyExceptionFixes uses those flags to reset
 * the fields to style defaults. getInstance creates one shared instance.
 */
package app.torvelia;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.device.ResourceUtils;
import app.ink.Notebook;
import observable.FlagUtils;

import com.renreria.bamboopapertab.R;

public final class StyleManager {
	public Context appContext;
	/**
	 * A null entry is stored when a load fails; getStyle treats null as not cached, so it parses
	 * that style again on the next request.
	 */
	public final SparseArray<TorveLia> loadedStyles;
	public final TorveLiaParser styleParser;

	public final TorveLia defaultStyle;

	// Error flags: 1 style not supported, 2 cover not found, 4 paper not found
	public static final class StyleException extends Exception {
		public int errorFlags;

		/**
		 * Only flag 1 is set here. The other constructor sets flags 2 and 4 from its arguments, so
		 * one exception can carry both problems.
		 */
		public StyleException() {
			errorFlags = FlagUtils.mergeFlags(errorFlags, 1, true);
		}

		public StyleException(boolean coverFailure, boolean paperFailure) {
			int styleErrorFlags = 0;
			styleErrorFlags = FlagUtils.mergeFlags(styleErrorFlags, 2, coverFailure);
			styleErrorFlags = FlagUtils.mergeFlags(styleErrorFlags, 4, paperFailure);
			this.errorFlags = styleErrorFlags;
		}
	}

	public StyleManager(Context context) {
		this.appContext = context.getApplicationContext();
		this.styleParser = new TorveLiaParser();

		final Resources res = appContext.getResources();

		// Identifier to key map and key to resource id
		identifierToKey = ResourceUtils.buildIntSparseArray(res, R.array.styles_identifier_values,
				R.array.styles_resource_keys, false, true);
		styleKeyToResId = ResourceUtils
			.buildIntSparseArray(res, R.array.styles_resource_keys, R.array.styles_resource_values, true, true);
		styleNames = ResourceUtils.buildStringSparseArray(res, R.array.styles_identifier_values,
				R.array.style_name_resource_keys, false);

		// Load default style
		TorveLia defaultUserStyle = null;
		// The basic style is parsed eagerly and cached under its key; if it has no resource id or
		// fails to parse, defaultStyle is null.
		final int basicStyleKey = R.id.style_basic;
		final int basicResId = styleKeyToResId.get(basicStyleKey, -1);
		if (basicResId > 0) {
			defaultUserStyle = (TorveLia) styleParser.parseResource(basicResId, appContext);
			if (defaultUserStyle != null) {
				defaultUserStyle.styleId = basicStyleKey;
			}
		}
		loadedStyles = new SparseArray<TorveLia>();
		loadedStyles.put(basicStyleKey, defaultUserStyle);
		defaultStyle = defaultUserStyle;
	}

	/**
	 * Legacy identifiers go through identifierToKey, while other identifiers are already keys. An
	 * unmapped identifier gives -1, and any key not above zero returns null without touching the
	 * cache. On a cache miss, the key's resource is parsed and the key is stored as its styleId.
	 */
	public TorveLia getStyle(int identifier, boolean isLegacy) {
		int styleIdentifierKey = isLegacy ? identifierToKey.get(identifier, -1) : identifier;
		TorveLia style = null;
		if (styleIdentifierKey > 0) {
			style = loadedStyles.get(styleIdentifierKey);
			if (style == null) {
				int resId = styleKeyToResId.get(styleIdentifierKey, -1);
				if (resId > 0) {
					style = (TorveLia) styleParser.parseResource(resId, appContext);
					if (style != null) {
						style.styleId = styleIdentifierKey;
					}
				}
				loadedStyles.put(styleIdentifierKey, style);
			}
		}
		return style;
	}

	/**
	 * Two lookups, re-read from resources on each call. The cover or paper mapping array names a
	 * key array and a value array that map the style key to a per-style array. That array's own
	 * key and value arrays map the identifier to a resource id, or to -1 when it is absent.
	 */
	public int getLegacyResId(TorveLia style, int identifier, boolean isCover) {
		int legacyMapArrayResId = isCover ? R.array.styles_legacy_cover_mapping : R.array.styles_legacy_paper_mapping;
		Resources res = appContext.getResources();
		int[] mapResIds = ResourceUtils.getResourceIdArray(res, legacyMapArrayResId);
		SparseIntArray map = ResourceUtils
			.buildIntSparseArray(res, mapResIds[0], mapResIds[1], true, true);
		int mapId = map.get(style.styleId, -1);
		res = appContext.getResources();
		mapResIds = ResourceUtils.getResourceIdArray(res, mapId);
		int resId = ResourceUtils
			.buildIntSparseArray(res, mapResIds[0], mapResIds[1], false, false).get(identifier, -1);
		return resId;
	}

	/**
	 * Flag 1 replaces the style with the default style's identifier and resets both cover and
	 * paper. Otherwise only the flagged part is reset, to the current style's default.
	 */
	public void applyExceptionFixes(Notebook notebook, StyleException e) {
		if (FlagUtils.hasFlag(e.errorFlags, 1)) {
			// Style not supported: fall back to the default style
			notebook.bookId = defaultStyle.identifier;
			notebook.width = defaultStyle.defaultCoverId;
			notebook.height = defaultStyle.defaultPaperId;
		} else {
			TorveLia style = getStyle(notebook.bookId, true);
			if (FlagUtils.hasFlag(e.errorFlags, 2)) {
				notebook.width = style.defaultCoverId;
			}
			if (FlagUtils.hasFlag(e.errorFlags, 4)) {
				notebook.height = style.defaultPaperId;
			}
		}
	}

	public void validate(Notebook book) throws StyleException {
		final int styleId = book.bookId;
		final int coverId = book.width;
		final int paperId = book.height;
		final TorveLia style = getStyle(styleId, true);
		if (style == null) {
			throw new StyleException();
		} else {
			boolean coverFailure = false;
			boolean paperFailure = false;
			// An unknown cover id returns DEFAULT_COVER, whose coverResId is -1, so it fails too;
			// an unknown paper returns DEFAULT_PAPER, which is not supported. Both checks run
			// before throwing, so one exception carries both flags.
			if (style.findCover(coverId).coverResId == -1) {
				coverFailure = true;
			}
			if (!style.findPaper(paperId).supported) {
				paperFailure = true;
			}
			if (coverFailure || paperFailure) {
				throw new StyleException(coverFailure, paperFailure);
			}
		}
	}

	public final SparseIntArray identifierToKey; // Legacy StyleIdentifier id -> key
	public final SparseIntArray styleKeyToResId; // Style key -> resource id
	public final SparseArray<String> styleNames;

	// Singleton
	public static volatile StyleManager instance = null;

	public static final StyleManager getInstance(Context context) {
		if (instance == null) {
			synchronized (StyleManager.class) {
				if (instance == null) {
					instance = new StyleManager(context);
				}
			}
		}
		return instance;
	}
}
