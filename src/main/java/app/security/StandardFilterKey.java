/*
 * Empty subtype used as the Standard handler's filter-key type.
 */
package app.security;

public final class StandardFilterKey extends android.support.v4.media.ResourceParser {
}
