package json;

/**
 * Anything that can render itself as a JsonElement tree.
 */
public interface ValueSource<T> {

	public JsonElement toElement();
}
