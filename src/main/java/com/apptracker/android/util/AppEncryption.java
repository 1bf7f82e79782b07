/*
 * Turns bytes into a SHA-1 digest written as a 40-character hex string.
 */
package com.apptracker.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppEncryption {

	/** The SHA-1 digest as lower-case hex, safe in file names. */
	public static String sha1(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				// %02x keeps leading zeros, so byte 0x0a becomes 0a and every digest is exactly 40
				// characters long.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
