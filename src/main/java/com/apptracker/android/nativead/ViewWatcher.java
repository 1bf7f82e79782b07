/*
 * Decides when a view counts as seen and tells its owner once. runCallback starts the poll, or
 * restarts it, by first removing any pending check, so two calls never run two loops;
 * removeCallbacks stops it. Every check runs on the main looper's handler, where View size and
 * visibility are read. Both delays default to 0, so set them before runCallback, or an unset post
 * delay re-posts at once.
 */
package com.apptracker.android.nativead;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Polls a view on the main thread, first after the init delay and then every post delay, until it
 * is shown with at least threshold percent of its area on screen; then calls visibleAction once.
 */
public class ViewWatcher {

	public interface VisibilityChangeAction {
		void visibleAction();
	}

	private final View view;
	private final int threshold;
	private final VisibilityChangeAction action;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long initDelay;
	private long postDelay;

	/**
	 * The same runnable is posted every time, which lets removeCallbacks find and cancel it.
	 */
	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			if (isVisible()) {
				// Nothing is re-posted after this, so the action fires once per runCallback.
				action.visibleAction();
			} else {
				handler.postDelayed(this, postDelay);
			}
		}
	};

	public ViewWatcher(View view, int threshold, VisibilityChangeAction action) {
		this.view = view;
		this.threshold = threshold;
		this.action = action;
	}

	/**
	 * The project's own string decoder. The strings it was given are hidden from this copy, so it
	 * gives back its argument unchanged.
	 */
	public static String m(String value) {
		return value;
	}

	public void setInitDelay(long initDelay) {
		this.initDelay = initDelay;
	}

	public void setPostDelay(long postDelay) {
		this.postDelay = postDelay;
	}

	public void runCallback() {
		handler.removeCallbacks(check);
		handler.postDelayed(check, initDelay);
	}

	public void removeCallbacks() {
		handler.removeCallbacks(check);
	}

	private boolean isVisible() {
		Rect rect = new Rect();
		// A view with zero width or height never counts as visible.
		long area = (long) view.getWidth() * view.getHeight();
		// Example: threshold 50 and a 200x100 view (area 20000) pass when the visible rect covers
		// at least 10000 px, because 100*10000 >= 50*20000; long math keeps large views from
		// overflowing int.
		return view.isShown() && area > 0 && view.getGlobalVisibleRect(rect)
				&& 100L * rect.width() * rect.height() >= threshold * area;
	}
}
