/*
 * Extends RenderSpec with a second request and response pair. The base fields go to the parent
 * constructor, and the two token values are stored as given, null included, and read back through
 * plain getters.
 */
package welrenex;

import java.util.Map;

/**
 * A spec whose request is preceded by a token request (request engine 2); the slots cut out of
 * the token response fill the request.
 */
public class AlternateRenderSpec extends RenderSpec {
	/**
	 * The token request and the schema for its answer; neither is checked or changed here.
	 */
	private final AdConfig2 oauthRequest;
	private final AdSchema oauthResponse;

	public AlternateRenderSpec(int requestEngine, int renderEngine, AdConfig2 request, AdSchema response,
			AdConfig2 oauthRequest, AdSchema oauthResponse, Map<String, String> strippedCode) {
		super(requestEngine, renderEngine, request, response, strippedCode);
		this.oauthRequest = oauthRequest;
		this.oauthResponse = oauthResponse;
	}

	public AdConfig2 getOauthRequest() {
		return oauthRequest;
	}

	public AdSchema getOauthResponse() {
		return oauthResponse;
	}
}
