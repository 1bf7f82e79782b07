/*
 * Manages at most one HyperMxRequest at a time for a fixed set of IDs: createRequest builds it,
 * setActivity starts it, and reset or showAd drops it. All methods but hasFailed lock on the
 * session. Callers see the request only through hasFailed and isAdAvailable.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperMxSession {

	private static final Logger LOG = LoggerFactory.getLogger(HyperMxSession.class);
	private final Map<String, String> params;
	private Activity activity;
	public HyperMxRequest request;
	private boolean failed = false;
	private final Context context;
	private final String distributorId;
	private final String propertyId;
	private final String userId;


	public HyperMxSession(Context context, String distributorId, String propertyId, String userId,
			Map<String, String> params) {
		this.context = context;
		this.distributorId = distributorId;
		this.propertyId = propertyId;
		this.userId = userId;
		this.params = params;
	}

	/**
	 * The request is dropped after showing, so a second showAd does nothing and isAdAvailable
	 * turns false.
	 */
	public void showAd(Activity activity) {
		synchronized (this) {
			if (request != null) {
				request.showAd(activity);
				request = null;
			}
		}
	}

	public void setListener(HyperMxSessionListener listener) {
		synchronized (this) {
			if (request != null) {
				request.setSessionListener(listener);
			}
		}
	}

	/**
	 * Returns false while there is no request.
	 */
	public boolean hasFailed() {
		return request != null ? request.hasFailed() : false;
	}

	/**
	 * Does nothing while a request exists. With a known activity the request starts at once;
	 * otherwise it waits for setActivity.
	 */
	public void createRequest() {
		synchronized (this) {
			if (request == null && !failed) {
				request = new HyperMxRequest(context, distributorId, propertyId, userId, params);

				if (activity != null) {
					request.requestAd(activity);
				}
			}
		}
	}

	public void setActivity(Activity actvty) {
		synchronized (this) {
			activity = actvty;

			if (request != null) {
				request.requestAd(activity);
			}
		}
	}

	public void reset() {
		synchronized (this) {
			if (request != null) {
				request = null;
			}
		}
	}

	public boolean isAdAvailable() {
		synchronized (this) {
			return request != null ? request.isAdLoaded() : false;
		}
	}

	public interface HyperMxSessionListener {}
}
