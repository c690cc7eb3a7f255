/*
 * Returns the JDK's United States locale constant.
 */
package com.syvoto.ylafc.util;

import java.util.Locale;

@Deprecated
@ApiMarker
public class Locales {
	@SuppressWarnings("unused")
	public static Locale usLocale() {
		return Locale.US;
	}
}
