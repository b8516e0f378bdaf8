package com.priderex.caesar.sdk.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class StringUtil {

	/**
	 * Gzips the value's UTF-8 bytes and returns them as Base64 text (NO_WRAP), so that the
	 * result can travel inside a JSON string.
	 */
	public static String compressForGzip(String value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(value.getBytes("UTF-8"));
			gzip.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
