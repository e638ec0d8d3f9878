/*
 * Maps a page to its image URIs and keeps at most one entry, dropping the eldest whenever an
 * insert grows the map past one.
 */
package app.media;

import java.util.LinkedHashMap;
import java.util.Map;

import app.ink.Page;

public final class LruCacheMap extends LinkedHashMap<Page, ImageUris> {

    @Override
    public boolean removeEldestEntry(Map.Entry<Page, ImageUris> eldest) {
        // keeps only the most recent entry
        return size() > 1;
    }
}
