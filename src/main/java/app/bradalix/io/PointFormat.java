/*
 * Converts points and floats to and from text with a US locale, so the decimal separator is a dot
 * on every device.
 */
package app.bradalix.io;

import android.graphics.PointF;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PointFormat
{
	static
	{
		Pattern.compile("^([0-9]+)\\.([0-9]+)$");
	}

	public static final Pattern numberPattern2 = Pattern.compile("-?\\d+\\.\\d+|-?\\d+");
	public static final DecimalFormat decimalFormat = new DecimalFormat("##0.0##", new DecimalFormatSymbols(Locale.US));

	/**
	 * The first number found becomes x and each later one overwrites y. "{1.5, -2}" gives (1.5,
	 * -2), "1 2 3" gives y = 3, and text without numbers leaves both at Float.MIN_VALUE.
	 */
	public static PointF parsePointF(String text)
	{
		PointF ret = new PointF();

		Matcher matcher = numberPattern2.matcher(text);
		float x = Float.MIN_VALUE;
		float y = Float.MIN_VALUE;
		while (matcher.find())
		{
			float value = Float.parseFloat(matcher.group());
			if(x == Float.MIN_VALUE)
			{
				x = value;
			}
			else
			{
				y = value;
			}
		}

		ret.x = x;
		ret.y = y;

		return ret;
	}

	public static String formatPointF(PointF poi)
	{
		// Prints six decimals, so (1.5, -2) gives "{1.500000, -2.000000}".
		return String.format(Locale.US, "{%f, %f}", poi.x, poi.y);
	}

	public static String formatFloat(float value)
	{
		return String.format(Locale.US, "%f", value);
	}
}
