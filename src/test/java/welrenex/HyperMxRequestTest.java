/*
 * Drives HyperMxRequest against a loopback offer server. setUp starts the server with one route
 * that answers with offers and one that answers with none, and builds a Robolectric activity. The
 * request helper points DraraTixHelper at a route, starts a request and pumps the main looper
 * until the request has loaded, has failed or five seconds have passed. One test checks that
 * loaded offers appear as rows of an alert dialog. The other checks that an empty answer or a
 * distributor id the service does not serve fails the request.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.draratix.android.sdk.DraraTixHelper;

import loopback.DraratixOfferService;
import loopback.LoopbackAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HyperMxRequestTest {

    private LoopbackAdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = LoopbackAdServer.start()
                .route("/offers", new DraratixOfferService("distributor-1", 2000, 600))
                .route("/no-offers", new DraratixOfferService("distributor-1"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Requests offers from the given path and waits until the request has an outcome. */
    private HyperMxRequest request(String path, String distributorId) throws InterruptedException {
        DraraTixHelper.setOfferUrl(server.baseUrl() + path);
        HyperMxRequest request = new HyperMxRequest(activity, distributorId, "Some Property", "user-1", new HashMap<String, String>());
        request.requestAd(activity);
        long deadline = System.currentTimeMillis() + 5000;
        // The loop stops at whichever comes first: loaded, failed or the deadline. After a timeout
        // the request comes back with neither flag set, so the caller's assertions fail rather
        // than hang.
        while (!request.isAdLoaded() && !request.hasFailed() && System.currentTimeMillis() < deadline) {
            // Idling runs whatever has been posted to the main looper, so results delivered there
            // can set the flags. The short sleep lets work on other threads move on between
            // passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return request;
    }

    @Test
    public void offersArriveAndAreShown() throws Exception {
        HyperMxRequest request = request("/offers", "distributor-1");
        assertTrue(request.isAdLoaded());
        assertFalse(request.hasFailed());

        request.showAd(activity);
        // The looper is idled so that any work showAd posted to the main thread has run before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Some Property: 10 tester's magic tokens", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Some Property: 3 tester's magic tokens", dialog.getListView().getAdapter().getItem(1));
    }

    @Test
    public void noOffersOrAnErrorFailTheRequest() throws Exception {
        HyperMxRequest none = request("/no-offers", "distributor-1");
        assertTrue(none.hasFailed());
        assertFalse(none.isAdLoaded());

        HyperMxRequest refused = request("/offers", "distributor-2");
        assertTrue(refused.hasFailed());
        assertFalse(refused.isAdLoaded());
        // Each of the two calls reached the server exactly once. So the distributor-2 failure
        // comes from the server's answer, not from a check made before sending.
        assertEquals(2, server.requests().size());
    }
}
