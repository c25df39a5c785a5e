// Stand-in for Crashlytics crash reporting: nothing is sent; the last value of each key is kept.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
	public static final Map<String, String> strings = new HashMap<String, String>();

	public static void setString(String key, String value) {
		strings.put(key, value);
	}
}
