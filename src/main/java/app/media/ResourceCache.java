/*
 * Holds a one-entry page-to-URIs cache and a NONE constant of zero.
 */
package app.media;

public final class ResourceCache {

    public static final int NONE = 0;

    public final LruCacheMap cache = new LruCacheMap();
}
