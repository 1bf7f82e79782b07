/*
 * Satisfies the AdRequestHandler contract without doing any ad work. The constructor discards
 * every argument, the show, bind and loader calls are ignored, and no state is kept between calls.
 * Only skip and failure events leave a trace, as debug log lines.
 */
package welrenex;

import android.content.Context;
import android.view.ViewGroup;

import com.welrenex.android.AdEventsListener;
import com.welrenex.android.nativeads.WelreNexNativeViewBinder;
import com.welrenex.postitial.loader.LoadedAd;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOpAdListener implements AdRequestHandler {

	private static final Logger log = LoggerFactory.getLogger(NoOpAdListener.class);

	/**
	 * None of the arguments are stored, so no getter can reflect what a caller passed in here.
	 */
	public NoOpAdListener(final ContextProvider context, final Context context1, final String adUnitId, final AdEventsListener adEventsListener, final Map<String, String> extraStoredMap, final WelreNexNativeViewBinder binder, final Runnable adDismiss) { }

	@Override public void onAdReady() { }
	public void bindView(ViewGroup contentView) { }

	@Override public void showAd(LoadedAd loadedAd) { }

	@Override public void onAdSkipped(LoadedAd3 adPrime) {
		log.debug("ad was skipped");
	}

	/**
	 * Nothing is kept, so getLoader still returns null after a loader has been set.
	 */
	@Override public void setLoader(AdLoadTask error) { }
	@Override public AdLoadTask getLoader() { return null; }
	/**
	 * Returns an empty string, while getPlacement, getExtras and getLoader return null. Callers
	 * must handle both.
	 */
	@Override public String getApiKey() { return ""; }
	@Override public String getPlacement() { return null; }
	/**
	 * Reports interstitial whatever the construction arguments were.
	 */
	@Override public PlacementType getPlacementType() { return PlacementType.INTERSTITIAL; }

	@Override
	public Map<String, String> getExtras() {
		return null;
	}

	@Override
	public void onAdFailed() {
		log.debug("coulnd't load ad");
	}

}
