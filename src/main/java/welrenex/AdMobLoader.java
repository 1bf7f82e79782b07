/*
 * Turns an ad request into an AdMobAd or an EmptyAd. It reads the current placement's parameters
 * and returns early when AdMob cannot load. Otherwise it starts an AdController on the stored
 * activity and waits for the load to succeed, fail or time out. Every failure, including any
 * exception, ends in an EmptyAd.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads one AdMob interstitial, or a rewarded video when ADMOB_AD_TYPE is REWARDED, by blocking
 * the calling thread while it polls the AdController. The placement's name holds
 * ADMOB_AD_UNIT_ID (required), TEST_MODE, SKIP_VERSIONS_LESS_THAN, LOAD_TIMEOUT_MS (default
 * 3500) and NOT_EXPIRING_AD. AdMob loads only with an Activity.
 */
public class AdMobLoader implements AdLoader {
	private static final Logger log = LoggerFactory.getLogger(AdMobLoader.class);
	/**
	 * Static and read or written only under the class lock, so every loader sees the activity set
	 * last; while it is null, every load returns EmptyAd.
	 */
	private static Activity activity;
	private final Context context;
	private final AppEnvironment env;
	private final AdRequestSourceProvider config;

	public AdMobLoader(Context context, AppEnvironment env, AdRequestSourceProvider config) {
		this.context = context;
		this.env = env;
		this.config = config;
	}

	public static synchronized void setActivity(Activity setActivity) {
		activity = setActivity;
	}

	private static synchronized Activity getActivity() {
		return activity;
	}

	@Override
	public Ad loadAd(AdType adType, Map<String, String> headers) {
		try {
			// The parameters are parsed from the placement's name on each call, so a placement
			// changed in the session state takes effect at the next load.
			Map<String, String> params = HighlanderProvider.parseParams(config.getRequestStream().get().getName());
			String adUnitId = params.get("ADMOB_AD_UNIT_ID");
			String skip = params.get("SKIP_VERSIONS_LESS_THAN");
			Activity current = getActivity();
			// Example: SKIP_VERSIONS_LESS_THAN "21" on API level 19 returns EmptyAd. A non-numeric
			// value throws, and the catch below also returns EmptyAd.
			if (adUnitId == null || current == null || (skip != null && Build.VERSION.SDK_INT < Integer.parseInt(skip))) {
				log.debug("no ad unit id, activity or API level " + adUnitId + " " + current);
				return new EmptyAd() {
				};
			}
			switch (adType) {
			case VIDEO:
			case VIDEO_TABLET:
			case STATIC_INTERSTITIAL:
				// The request headers (user data among them) reach the targeting and the ad's
				// properties; the placement's keys win.
				Map<String, String> adParams = new HashMap<String, String>(headers);
				adParams.putAll(params);
				AdController controller = new AdController(context, adUnitId, "true".equalsIgnoreCase(params.get("TEST_MODE")), adParams);
				controller.load();
				controller.onResume(current);
				// With the default 3500 ms and 100 ms sleeps, the loop checks about 35 times. The
				// test is strictly greater, so the loop gives up at the first check past 3500 ms.
				// A non-numeric value throws into the catch.
				long timeout = params.containsKey("LOAD_TIMEOUT_MS") ? Long.parseLong(params.get("LOAD_TIMEOUT_MS")) : 3500;
				StopWatch sw = new StopWatch();
				sw.start();
				while (!controller.isLoaded()) {
					if (controller.isFailed() || sw.getElapsedTime() > timeout) {
						controller.destroy();
						return new EmptyAd() {
						};
					}
					Thread.sleep(100);
				}
				// The load time is taken after the wait, so it marks when loading finished rather
				// than when it began.
				return new AdMobAd(System.currentTimeMillis(), controller, new AdContainer(env, new FrameLayout(context)), adParams);
			// Other ad types return EmptyAd without creating a controller.
			default:
				break;
			}
		} catch (Throwable t) {
			log.error("ERROR: ", t);
		}
		return new EmptyAd() {
		};
	}
}
