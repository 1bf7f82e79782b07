/*
 * Turns a downloaded UTF-8 schema document into a map from ad type to render spec. parse reads the
 * whole stream, cuts numbered stripped blocks out into a side map and parses the rest as JSON. For
 * ad type ids 1 to 19 it looks up the entry keyed by the id as a string, follows one redirect, and
 * picks a builder by the entry's request-engine value. The builders share buildRequest and
 * buildExpressions to turn request and response objects into request configs and extraction
 * schemas, and every spec receives the same stripped-code map; the result is an EntrySetMap over
 * the collected entries.
 */
package welrenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaParser {
    private static final Logger log = LoggerFactory.getLogger(SchemaParser.class);

    /**
     * Reads url, body and method, a required headers array of [name, value] pairs, and an optional
     * properties array in the same form; a repeated name keeps its last value. A body such as
     * "JSON:payload" is replaced by the serialized object stored under "payload" in root, which
     * every caller passes as the whole ad type object.
     */
    private AdConfig2 buildRequest(final JsonObject requestOb, final JsonObject root) {
        final String url = requestOb.getString("url");
        String body = requestOb.getString("body");
        final Map<String, String> properties = new HashMap<String, String>();
        final Map<String, String> headers = new HashMap<String, String>();
        final String method = requestOb.getString("method");
        if (body.startsWith("JSON:")) {
            final JsonObject bodyOb = root.getObject(body.substring("JSON:".length(), body.length()));
            log.debug("bodyOb: " + bodyOb.toString());
            body = bodyOb.toString();
        }
        final JsonArray headersOb = requestOb.getArray("headers");
        for (int i = 0; i < headersOb.size(); i++) {
            final JsonArray headerOb = headersOb.getArray(i);
            headers.put(headerOb.getString(0), headerOb.getString(1));
        }
        if (requestOb.has("properties")) {
            final JsonArray propertiesOb = requestOb.getArray("properties");
            for (int i = 0; i < propertiesOb.size(); i++) {
                final JsonArray propertyOb = propertiesOb.getArray(i);
                properties.put(propertyOb.getString(0), propertyOb.getString(1));
            }
        }
        return new AdConfig2(url, body, method, properties, headers);
    }

    /**
     * Builds one AdSlotInfo per element of the expressions array, keyed by its key field, and a
     * later element with the same key replaces an earlier one. default, key and expression are
     * read unconditionally, while the start, end and true-value strings fall back to empty and
     * both offsets fall back to zero.
     */
    private AdSchema buildExpressions(final JsonObject responseOb) {
        final Map<String, AdSlotInfo> extractionMap = new HashMap<String, AdSlotInfo>();
        final JsonArray fieldsOb = responseOb.getArray("expressions");
        for (int i = 0; i < fieldsOb.size(); i++) {
            final JsonObject expressionOb = fieldsOb.getObject(i);
            final String defaultValue = expressionOb.getString("default");
            final String key = expressionOb.getString("key");
            final String expression = expressionOb.getString("expression");
            final String expressionStart = expressionOb.has("expressionStart") ? expressionOb.getString("expressionStart") : "";
            final String expressionTrue = (expressionOb.has("expressionTrueValue")) ? expressionOb.getString("expressionTrueValue") : "";
            final String expressionEnd = expressionOb.has("expressionEnd") ? expressionOb.getString("expressionEnd") : "";
            final int endOffset = expressionOb.has("endOffset") ? expressionOb.getInt("endOffset") : 0;
            final int startOffset = expressionOb.has("startOffset") ? expressionOb.getInt("startOffset") : 0;
            // The end offset is passed before the start offset in this argument list.
            final AdSlotInfo field = new AdSlotInfo(expression, defaultValue, expressionStart, expressionEnd, endOffset, startOffset, expressionTrue);

            extractionMap.put(key, field);
        }
        return new AdSchema(extractionMap);
    }

    /**
     * Used for request engine 3: a request spec plus the response extraction schema.
     */
    private TemplateRenderSpec buildJsSchema(final JsonObject adTypeOb, final Map<String, String> strippedCodeMap) {
        final int requestEngine = adTypeOb.getInt("request-engine");
        final int renderEngine = adTypeOb.getInt("render-engine");
        final AdConfig2 requestSpec = buildRequest(adTypeOb.getObject("request"), adTypeOb);
        final AdSchema response = buildExpressions(adTypeOb.getObject("response"));
        log.debug("DERPDERPDERP PARSEJSREDIRECTSCHEMA");
        return new TemplateRenderSpec(requestEngine, renderEngine, requestSpec, response, strippedCodeMap);
    }

    /**
     * Maps the schema's numeric ad type ids 1 to 19 to AdType values and returns null for any
     * other id. parse walks ids upward from 1 and stops at the first null, so the ids must stay
     * contiguous; a case added for id 20 would be picked up by parse without other changes.
     */
    public static AdType toAdType(final int adTypeInt) {
        AdType adType = null;
        switch (adTypeInt) {
            case 1:
                adType = AdType.VIDEO;
                break;
            case 2:
                adType = AdType.RICH_MEDIA_GENERIC;
                break;
            case 3:
                adType = AdType.STATIC_INTERSTITIAL;
                break;
            case 4:
                adType = AdType.STATIC_MED_RECT;
                break;
            case 5:
                adType = AdType.STATIC_BANNER;
                break;
            case 6:
                adType = AdType.RICH_MEDIA_MED_RECT;
                break;
            case 7:
                adType = AdType.RICH_MEDIA_BANNER;
                break;
            case 8:
                adType = AdType.RICH_MEDIA_INTERSTITIAL;
                break;
            case 9:
                adType = AdType.STATIC_INTERSTITIAL_LANDSCAPE;
                break;
            case 10:
                adType = AdType.RICH_MEDIA_INTERSTITIAL_LANDSCAPE;
                break;
            case 11:
                adType = AdType.TABLET_STATIC_INTERSTITIAL_LANDSCAPE;
                break;
            case 12:
                adType = AdType.TABLET_STATIC_INTERSTITIAL;
                break;
            case 13:
                adType = AdType.TABLET_RICH_MEDIA_INTERSTITIAL;
                break;
            case 14:
                adType = AdType.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE;
                break;
            case 15:
                adType = AdType.STATIC_LEADERBOARD;
                break;
            case 16:
                adType = AdType.STATIC_SKYSCRAPER;
                break;
            case 17:
                adType = AdType.RICH_MEDIA_LEADERBOARD;
                break;
            case 18:
                adType = AdType.RICH_MEDIA_SKYSCRAPER;
                break;
            case 19:
                adType = AdType.VIDEO_TABLET;
                break;
        }
        return adType;
    }

    /**
     * Used for request engines 1 and 4: only a request spec, with no response extraction schema.
     */
    private TemplateRenderSpec buildSolicitSchema(final JsonObject adTypeOb, final Map<String, String> strippedCodeMap) {
        final int requestEngine = adTypeOb.getInt("request-engine");
        final int renderEngine = adTypeOb.getInt("render-engine");
        final AdConfig2 requestSpec = buildRequest(adTypeOb.getObject("request"), adTypeOb);
        return new TemplateRenderSpec(requestEngine, renderEngine, requestSpec, strippedCodeMap);
    }

    /**
     * Used for request engine 2: holds two request/response pairs, the normal one and one read
     * from oauth-request and oauth-response, all four of which are read without a presence check.
     */
    private AlternateRenderSpec buildOAuthSchema(final JsonObject adTypeOb, final Map<String, String> strippedCodeMap) {
        final int requestEngine = adTypeOb.getInt("request-engine");
        final int renderEngine = adTypeOb.getInt("render-engine");
        final AdConfig2 requestSpec = buildRequest(adTypeOb.getObject("request"), adTypeOb);
        final AdSchema response = buildExpressions(adTypeOb.getObject("response"));
        final AdConfig2 oauthRequestSpec = buildRequest(adTypeOb.getObject("oauth-request"), adTypeOb);
        final AdSchema oauthResponse = buildExpressions(adTypeOb.getObject("oauth-response"));
        return new AlternateRenderSpec(requestEngine, renderEngine, requestSpec, response, oauthRequestSpec, oauthResponse, strippedCodeMap);
    }

    /**
     * Returns an empty map when reading or decoding throws an IOException; other exceptions, such
     * as those from JSON parsing, are not caught here. The input stream is closed even when
     * copying fails.
     */
    public Map<AdType, RenderSpec> parse(final InputStream toParse) {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
        final Set<Entry<AdType, RenderSpec>> parsedSchemas = new HashSet<Entry<AdType, RenderSpec>>();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        log.debug("SchemaParser.parse 1: " + stopWatch.getElapsedTime());
        try {
            try {
                StreamUtils.copy(toParse, baos);
                log.debug("SchemaParser.parse 2: " + stopWatch.getElapsedTime());
            } finally {
                toParse.close();
            }
            String schema = new String(baos.toByteArray(), "UTF-8");
            log.debug("SchemaParser.parse 3: " + stopWatch.getElapsedTime());

            log.debug("SchemaParser.parse 4: " + stopWatch.getElapsedTime());
            log.info("Full schema " + schema);
            final Map<String, String> strippedCodeMap = new HashMap<String, String>();
            // Block indexes 0 to 49 are tried. For each index only the first
            // <strippedN>...</strippedN> block is captured, matched lazily so it ends at the
            // nearest closing tag, but replace removes every identical copy of that text from the
            // schema. Example: {"a":1}<stripped3>x()</stripped3> leaves {"a":1} and stores x()
            // under strip3.
            for (int i = 0; i < 50; i++) {
                log.debug("SchemaParser.parse 5: " + stopWatch.getElapsedTime());
                final Pattern p = Pattern.compile("<stripped" + i + ">[\\s\\S]*?<\\/stripped" + i + ">");
                final Matcher matcher = p.matcher(schema);
                log.debug("SchemaParser.parse 6: " + stopWatch.getElapsedTime());
                if (matcher.find()) {
                    log.debug("SchemaParser.parse 7: " + stopWatch.getElapsedTime());
                    final String stripped = schema.substring(matcher.start(), matcher.end());
                    schema = schema.replace(stripped, "");
                    final String strippedCode = stripped.replace("<stripped" + i + ">", "").replace("</stripped" + i + ">", "");
                    log.info("stripped" + i + ":" + strippedCode);
                    strippedCodeMap.put("strip" + i, strippedCode);
                    log.debug("SchemaParser.parse 8: " + stopWatch.getElapsedTime());
                }
            }
            log.debug("SchemaParser.parse 9: " + stopWatch.getElapsedTime());

            // The blocks have to be removed before this point because the JSON parser sees only
            // the remaining text.
            final JsonObject schemasOb = new JsonObject(new JsonSource(schema));
            log.debug("SchemaParser.parse 10: " + stopWatch.getElapsedTime());
            // i counts from zero while the ad type id and JSON key are i + 1; the loop ends when
            // toAdType returns null, which happens at id 20.
            for (int i = 0; true; i++) {
                log.debug("SchemaParser.parse 11: " + stopWatch.getElapsedTime());
                AdType adType = toAdType(i + 1);
                log.debug("SchemaParser.parse 12: " + stopWatch.getElapsedTime());
                if (adType == null) {
                    break;
                }
                log.debug("SchemaParser.parse 13: " + stopWatch.getElapsedTime());

                final RenderSpec requestSchema;
                log.debug("SchemaParser.parse 14: " + stopWatch.getElapsedTime());
				if (schemasOb.has(String.valueOf(i + 1))) {
					log.debug("SchemaParser.parse 15: " + stopWatch.getElapsedTime());
					JsonObject adTypeOb = schemasOb.getObject(String.valueOf(i + 1));
					log.debug("SchemaParser.parse 16: " + stopWatch.getElapsedTime());
					// A redirect is followed one level only: the target object is used as is, even
					// if it has its own redirect field, and it supplies the request-engine and all
					// other fields.
					if (adTypeOb.has("redirect")) {
						adTypeOb = schemasOb.getObject(adTypeOb.getString("redirect"));
						log.debug("SchemaParser.parse 17: " + stopWatch.getElapsedTime());
					}
					log.debug("SchemaParser.parse 18: " + stopWatch.getElapsedTime());
					log.debug("AdTypeObject " + adTypeOb);
					final int requestEngine = adTypeOb.getInt("request-engine");
					log.debug("SchemaParser.parse 19: " + stopWatch.getElapsedTime());
					// An unknown engine value, like a missing id key, leaves that ad type out of
					// the result instead of failing.
					switch (requestEngine) {
					case 1:
						log.debug("derpderp SOLICIT_REQUEST_ENGINE ");
						requestSchema = buildSolicitSchema(adTypeOb, strippedCodeMap);
						break;
					case 2:
						log.debug("derpderp OAUTH_SOLICIT_REQUEST_ENGINE ");
						requestSchema = buildOAuthSchema(adTypeOb, strippedCodeMap);
						break;
					case 3:
						log.debug("derpderp JS_SOLICIT_REQUEST_ENGINE ");
						requestSchema = buildJsSchema(adTypeOb, strippedCodeMap);
						break;
					case 4:
						log.debug("derpderp REDIRECT_SOLICIT_REQUEST_ENGINE ");
						requestSchema = buildSolicitSchema(adTypeOb, strippedCodeMap);
						break;
					default:
						requestSchema = null;
						break;
					}
					log.debug("SchemaParser.parse 20: " + stopWatch.getElapsedTime());
				} else {
					requestSchema = null;
				}
				if (requestSchema != null) {
                    parsedSchemas.add(new AbstractMap.SimpleEntry<AdType, RenderSpec>(adType, requestSchema));
                }
            }
			log.debug("SchemaParser.parse 21: " + stopWatch.getElapsedTime());
			log.debug("DERPDERPDERP RETURN PARSED SCHEMAS");

            return new EntrySetMap(parsedSchemas);
        } catch (final IOException e) {
            log.error("failed to parse");
        }
        return new EntrySetMap(new HashSet<Entry<AdType, RenderSpec>>());
    }

    /**
     * A read-only map view over the entry set handed in: AbstractMap answers get and containsKey
     * by scanning the entries, and put throws UnsupportedOperationException. The set is held by
     * reference, not copied.
     */
    static class EntrySetMap extends AbstractMap<AdType, RenderSpec> implements Serializable {

        private final Set<Entry<AdType, RenderSpec>> entries;

        public EntrySetMap(final Set<Entry<AdType, RenderSpec>> entries) {
            this.entries = entries;
        }

        @Override
        public Set<Entry<AdType, RenderSpec>> entrySet() {
            return entries;
        }
    }
}
