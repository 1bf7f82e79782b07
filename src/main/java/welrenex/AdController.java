/*
 * Keeps the ad in step with Activity pauses and resumes. load() builds the ad and starts loading
 * at once only when an activity is already known; otherwise the next onResume starts it. onResume
 * and onPause pass the activity, or null, to the ad's loadAd, so loading follows the foreground.
 * While closed is true, load() creates nothing.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds at most one AdMobFullScreenAd. showAd, reset and destroy drop it, and the next load() creates a
 * fresh one.
 */
public class AdController {
	private final static Logger log = LoggerFactory.getLogger(AdController.class);
	public AdMobFullScreenAd ad;
	private Activity activity;
	private final Map<String, String> params;
	private final boolean testMode;
	private final Context context;
	private boolean closed;
	private final String adUnitId;
	public AdController(Context context,String adUnitId,boolean testMode,Map<String, String> params) {
		this.context = context;
		this.adUnitId = adUnitId;
		this.testMode = testMode;
		this.params = params;
	}

	public void showAd(Activity activity) {
		synchronized(this) {
			if(ad!=null){
				ad.show(activity);
				// Clearing the reference makes a second showAd do nothing until load() builds a
				// new ad.
				ad = null;
			}
		}
	}

	public void setListener(AdCallback adCallback) {
		synchronized(this) {
			if(ad!=null){
				ad.setListener(adCallback);
			}
		}
	}

	public boolean isFailed() {
		// With no ad held this reports false, so a missing ad does not count as failed.
		if(ad!=null){
			return ad.isFailed();
		}
		return false;
	}
	
	public void load(){
		synchronized(this) {
			if(ad==null&&!closed){
				ad = new AdMobFullScreenAd(context, adUnitId, testMode, params);
				// With no known activity the new ad stays idle until onResume calls loadAd on it.
				if(this.activity!=null){
					ad.loadAd(activity);
				}
			}
		}
	}
	
	
	public void onResume(Activity activity){
		synchronized(this) {
			this.activity = activity;
			if(ad!=null){
				ad.loadAd(activity);
			}
		}
	}
	
	public void destroy(){
		synchronized(this) {
			if(ad!=null){
				// destroy releases the ad's own resources first. reset, below, only forgets the
				// reference.
				ad.destroy();				
				ad = null;
			}
		}
	}
	
	public void reset(){
		synchronized(this) {
			if(ad!=null){
				ad = null;
			}
		}
	}
	
	public void onPause(){
		synchronized(this) {
			this.activity=null;
			if(ad!=null){
				// A null activity makes AdMobFullScreenAd only post a pause for a rewarded video.
				ad.loadAd(null);
			}
		}
	}

	public boolean isLoaded() {
		synchronized(this) {
			if(ad!=null){
				return ad.isLoaded();
			}
			return false;
		}
	}
	

	/**
	 * These callbacks reach an ad only through setListener, which does nothing when no ad is held,
	 * so it must follow load(). onClosed reports whether the ad was skipped.
	 */
	public interface AdCallback{
        void onFinished();
        void onClosed(boolean skipped);
        void onOpened();
	}
}
