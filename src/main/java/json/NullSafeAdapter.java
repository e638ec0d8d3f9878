/*
 * Wraps another adapter so JSON null maps to Java null in both directions. Reading consumes a null
 * token and returns null without calling the delegate. Writing a null emits a JSON null. Every
 * other value goes to the delegate.
 */
package json;

import java.io.IOException;

import jsonstream.JsonReader;
import jsonstream.JsonWriter;

public final class NullSafeAdapter extends ValueAdapter<Object> {

	public final ValueAdapter delegate;

	public NullSafeAdapter(ValueAdapter typeDelegate) {
		delegate = typeDelegate;
	}

	@Override
	public Object read(JsonReader reader)
			throws IOException {
		// 9 is the token for a JSON null
		if(reader.peek() == 9)
        {
            reader.nextNull();
            return null;
        } else 
        {
            return delegate.read(reader);
        }
	}

	@Override
	public void write(JsonWriter writer, Object obj)
			throws IOException {
		if(obj == null)
            writer.nullValue();
        else
            delegate.write(writer, obj);
	}
}
