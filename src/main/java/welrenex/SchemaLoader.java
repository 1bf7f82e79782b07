/*
 * Each get downloads and parses the named schema afresh through WebUtil and SchemaParser, with no
 * caching. Every failure, a missing base URL included, becomes a ConversionException.
 */
package welrenex;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a schema document by name from the own ad server and parses it.
 */
public class SchemaLoader implements ReadableCache<String, Map<AdType, RenderSpec>> {

	/**
	 * The address that schema names are appended to (a setting: runs point it at their server).
	 */
	private static volatile String baseUrl;

	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	@Override
	public Map<AdType, RenderSpec> get(String name) throws ConversionException {
		if (baseUrl == null) {
			throw new ConversionException("no schema server set");
		}
		try {
			// The name is URL-encoded and appended to baseUrl as it is, so baseUrl has to end
			// where a name can follow.
			return new SchemaParser().parse(WebUtil.openStream(new URL(baseUrl + URLEncoder.encode(name, "UTF-8")),
					new HashMap<String, String>()));
		} catch (IOException | UnauthorizedException | JsonException e) {
			throw new ConversionException("could not fetch schema " + name, e);
		}
	}

	@Override
	public boolean contains(String name) throws ConversionException {
		// Fetches and parses the whole schema just to answer.
		return get(name) != null;
	}
}
