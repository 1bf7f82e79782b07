/*
 * Session that is told about activity changes through onActivity, which does nothing here, and
 * exposes a Token through getToken.
 */
package welrenex;

import android.app.Activity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySession {

	private Token token;
	private final static Logger log = LoggerFactory.getLogger(ActivitySession.class);
	public class Token{
		
	}
	
	public Token getToken(){
		return this.token;
	}

	public void onActivity(Activity activity) {
	}

}
