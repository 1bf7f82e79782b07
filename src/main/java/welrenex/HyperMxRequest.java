/*
 * Makes one offer request through the SDK and reports its outcome as flags. requestAd posts the
 * SDK setup to the main thread once per object. The SDK's listener then sets offersAvailable or
 * failed, which the session and adapter poll. showAd displays the prepared presentation on the UI
 * thread, and only after offers were reported.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.DraraTixPresentation;
import com.draratix.android.sdk.DraraTixReward;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.OnOffersAvailableResponseListener;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperMxRequest {

	private final String distributorId;
	private final String propertyId;
	private final Context context;
	private final Map<String, String> params;
	private final String userId;

	private DraraTixPresentation presentation;
	/**
	 * These are volatile because SDK callbacks write them while the adapter's polling loop reads
	 * them, possibly on another thread.
	 */
	private volatile boolean offersAvailable = false;
	private volatile boolean failed = false;
	/**
	 * Set before posting, so the repeat calls that come from both createRequest and setActivity do
	 * not prepare twice.
	 */
	private boolean requested = false;
	private HyperMxSession.HyperMxSessionListener sessionListener = new HyperMxSession.HyperMxSessionListener() {
	};

	private static final Logger LOG = LoggerFactory.getLogger(HyperMxRequest.class);

	public HyperMxRequest(Context context, String distributorId, String propertyId, String userId, Map<String, String> params) {
		this.params = params;
		this.context = context;
		this.distributorId = distributorId;
		this.propertyId = propertyId;
		this.userId = userId;
	}

	/**
	 * Sets up the SDK singleton with the activity and IDs and installs one reward. It then
	 * prepares the presentation, creating it only on the first call for this request.
	 */
	private void prepare(final Activity activity, final String distributorId, final String propertyId, final String userId,
			final OnOffersAvailableResponseListener offersListener) {
		DraraTixHelper.getInstance(activity, distributorId, propertyId, userId);

		DraraTixReward reward = new DraraTixReward(new Long(0), new Float(0.005), 100000, "tester's magic tokens");
		DraraTixReward[] rewards = {reward};

		DraraTixHelper.getInstance().setRewards(rewards);
		if (presentation == null) {
			presentation = new DraraTixPresentation();
		}

		presentation.prepare(offersListener);
	}

	/**
	 * Prepares a HyperMX presentation on the main thread; only the first call per request does anything.
	 */
	public void requestAd(final Activity activity) {

		Handler handler = new MainHandler(Looper.getMainLooper());

		// With no activity or a missing ID, nothing is posted and neither flag is set, so the
		// adapter's poll ends by timeout. requested stays false, so a later call can still start
		// the request.
		if (activity != null && distributorId != null && propertyId != null && !requested) {
			requested = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					LOG.debug("starting hypermx request");
					OnOffersAvailableResponseListener offersListener = new OnOffersAvailableResponseListener() {
						@Override
						public void onNoOffersAvailable(OffersAvailableResponse offersAvailableResponse) {
							// No offers and an error are both reported as failed.
							failed = true;
						}

						@Override
						public void onOffersAvailable(OffersAvailableResponse offersAvailableResponse) {
							offersAvailable = true;
						}

						@Override
						public void onError(int error, Exception ex) {
							failed = true;
						}
					};
					prepare(activity, distributorId, propertyId, userId, offersListener);
				}
			});
		}
	}

	public void setSessionListener(HyperMxSession.HyperMxSessionListener listener) {
		sessionListener = listener;
	}

	public boolean isAdLoaded() {
		return offersAvailable;
	}

	/**
	 * Does nothing until offers were reported. presentation is set by then, because the flag is
	 * only set by the listener passed to it.
	 */
	public void showAd(final Activity activity) {

		Log.d("HyperMX", "hyperMX ShowAd() Called");
		if (offersAvailable) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("HyperMX", "hyperMX.showAd() internal called with adLoaded");
					presentation.show(activity);
				}
			});
		}
	}

	public boolean hasFailed() {
		return failed;
	}
}
