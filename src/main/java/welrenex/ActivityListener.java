/*
 * Base callback that receives the current Activity, or null, and ignores it.
 */
package welrenex;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityListener {
	private final static Logger log = LoggerFactory.getLogger(ActivityListener.class);

	public void onActivity(Activity activity) {
	}

}
