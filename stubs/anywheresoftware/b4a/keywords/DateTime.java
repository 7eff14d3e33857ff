// Stand-in for the B4A runtime's DateTime keywords, written from their callers in this project.
package anywheresoftware.b4a.keywords;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateTime {
	private static String dateFormat = "MM/dd/yyyy";
	private static final String timeFormat = "HH:mm:ss";

	public static long getNow() {
		return System.currentTimeMillis();
	}

	public static String getDateFormat() {
		return dateFormat;
	}

	public static void setDateFormat(String pattern) {
		dateFormat = pattern;
	}

	/** Formats ticks (ms) with the current date format, in the default time zone. */
	public static String Date(long ticks) {
		return new SimpleDateFormat(dateFormat, Locale.US).format(new java.util.Date(ticks));
	}

	public static String Time(long ticks) {
		return new SimpleDateFormat(timeFormat, Locale.US).format(new java.util.Date(ticks));
	}

	/** Parses with the current date format; throws ParseException when the text does not match. */
	public static long DateParse(String date) throws ParseException {
		return new SimpleDateFormat(dateFormat, Locale.US).parse(date).getTime();
	}

	/** Second of the minute in UTC, so that a duration in ms gives its seconds part. */
	public static int GetSecond(long ticks) {
		return (int) Math.floorMod(Math.floorDiv(ticks, 1000L), 60L);
	}
}
