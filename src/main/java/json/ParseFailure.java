/*
 * Carries a JSON parse error as a JsonException, with a message, a cause, or both.
 */
package json;

import java.text.ParseException;

import errors.JsonException;

public final class ParseFailure extends JsonException{

    public ParseFailure(String s, ParseException e)
    {
        super(s, e);
    }

    public ParseFailure(String s)
    {
        super(s);
    }

    public ParseFailure(Exception e)
    {
        super(e);
    }
}
