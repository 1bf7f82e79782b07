/*
 * Stores the current Activity for one ActivitySession and passes it on. A resume passes the
 * activity to the session, and a pause clears it and passes null.
 */
package welrenex;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityAwareSession {
	private final static Logger log = LoggerFactory.getLogger(ActivityAwareSession.class);
	private Activity activity;
	public ActivitySession session;

	public void onPause() {
		synchronized(this){
			activity = null;
			if(session!=null){
				session.onActivity(null);
			}
		}
	}

	public void onResume(Activity activity) {
		synchronized(this){
			this.activity = activity;
			// The session field is public and may be unset. In that case the change is only
			// stored.
			if(session!=null){
				session.onActivity(activity);
			}
		}
	}

}
