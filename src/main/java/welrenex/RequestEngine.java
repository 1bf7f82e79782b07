/*
 * Turns an ad type into a RenderSession. loadAd looks up the type's spec, builds a slot map and
 * runs one or two HTTP requests, each filled from the slots gathered so far. request fills the
 * config's URL, headers and body templates, sends them through WebUtil and returns the config's
 * properties plus what the response yields. Each round's results are merged over the earlier
 * slots, so later values win when names are equal.
 */
package welrenex;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The own server's request engine: runs the schema's request for an ad type and gives the ad's
 * slots as a RenderSession.
 */
public class RequestEngine {
	/**
	 * Matches {NAME}, where NAME is letters, digits or underscores; group 1 is the slot name.
	 */
	private static final Pattern FIELD = Pattern.compile("\\{(\\w+)\\}");
	private static final int TIMEOUT_MS = 10000;

	private final AppEnvironment env;
	private final Map<AdType, RenderSpec> specs;
	private final Map<String, String> params;
	private final AdLoadListener listener;

	public RequestEngine(AppEnvironment env, Map<AdType, RenderSpec> specs, Map<String, String> params,
			ExecutorService executor, AdLoadListener listener) {
		this.env = env;
		this.specs = specs;
		this.params = params;
		this.listener = listener;
	}

	/**
	 * The slots start as the request parameters and the code blocks stripped out of the schema;
	 * the token request's slots (request engine 2) join them before the request is filled. The
	 * request adds its properties and what its response gives: the whole answer as HTML_PROPERTY
	 * when the spec has no expressions, the slots cut out by them otherwise. RENDER_ENGINE tells
	 * the session which renderer to build.
	 */
	public RenderSession loadAd(AdType type) throws AdError {
		RenderSpec spec = specs.get(type);
		if (spec == null) {
			throw new AdError("no schema for " + type);
		}
		// Params go in first, so stripped code, then the token results and then the main request
		// override them when names are equal.
		Map<String, String> slots = new HashMap<String, String>(params);
		slots.putAll(spec.getStrippedCode());
		if (spec instanceof AlternateRenderSpec) {
			AlternateRenderSpec tokenSpec = (AlternateRenderSpec) spec;
			// The token request's results join the slots, so the main request's templates can name
			// them.
			slots.putAll(request(tokenSpec.getOauthRequest(), tokenSpec.getOauthResponse(), slots));
		}
		slots.putAll(request(spec.getRequest(), spec.getResponse(), slots));
		// Added last, so no request result can override the choice of engine.
		slots.put("RENDER_ENGINE", String.valueOf(spec.getRenderEngine()));
		// The listener hears of the load only after both requests have succeeded, before the
		// session is returned.
		listener.onLoaded();
		return new RenderSession(env, slots);
	}

	private static Map<String, String> request(AdConfig2 config, AdSchema response, Map<String, String> slots)
			throws AdError {
		Map<String, String> headers = new HashMap<String, String>();
		for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
			headers.put(header.getKey(), fill(header.getValue(), slots));
		}
		String answer;
		try {
			// Values that go into the URL are URL-encoded; headers and body take them as they are.
			UrlEncoder encoder = new UrlEncoder();
			Map<String, String> encoded = new HashMap<String, String>();
			for (Map.Entry<String, String> slot : slots.entrySet()) {
				// Only the URL gets the encoded copy; null values stay null, so fill leaves their
				// placeholders empty.
				encoded.put(slot.getKey(), slot.getValue() == null ? null : encoder.encode(slot.getValue()));
			}
			answer = new String(WebUtil.request(new URL(fill(config.getUrl(), encoded)), headers, config.getMethod(),
					fill(config.getBody(), slots), TIMEOUT_MS).getBody(), "UTF-8");
		} catch (IOException | UnauthorizedException | ConversionException e) {
			throw new AdError("request failed: " + config.getUrl(), e);
		}
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, String> property : config.getProperties().entrySet()) {
			// Properties are filled from the slots as they stood before this request's answer, not
			// from the answer.
			result.put(property.getKey(), fill(property.getValue(), slots));
		}
		if (response == null) {
			result.put("HTML_PROPERTY", answer);
		} else {
			result.putAll(response.extract(answer));
		}
		return result;
	}

	/**
	 * Replaces each {NAME} with the slot's value, or with nothing when there is no such slot.
	 */
	static String fill(String template, Map<String, String> slots) {
		Matcher matcher = FIELD.matcher(template);
		StringBuffer filled = new StringBuffer();
		while (matcher.find()) {
			String value = slots.get(matcher.group(1));
			// quoteReplacement keeps $ and \ in values literal: {ID} with ID=a$1 gives a$1, not a
			// group reference.
			matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value));
		}
		matcher.appendTail(filled);
		return filled.toString();
	}
}
