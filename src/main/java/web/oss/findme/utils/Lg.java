/*
 * Logs errors under one tag; a null message prints as "null".
 */
package web.oss.findme.utils;

import android.util.Log;

public class Lg {
	public static final String TAG = "FindMe";

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
