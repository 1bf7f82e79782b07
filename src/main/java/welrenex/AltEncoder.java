/*
 * Delegates to UrlEncoder's encoding, then swaps every "+" in its output for "%20"; nothing else
 * differs.
 */
package welrenex;

/**
 * Percent-encodes text as UTF-8 the way a URL path wants it: a space becomes "%20", not "+".
 */
public class AltEncoder extends UrlEncoder {

	@Override
	public String encode(String value) throws ConversionException {
		return super.encode(value).replace("+", "%20");
	}
}
