/*
 * Tracks the foreground Activity for one ad and passes each change on to an optional
 * ActivityListener. A pause clears the stored activity and passes null on.
 */
package welrenex;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityAwareAd {
	private final static Logger log = LoggerFactory.getLogger(ActivityAwareAd.class);
	private Activity activity;
	public ActivityListener activityListener;

	public void onPause() {
		// Both methods lock on this, so a pause and a resume cannot interleave between storing the
		// activity and notifying the listener.
		synchronized(this){
			activity = null;
			if(activityListener!=null){
				activityListener.onActivity(null);
			}
		}
	}

	public void onResume(Activity activity) {
		synchronized(this){
			this.activity = activity;
			if(activityListener!=null){
				activityListener.onActivity(activity);
			}
		}
	}

}
