/*
 * Lets a caller switch off touch for a whole subtree by returning true from both the intercept and
 * touch callbacks while disabled.
 */
package welrenex;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose children get touches only while touch is enabled; while it is disabled the
 * layout takes every touch and does nothing with it.
 */
public class TouchControlledView extends FrameLayout {
	/**
	 * Volatile, so a change made on any thread is seen by the UI thread's next touch.
	 */
	private volatile boolean touchEnabled = true;

	public TouchControlledView(Context context) {
		super(context);
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true takes the gesture from the children and sends it to onTouchEvent below.
		return !touchEnabled || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !touchEnabled || super.onTouchEvent(event);
	}
}
