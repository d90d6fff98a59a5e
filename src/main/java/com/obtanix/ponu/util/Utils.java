package com.obtanix.ponu.util;

public class Utils {

	private static final String[] MONTHS = { "January", "February", "March", "April", "May", "June",
			"July", "August", "September", "October", "November", "December" };

	/**
	 * Turns the month digits of a feed date, "01" to "12", into the month's name. Anything else,
	 * such as a slice of an already formatted bookmark date, is returned as it is.
	 */
	public static String intMonthToString(String month) {
		try {
			return MONTHS[Integer.parseInt(month) - 1];
		} catch (RuntimeException e) {
			return month;
		}
	}
}
