/*
 * Converts an object into a Gson JsonElement tree.
 */
package json;

import com.google.gson.JsonElement;

public interface ValueSource<T> {

	public JsonElement toElement();
}
