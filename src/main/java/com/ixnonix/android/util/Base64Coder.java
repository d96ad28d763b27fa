package com.ixnonix.android.util;

import android.util.Base64;

/**
 * Standard Base64 (with padding, on one line), handed on to the platform's android.util.Base64.
 */
public class Base64Coder {

	/**
	 * Encodes the bytes, e.g. an HMAC digest for an OAuth signature, as Base64 characters.
	 */
	public static char[] encode(byte[] in) {
		// NO_WRAP leaves out line breaks, so the output fits in one header value.
		return new String(Base64.encode(in, Base64.NO_WRAP)).toCharArray();
	}
}
