/*
 * Holds a single JSON scalar, which is a number, string or boolean, with chars stored as
 * one-character strings. Callers read it back through asBoolean, asNumber or asString, which
 * convert between those forms on demand. equals and hashCode compare numbers by value rather than
 * by boxed type.
 */
package json;

import java.math.BigInteger;

import androidx.navigation.fragment.Checks;

import jsonutil.LazilyParsedNumber;

public final class PrimitiveValue extends JsonElement {

	/**
	 * Primitive and wrapper classes that setValue accepts in addition to any Number or String.
	 */
	public static final Class<?>[] boxedTypes = { int.class, long.class, short.class, float.class, 
		double.class, byte.class, boolean.class, char.class, Integer.class, Long.class, 
			Short.class, Float.class, Double.class, Byte.class, Boolean.class, Character.class };

	public Object value;

	public PrimitiveValue(Number number) {
		setValue(number);
	}

	public PrimitiveValue(String string) {
		setValue(string);
	}

	public PrimitiveValue(Boolean bool) {
		setValue(bool);
	}

	public PrimitiveValue(Object obj) {
		setValue(obj);
	}

	/**
	 * Counts only whole-number types. Float, Double and a LazilyParsedNumber built from a string
	 * all return false.
	 */
	public static boolean isIntegral(PrimitiveValue value) {
        Object v = value.value;
        return v instanceof BigInteger || v instanceof Long || v instanceof Integer
                || v instanceof Short || v instanceof Byte;
    }

	public boolean asBoolean() {
		// A non-Boolean value is parsed from its string form, so "TRUE" gives true while the
		// number 1 gives "1" and so false.
		return (value instanceof Boolean) ? (Boolean) value : Boolean.parseBoolean(asString());
	}

	public Number asNumber() {
		return value instanceof String ? new LazilyParsedNumber((String) value) : (Number) value;
	}

	public String asString() {
		return value instanceof Number ? asNumber().toString() : (value instanceof Boolean ? ((Boolean) value).toString() : (String) value);
	}

	@Override
	public int hashCode() {
		if(value == null)
			return 31;

		// Integral values fold their 64-bit long into 32 bits, so the Integer 5 and the Long 5
		// both hash to 5.
		if(isIntegral((PrimitiveValue) this))
		{
			long value = asNumber().longValue();
			return (int)(value ^ (value >>> 32));
		}

		if(value instanceof Number)
		{
			// Other numbers hash the bit pattern of their double value.
			long value = Double.doubleToLongBits(asNumber().doubleValue());
			return (int)(value ^ (value >>> 32));
		}

		return value.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if(this == other)
			return true;

		if ((other == null) || (getClass() != other.getClass()))
			return false;

		PrimitiveValue that = (PrimitiveValue) other;

		if(value == null)
			return that.value == null;

		// Mixed integral types compare as longs, so the Integer 7 equals the Long 7.
		if(isIntegral(this) && isIntegral((PrimitiveValue) that))
			return asNumber().longValue() == that.asNumber().longValue();

		if((value instanceof Number) && (that.value instanceof Number))
    	{
			double d0 = asNumber().doubleValue();
			double d1 = that.asNumber().doubleValue();

			// NaN is treated as equal to NaN here, unlike with plain ==.
			return d0 == d1 || (Double.isNaN(d0) && Double.isNaN(d1));
    	}

		return value.equals(that.value);
	}

	public void setValue(Object v) {
		if(v instanceof Character)
		{
			// A char is kept as a one-character String, so asString returns it directly.
			value = String.valueOf(((Character)v).charValue());
			return;
		}

		boolean primitive = v instanceof Number || v instanceof String;
		if(!primitive)
		{
			for(Class<?> clazz : boxedTypes) {
	            if(clazz.isAssignableFrom(v.getClass())) {
	                primitive = true;
	                break;
	            }
	        }
		}
		
		// Checks.checkArgument receives false for any value that is neither a Number, a String nor
		// one of boxedTypes.
		Checks.checkArgument(primitive);
		value = v;
	}
}
