package fielddescriptor;

import java.io.IOException;

/**
 * Every write returns a writer so calls can be chained; callers may ignore it.
 */
@SuppressWarnings("UnusedReturnValue")
public interface ValueWriter {

    /**
     * Indicates that a boolean should be written.
     *
     * @param value the boolean value.
     * @return a value writer to continue writing.
     */
    ValueWriter writeBoolean(boolean value) throws IOException;

    /**
     * Indicates that a String should be written.
     *
     * @param value the String value.
     * @return a value writer to continue writing.
     */
    ValueWriter add(String value) throws IOException;
}
