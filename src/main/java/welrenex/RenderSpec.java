/*
 * Read by RequestEngine.loadAd: the request and the response drive the HTTP call, strippedCode
 * seeds the slots, and the render engine becomes the RENDER_ENGINE slot.
 */
package welrenex;

import java.io.Serializable;
import java.util.Map;

/**
 * How one ad type is requested and rendered. The request engine (1 and 4: the response is the ad's
 * markup; 3: slots are cut out of the response; 2: as 3, after a token request) shows in the
 * subclass and in whether there are expressions; kept are the render engine (see RenderSession),
 * the request, the expressions that cut the response and the code blocks stripped out of the
 * schema document.
 */
public abstract class RenderSpec implements Serializable {
	private final int renderEngine;
	private final AdConfig2 request;
	/**
	 * Null when the spec has no expressions; RequestEngine then keeps the whole answer as
	 * HTML_PROPERTY.
	 */
	private final AdSchema response;
	/**
	 * Copied into the slots before any request runs, so templates can refer to these blocks by
	 * name.
	 */
	private final Map<String, String> strippedCode;

	protected RenderSpec(int requestEngine, int renderEngine, AdConfig2 request, AdSchema response,
			Map<String, String> strippedCode) {
		this.renderEngine = renderEngine;
		this.request = request;
		this.response = response;
		this.strippedCode = strippedCode;
	}

	public int getRenderEngine() {
		return renderEngine;
	}

	public AdConfig2 getRequest() {
		return request;
	}

	public AdSchema getResponse() {
		return response;
	}

	public Map<String, String> getStrippedCode() {
		return strippedCode;
	}
}
