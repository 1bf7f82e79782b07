/*
 * A null-tolerant whole-string match against the platform's IP_ADDRESS pattern.
 */
package welrenex;

import android.util.Patterns;

/**
 * Checks the form of an IP address.
 */
public class Validator {

	/**
	 * True for a dotted IPv4 address such as "10.0.2.15"; null and anything else give false.
	 */
	public static boolean isValid(String ip) {
		return ip != null && Patterns.IP_ADDRESS.matcher(ip).matches();
	}
}
