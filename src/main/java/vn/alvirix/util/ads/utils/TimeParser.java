/*
 * Converts an "H:M:S" duration string into milliseconds and returns 0 when the whole string does
 * not match that form.
 */
package vn.alvirix.util.ads.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeParser {

	public static int parseDuration(String duration) {
		int millis = 0;

		Matcher matcher;

		Pattern durationPattern = Pattern.compile("(\\d+):(\\d+):(\\d+)");
		matcher = durationPattern.matcher(duration);
		if (matcher.matches()) {
			int hours = Integer.parseInt(matcher.group(1));
			int minutes = Integer.parseInt(matcher.group(2));
			int seconds = Integer.parseInt(matcher.group(3));

			// For example, "1:02:03" gives 3 + 60 * (2 + 60 * 1) = 3723 seconds, which is 3723000
			// ms.
			int totalSec = seconds + 60 * (minutes + 60 * hours);
			millis = totalSec * 1000;
		}

		return millis;
	}
}
