/*
 * Checks that WebUtil.fetchBytes turns an HTTP 401 from a local loopback route into
 * UnauthorizedException. The server is stopped in a finally block because the expected exception
 * ends the test method.
 */
package welrenex;

import java.net.URL;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import loopback.LoopbackAdServer;

@RunWith(RobolectricTestRunner.class)
public class WebUtilTest {

    @Test(expected = UnauthorizedException.class)
    public void fetchingAnUnauthorizedAddressTellsOfIt() throws Exception {
        LoopbackAdServer server = LoopbackAdServer.start()
                .route("/private", request -> LoopbackAdServer.Response.text(401, "text/plain", "no"));
        try {
            WebUtil.fetchBytes(new URL(server.baseUrl() + "/private"), new HashMap<String, String>());
        } finally {
            server.stop();
        }
    }
}
