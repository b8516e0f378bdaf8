/*
 * Thin wrappers over android.util.Log: errors use one fixed tag, while info takes the caller's
 * tag.
 */
package com.priderex.caesar.sdk.util.common;

import android.util.Log;

public class PriderexLogger {
	private static final String TAG = "PriderexSDK";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
