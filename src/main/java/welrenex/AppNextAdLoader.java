/*
 * Reads ad settings from the name of the current request stream and decides whether an ad can be
 * served; every path, including any error, returns an EmptyAd. parseParams turns the settings
 * string into key/value pairs. The static setActivity records the foreground activity and pushes
 * it to each ActivityAwareAd still reachable from activeHolders. loadAd returns early when the SDK
 * level is below the minimum or the app id is missing.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppNextAdLoader implements AdLoader{
	private final AppEnvironment env;
	
	private final AdRequestSourceProvider adRuntime;
	private static final Logger log = LoggerFactory.getLogger(AppNextAdLoader.class);
	private final static Object lock = new Object();
	private static Activity currentActivity;
	/**
	 * Weak references let registered ads be garbage collected. setActivity removes the cleared
	 * references.
	 */
	public static Set<WeakReference<ActivityAwareAd>> activeHolders = new HashSet<WeakReference<ActivityAwareAd>>();
	private final Context context;
	private static Map<String, String> parseParams(String params){
		log.info("parsing params "+params);
		Map<String, String> _params = new HashMap<String, String>();
		// Example: "APPNEXT_APP_ID=abc;TEST_MODE=true" yields two entries, and a segment without
		// '=' is skipped. A repeated key keeps its last value. A segment "k=" splits to one
		// element, so reading index 1 throws.
		String[] split = params.split(";");
		for(String kv:split){
			if(kv.contains("=")){
				String[] split2 = kv.split("=");
				String key = split2[0];
				String value = split2[1];
				_params.put(key, value);
				log.debug("key = "+key);
				log.debug("value = "+value);
			}
		}
		return _params;
	}


	public static void setActivity(Activity activity) {
    	// Locks are taken in the order class, then lock, then activeHolders. Other code that takes
    	// them should keep this order.
    	synchronized(AppNextAdLoader.class){
    		synchronized(lock){
    			
    			currentActivity = activity;
    			synchronized(activeHolders){
    				// Cleared references are gathered first and removed after the loop, because
    				// removing from a HashSet while iterating it throws
    				// ConcurrentModificationException.
    				Set<WeakReference<ActivityAwareAd>> holdersToRemove = new HashSet<WeakReference<ActivityAwareAd>>();
    				for(WeakReference<ActivityAwareAd> holderRef:activeHolders){
    					ActivityAwareAd hold = holderRef.get();
    					if(hold==null){
    						holdersToRemove.add(holderRef);
    					}else{
    						// A non-null activity resumes each live ad, and null pauses it.
    						if(activity!=null&&hold!=null){
    							hold.onResume(activity);
    						}else{
    							log.debug("YuMe activity null");
    							if(hold!=null){
    								hold.onPause();
    							}
    						}
    					}					
    				}
    				activeHolders.removeAll(holdersToRemove);
    			}
    		}
		}
	}
	
	
	


	public AppNextAdLoader(Context context,AppEnvironment env, AdRequestSourceProvider adRuntime) {
		this.adRuntime = adRuntime;
		this.context = context;
		this.env = env;
	}


	@Override
	public Ad loadAd(final AdType adType, Map<String, String> adParams) {
		try{
			// The settings come from the name of the stream's current request, not from adParams.
			Map<String, String> _params = parseParams(adRuntime.getRequestStream().get().getName());
			final String appId = _params.get("APPNEXT_APP_ID");
			// The match ignores case, so "TRUE" enables the flag; an absent key or any other value
			// leaves it false.
			final boolean testMode = _params.get("TEST_MODE")!=null&&_params.get("TEST_MODE").equalsIgnoreCase("true");
			final boolean useWide = _params.get("USE_WIDE")!=null&&_params.get("USE_WIDE").equalsIgnoreCase("true");
			// The minimum SDK level defaults to 19. A non-numeric SKIP_VERSIONS_LESS_THAN makes
			// parseInt throw, which the catch below turns into an EmptyAd.
			String minVer = "19";
			if(_params.get("SKIP_VERSIONS_LESS_THAN")!=null){
				minVer= _params.get("SKIP_VERSIONS_LESS_THAN");
			}
			final String bannerMode = _params.get("BANNER_MODE");
			final boolean _bannerMode;
			if(bannerMode!=null){
				_bannerMode = Boolean.parseBoolean(bannerMode);
			}
			final String nativeMode = _params.get("NATIVE_MODE");
			final boolean _nativeMode;
			if(nativeMode!=null){
				_nativeMode = Boolean.parseBoolean(nativeMode);
			}else{
				_nativeMode = false;
			}
			if(Build.VERSION.SDK_INT<Integer.parseInt(minVer)){
				return new EmptyAd(){};
			}
			if(appId==null){//do Not attempt to load without APP_ID;
				log.debug("no APP_ID "+appId);
				return new EmptyAd(){};
			}
			// Every listed type yields an EmptyAd, and a type not listed falls through to the
			// final return.
			switch(adType){
			case STATIC_BANNER:
				return new EmptyAd(){};
			case STATIC_MED_RECT:
				return new EmptyAd(){};
			case STATIC_INTERSTITIAL:
			case VIDEO:
			case VIDEO_TABLET:
				return new EmptyAd(){};
			}
		}catch(Throwable t){
			log.error("failed to load admob ad "+t.getLocalizedMessage());
			log.error("ERROR: "+t.getMessage(),t);
		}
		return new EmptyAd(){};
	}

}
