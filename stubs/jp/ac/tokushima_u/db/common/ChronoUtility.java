/*
 * Stand-in written for this project: a small replacement for a date and time helper library that
 * this project cannot get. Only the members the program calls are here.
 */
package jp.ac.tokushima_u.db.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ChronoUtility {

	private static final DateTimeFormatter DateTimeText = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private ChronoUtility() {
	}

	/** The current time as milliseconds since the epoch. */
	public static long nowAsEpochMillisecond() {
		return System.currentTimeMillis();
	}

	/** The current local date and time. */
	public static LocalDateTime nowAsLocalDateTime() {
		return LocalDateTime.now();
	}

	/** The date and time as text, "yyyy-MM-dd HH:mm:ss". */
	public static String toDateTimeText(LocalDateTime t) {
		return t == null ? "" : t.format(DateTimeText);
	}

}
