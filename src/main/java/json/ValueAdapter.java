/*
 * Base for two-way converters between one Java type and a streamed JSON value.
 */
package json;

import java.io.IOException;

import jsonstream.JsonReader;
import jsonstream.JsonWriter;

public abstract class ValueAdapter<T> {

    public ValueAdapter() {
    }
     
    public abstract T read(JsonReader reader)
        throws IOException;

    public abstract void write(JsonWriter writer, T value)
            throws IOException;
}
