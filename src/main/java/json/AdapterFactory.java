/*
 * Supplies a ValueAdapter for a requested type, given the parser doing the conversion.
 */
package json;

import jsonreflect.TypeToken;

public interface AdapterFactory {

	<T> ValueAdapter<T> create(JsonParser codec, TypeToken<T> type);
}
