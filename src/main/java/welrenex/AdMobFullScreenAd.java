/*
 * Runs one AdMob full-screen ad through a single load and any number of shows. loadAd reads the ad
 * type from params, builds the ad and posts its request to the main looper. SDK listeners then set
 * the loaded and failed flags, which callers read through isLoaded and isFailed. The same
 * listeners turn open, close, reward and leave-app events into calls on the
 * AdController.AdCallback given to setListener. AdRequestTargeting fills each request from the
 * same params and context, and test mode adds a hashed device id.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one AdMob ad, created on the first loadAd call that passes the guard. Params key
 * "ADMOB_AD_TYPE" equal to "REWARDED" selects a rewarded video; any other value, or none, selects
 * an interstitial.
 */
public class AdMobFullScreenAd {
	private final static Logger log = LoggerFactory.getLogger(AdMobFullScreenAd.class);
	/**
	 * Starts as a callback that does nothing, so events arriving before setListener are dropped.
	 * setListener may replace it with null, which is why every call site checks for null.
	 */
	private AdController.AdCallback listener = new AdController.AdCallback(){
        @Override
        public void onFinished() {}

        @Override
        public void onClosed(boolean reset) {}

        @Override
        public void onOpened() {}
    };
	/**
	 * When true, both request builders add this device's hashed id as a test device.
	 */
	private final boolean testMode;
	/**
	 * A null id makes loadAd return before loading. The interstitial receives the id through
	 * setAdUnitId, and the rewarded video receives it with each loadAd call.
	 */
	private final String adUnitId;
	private final Context context;
	/**
	 * Kept by reference without a copy, so the ad type and every targeting value are read from the
	 * map as it is at load time.
	 */
	private final Map<String, String> params;
	/**
	 * Created only in the interstitial branch of loadAd, on the calling thread. Because
	 * loadStarted lets only one branch run, at most one of the two ad fields is ever set by this
	 * class.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Assigned only inside the task posted by loadAd's rewarded branch; destroy and the pause in
	 * loadAd act on it only once it is non-null.
	 */
	private RewardedVideoAd rewardedVideoAd;
	/**
	 * Both flags are set by the rewarded listener and by the interstitial AdListener. They are
	 * never reset, so one instance reports a single load outcome.
	 */
	private boolean loaded;
	private boolean failed;
	/**
	 * Set when loadAd starts a load, before the rewarded branch's posted task creates its ad.
	 */
	private boolean loadStarted;
	
	/**
	 * Only stores its arguments; nothing is created or requested until loadAd.
	 */
	public AdMobFullScreenAd(Context context,String adUnitId,boolean testMode,Map<String, String> params) {
		this.params = params;
		this.testMode = testMode;
		this.context = context;
		this.adUnitId = adUnitId;
	}
	
	/**
	 * Gives lowercase hex of the MD5 of the string's default-charset bytes: 16 bytes become 32
	 * characters. Returns "" if MD5 is unavailable. A null argument throws NullPointerException.
	 */
	public final static String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	            // The mask keeps negative bytes from sign-extending. Byte -1 gives "ff" rather
	            // than "ffffffff", and byte 10 gives "a", which the loop pads to "0a".
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) {
	    }
	    return "";
	}
	
	
	
	/**
	 * Runs from the task that loadAd posts, so the request is built on the main looper. It goes to
	 * the interstitial created in loadAd, and the result arrives through the AdListener attached
	 * there.
	 */
	private void loadInterstitial(){
        AdRequest.Builder request = new AdRequest.Builder();
        AdRequestTargeting.applyTargeting(request,params);
        AdRequestTargeting.applyKeywords(request,params);
        AdRequestTargeting.applyExtras(request,params);
        AdRequestTargeting.applyContextExtras(context,request,params);
        if(testMode){
        	String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        	// The test device id is the uppercased MD5 hex of ANDROID_ID. loadRewardedVideo
        	// derives it the same way.
        	String deviceId = md5(android_id).toUpperCase();
        	request.addTestDevice(deviceId);
        }
        AdRequest ar = request.build();
        // The call returns at once; the outcome comes later through onAdLoaded or
        // onAdFailedToLoad.
        interstitialAd.loadAd(ar);
    }


	
	/**
	 * Always called from inside the posted rewarded task, after rewardedVideoAd has been assigned.
	 */
	private void loadRewardedVideo(){
		AdRequest.Builder request = new AdRequest.Builder();
        AdRequestTargeting.applyTargeting(request,params);
        AdRequestTargeting.applyKeywords(request,params);
        AdRequestTargeting.applyExtras(request,params);
        AdRequestTargeting.applyContextExtras(context,request,params);
        Bundle bundle = new Bundle();
        // This extra goes only to the AdMob adapter and only on the rewarded request;
        // loadInterstitial sets no such bundle.
        bundle.putBoolean("_noRefresh", true);
        request.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        if(testMode){
        	String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        	String deviceId = md5(android_id).toUpperCase();
        	request.addTestDevice(deviceId);
        }
        AdRequest ar = request.build();
        // Unlike the interstitial, the rewarded video receives the ad unit id with each request
        // rather than as a stored setting.
        rewardedVideoAd.loadAd(adUnitId, ar);
	}
	
	/**
	 * The destroy is posted to the main looper, so it runs after this method returns.
	 */
	private void destroyRewardedVideo(){
		if(rewardedVideoAd!=null){
			new MainHandler(Looper.getMainLooper()).post(new Runnable(){

				@Override
				public void run() {
					rewardedVideoAd.destroy(context);
				}
				
			});
			
		}
	}
	
	
	/**
	 * Only the rewarded video is torn down; an existing interstitial and the loaded and failed
	 * flags stay as they are.
	 */
	public void destroy(){
		destroyRewardedVideo();
		
	}
	
	
	
	
	/**
	 * Loads at most once. If there is no activity or ad unit id, or a load has already started, the
	 * only action is to post a pause for an existing rewarded video. A later call, with or without
	 * an activity, never starts a new load.
	 */
	public void loadAd(final Activity activity){
		// Every task below goes to the main looper, whatever thread loadAd is called on.
		Handler h = new MainHandler(Looper.getMainLooper());
		if(activity==null||adUnitId==null||loadStarted){
			if(rewardedVideoAd!=null){
				h.post(new Runnable(){

					@Override
					public void run() {
						rewardedVideoAd.pause(context);
					}
					
				});
				
			}
			return;
		}
		// Set on the calling thread before anything is posted, so a second call made before the
		// posted task runs still stops at the guard.
		loadStarted = true;
		// In the rewarded branch even the instance is created inside the posted task.
		// rewardedVideoAd stays null until that task runs, and show() does nothing in that window.
		if("REWARDED".equals(params.get("ADMOB_AD_TYPE"))){
			h.post(new Runnable(){

				@Override
				public void run() {
					// The instance comes from the application context; the activity itself is
					// passed only to resume.
					rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity.getApplicationContext());
					rewardedVideoAd.resume(activity);
					
					// The listener is attached before loadRewardedVideo runs, so no load callback
					// can arrive before it is in place.
					rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener(){
						@Override
						public void onRewarded(RewardItem reward) {
							// A reward reports onClosed(false) with no onFinished. Closing or
							// leaving the app reports onClosed(true) and then onFinished.
							if(listener!=null){
								listener.onClosed(false);
							}
						}

						@Override
						public void onRewardedVideoAdClosed() {
							if(listener!=null){
								listener.onClosed(true);
								listener.onFinished();
							}
							
						}

						@Override
						public void onRewardedVideoAdFailedToLoad(int arg0) {
							// Only the flag changes; the callback is never told of a load failure.
							failed = true;
						}

						@Override
						public void onRewardedVideoAdLeftApplication() {
							if(listener!=null){
								listener.onClosed(true);
								listener.onFinished();
							}
						}

						@Override
						public void onRewardedVideoAdLoaded() {
							// Success is likewise only recorded here and never pushed to the
							// callback.
							loaded = true;
						}

						@Override
						public void onRewardedVideoAdOpened() {
							if(listener!=null){
								// Both opened and started call onOpened, so the listener can see
								// it twice for one video.
								listener.onOpened();
							}
						}

						@Override
						public void onRewardedVideoStarted() {
							if(listener!=null){
								listener.onOpened();
							}
						}
					});
					loadRewardedVideo();
				}
				
			});
			
		}else{
			// The interstitial is built on the calling thread; only the request itself is posted
			// to the main looper.
			interstitialAd = new InterstitialAd(activity.getApplicationContext());
			// Must be set before the posted loadInterstitial builds and sends its request.
			interstitialAd.setAdUnitId(adUnitId);
			// Forwards reward events the way the rewarded branch does. Its load callbacks leave
			// the flags alone; the AdListener below sets them for interstitials.
			interstitialAd.setRewardedVideoAdListener(new RewardedVideoAdListener(){
				@Override
				public void onRewarded(RewardItem arg0) {
					if(listener!=null){
						listener.onClosed(false);
					}
					
				}

				@Override
				public void onRewardedVideoAdClosed() {
					if(listener!=null){
						listener.onClosed(true);
						listener.onFinished();
					}
					
				}

				@Override
				public void onRewardedVideoAdFailedToLoad(int arg0) {
					
				}

				@Override
				public void onRewardedVideoAdLeftApplication() {
					if(listener!=null){
						listener.onClosed(true);
						listener.onFinished();
					}
					
				}

				@Override
				public void onRewardedVideoAdLoaded() {
					
				}

				@Override
				public void onRewardedVideoAdOpened() {
					if(listener!=null){
						listener.onOpened();
					}
					
				}

				@Override
				public void onRewardedVideoStarted() {
					if(listener!=null){
						listener.onOpened();
					}
					
				}
				
			});
			// Attached before the request is posted, so the load outcome always reaches this
			// listener.
			interstitialAd.setAdListener(new AdListener(){
				
				// A close reports onClosed(true) followed by onFinished, the same pair the
				// rewarded close reports.
				public void onAdClosed() {
					if(listener!=null){
						listener.onClosed(true);
						listener.onFinished();
					}
				};

				
				public void onAdFailedToLoad(int errorCode) {
					// The base AdListener behaviour runs first, and the flag is set afterwards.
					super.onAdFailedToLoad(errorCode);
					// The interstitial outcome sets the same flags as the rewarded one, so isFailed
					// and isLoaded work for either type.
					failed = true;
				};

				
				public void onAdLeftApplication() {
					super.onAdLeftApplication();
					if(listener!=null){
						listener.onClosed(true);
						listener.onFinished();
					}
				};

				
				public void onAdLoaded() {
					super.onAdLoaded();
					loaded = true;
				};

				
				// For interstitials, opening does not notify the listener; only closing and
				// leaving the app do.
				public void onAdOpened() {
					super.onAdOpened();
				};
				
				
			});
			
			// Only the request goes through the handler; both listeners are already attached when
			// it runs.
			h.post(new Runnable(){
	
				@Override
				public void run() {
					loadInterstitial();
				}
				
			});
			
		}
	}

	/**
	 * May be called before or after loadAd; only events arriving after the call reach the new
	 * callback.
	 */
	public void setListener(AdController.AdCallback listener) {
		this.listener = listener;
	}

	/**
	 * If both ads exist, the interstitial wins. Showing runs on the given activity's UI thread,
	 * and nothing happens when neither ad exists.
	 */
	public void show(Activity activity) {
		if(interstitialAd!=null){
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					interstitialAd.show();				
				}
				
			});
			
			
		}else if(rewardedVideoAd!=null){
			activity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					rewardedVideoAd.show();				
				}
				
			});
			
		}
		
		
	}

	/**
	 * Both isLoaded and isFailed return false while no load has started or while one is still
	 * running.
	 */
	public boolean isLoaded() {
		return this.loaded;
	}

	public boolean isFailed() {
		return failed;
	}

}
