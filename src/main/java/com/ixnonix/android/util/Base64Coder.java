package com.ixnonix.android.util;

import java.util.Base64;

/**
 * Standard Base64 (with padding), handed on to java.util.Base64.
 */
public class Base64Coder {

	/**
	 * Encodes the bytes, e.g. an HMAC digest for an OAuth signature, as Base64 characters.
	 */
	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}
}
