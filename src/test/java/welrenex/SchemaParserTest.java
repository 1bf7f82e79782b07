/*
 * Feeds SchemaParser a JSON schema of numbered entries followed by a stripped code block, then
 * checks the map from AdType to RenderSpec that comes back. The request helper builds a GET
 * request that repeats the header H. EXPRESSIONS holds one extraction rule with a default value
 * and start and end markers. The assertions cover the template body built from a payload, request
 * properties, OAuth request and response, header handling, marker-bounded extraction, and which
 * entries produce no spec.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchemaParserTest {

    private static String request(String url, String extra) {
        // H is given twice so the test can check that the later value, "last", is the one kept.
        return "{\"url\":\"" + url + "\",\"body\":\"\",\"method\":\"GET\",\"headers\":[[\"H\",\"{X}\"],[\"H\",\"last\"]]" + extra + "}";
    }

    /**
     * The rule captures the word characters after "src=". Matching is limited to the text between
     * <b> and </b>, and "none" is returned when nothing matches there.
     */
    private static final String EXPRESSIONS = "{\"expressions\":[{\"key\":\"URL_PROPERTY\",\"expression\":\"src=(\\\\w+)\","
            + "\"default\":\"none\",\"expressionStart\":\"<b>\",\"expressionEnd\":\"</b>\"}]}";

    @Test
    public void eachRequestEngineGetsItsSpec() throws Exception {
        // Seven entries go in and five specs come out, so two entries yield nothing. Entry 4 only
        // redirects to entry 3, and entry 6 names request engine 9.
        String schema = "{"
                + "\"1\":{\"request-engine\":1,\"render-engine\":1,\"request\":{\"url\":\"http://s/1\",\"body\":\"JSON:payload\","
                + "\"method\":\"POST\",\"headers\":[],\"properties\":[[\"CLOSE_URL\",\"http://close\"]]},\"payload\":{\"cv\":\"{BUILD_CV}\"}},"
                + "\"2\":{\"request-engine\":2,\"render-engine\":4,\"request\":" + request("http://s/2", "")
                + ",\"response\":" + EXPRESSIONS + ",\"oauth-request\":" + request("http://s/token", "")
                + ",\"oauth-response\":{\"expressions\":[{\"key\":\"TOKEN\",\"expression\":\"t=(\\\\w+)\",\"default\":\"\"}]}},"
                + "\"3\":{\"request-engine\":3,\"render-engine\":3,\"request\":" + request("http://s/3", "") + ",\"response\":" + EXPRESSIONS + "},"
                + "\"4\":{\"redirect\":\"3\"},"
                + "\"5\":{\"request-engine\":4,\"render-engine\":2,\"request\":" + request("http://s/5", "") + "},"
                + "\"6\":{\"request-engine\":9,\"render-engine\":1,\"request\":" + request("http://s/6", "") + "},"
                + "\"20\":{\"request-engine\":1,\"render-engine\":1,\"request\":" + request("http://s/20", "") + "}"
                + "}<stripped0>var a = {};\n</stripped0>";

        // parse reads an InputStream, so the schema is handed over as UTF-8 bytes.
        Map<AdType, RenderSpec> specs = new SchemaParser().parse(new ByteArrayInputStream(schema.getBytes(StandardCharsets.UTF_8)));

        assertEquals(5, specs.size());
        RenderSpec solicit = specs.get(AdType.VIDEO);
        assertTrue(solicit instanceof TemplateRenderSpec);
        assertEquals(1, solicit.getRenderEngine());
        // The body "JSON:payload" is replaced by the entry's payload object as JSON text, with the
        // {BUILD_CV} placeholder left unexpanded.
        assertEquals("{\"cv\":\"{BUILD_CV}\"}", solicit.getRequest().getBody());
        assertEquals("POST", solicit.getRequest().getMethod());
        assertEquals("http://close", solicit.getRequest().getProperties().get("CLOSE_URL"));
        assertNull(solicit.getResponse());
        // The block after the JSON is kept by name: its content "var a = {};\n" is stored under
        // "strip0".
        assertEquals("var a = {};\n", solicit.getStrippedCode().get("strip0"));

        AlternateRenderSpec token = (AlternateRenderSpec) specs.get(AdType.RICH_MEDIA_GENERIC);
        assertEquals("http://s/token", token.getOauthRequest().getUrl());
        // The OAuth response rule has an empty default; in "x t=abc y" it captures "abc".
        assertEquals("abc", token.getOauthResponse().extract("x t=abc y").get("TOKEN"));
        assertEquals("last", token.getRequest().getHeaders().get("H"));

        RenderSpec script = specs.get(AdType.STATIC_INTERSTITIAL);
        // Text outside the markers is ignored: "src=out <b>src=in</b>" gives "in", while plain
        // "src=out" has no marked part and falls back to "none".
        assertEquals("in", script.getResponse().extract("src=out <b>src=in</b>").get("URL_PROPERTY"));
        assertEquals("none", script.getResponse().extract("src=out").get("URL_PROPERTY"));
        assertEquals("http://s/3", specs.get(AdType.STATIC_MED_RECT).getRequest().getUrl());

        RenderSpec redirect = specs.get(AdType.STATIC_BANNER);
        assertNull(redirect.getResponse());
        assertFalse(specs.containsKey(AdType.RICH_MEDIA_MED_RECT));
    }
}
