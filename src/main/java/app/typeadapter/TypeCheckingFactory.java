/*
 * Gson factory that serves one delegate adapter for every type assignable to typeHierarchy. On
 * read it checks that the value is an instance of the type Gson asked for, and writes go to the
 * delegate unchanged. A mismatch raises JsonSyntaxException.
 */
package app.typeadapter;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class TypeCheckingFactory implements TypeAdapterFactory {
    public final TypeAdapter adapter;

    public final Class typeHierarchy;

    public TypeCheckingFactory(final Class typeHierarchy, final TypeAdapter adapter) {
        this.typeHierarchy = typeHierarchy;
        this.adapter = adapter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T2> TypeAdapter<T2> create(final Gson gson, final TypeToken<T2> typeToken) {
        final Class<? super T2> rawType = typeToken.getRawType();
        // Returning null tells Gson to try other factories for types outside the hierarchy.
        if (!typeHierarchy.isAssignableFrom(rawType)) { return null; }
        return (TypeAdapter<T2>)new TypeAdapter<Object>() {
            @Override
            public final Object read(final JsonReader reader) throws IOException {
                final Object value = adapter.read(reader);
                // Example: registered for Number and asked for Integer, a Double from the delegate
                // throws; null passes through unchecked.
                if (value != null && !rawType.isInstance(value)) {
                    throw new JsonSyntaxException("Expected a " + rawType.getName() + " but was " + value.getClass()
                        .getName());
                }
                return value;
            }

            @Override
            public final void write(final JsonWriter writer, final Object object) throws IOException {
                // Writes are delegated without any type check.
                adapter.write(writer, object);
            }
        };
    }

    @Override
    public final String toString() {
        return "Factory[typeHierarchy=" + typeHierarchy.getName() + ",adapter=" + adapter + "]";
    }
}
