/*
 * Holds one request description whose fields are final and set once by the constructor; the maps
 * are stored and returned as given, so changes to them show through. Being Serializable, an
 * instance can be written out whole when its maps are serializable.
 */
package welrenex;

import java.io.Serializable;
import java.util.Map;

/**
 * One request of a schema: url, body and header values may hold {NAME} fields that the request
 * engine fills from the ad's slots; properties are slots the ad gets as they are, once filled.
 */
public class AdConfig2 implements Serializable {
	private final String url;
	private final String body;
	private final String method;
	private final Map<String, String> properties;
	private final Map<String, String> headers;

	public AdConfig2(String url, String body, String method, Map<String, String> properties, Map<String, String> headers) {
		this.url = url;
		this.body = body;
		this.method = method;
		this.properties = properties;
		this.headers = headers;
	}

	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}

	public String getMethod() {
		return method;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
