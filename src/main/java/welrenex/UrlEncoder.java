/*
 * Wraps URLEncoder with UTF-8 and turns its checked exception into ConversionException.
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Form-encodes text as UTF-8, so a space becomes "+".
 */
public class UrlEncoder {

	public String encode(String value) throws ConversionException {
		try {
			// For example "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ConversionException("cannot encode " + value, e);
		}
	}
}
