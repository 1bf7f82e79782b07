/*
 * Passes its engines, request, response and stripped code unchanged to RenderSpec; the shorter
 * constructor leaves the response null.
 */
package welrenex;

import java.util.Map;

/**
 * A spec with one request (request engines 1, 3 and 4).
 */
public class TemplateRenderSpec extends RenderSpec {

	public TemplateRenderSpec(int requestEngine, int renderEngine, AdConfig2 request, Map<String, String> strippedCode) {
		this(requestEngine, renderEngine, request, null, strippedCode);
	}

	public TemplateRenderSpec(int requestEngine, int renderEngine, AdConfig2 request, AdSchema response,
			Map<String, String> strippedCode) {
		super(requestEngine, renderEngine, request, response, strippedCode);
	}
}
